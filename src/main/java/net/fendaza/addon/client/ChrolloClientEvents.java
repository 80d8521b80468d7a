/*
 * Client-only mod-bus hook that pairs the Chrollo and bystander entity types with their renderer
 * constructors when renderers are registered.
 */
package net.fendaza.addon.client;

import net.fendaza.addon.HxHEntities;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ChrolloClientEvents {

    private ChrolloClientEvents() {}

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers e) {
        // Calling get() at event time, rather than at class load, relies on the entity registry
        // already being filled.
        e.registerEntityRenderer(HxHEntities.CHROLLO.get(), ChrolloRenderer::new);
        e.registerEntityRenderer(HxHEntities.BYSTANDER.get(), BystanderRenderer::new);
    }
}
