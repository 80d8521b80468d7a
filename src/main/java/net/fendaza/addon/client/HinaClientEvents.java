/*
 * Subscribes a static handler to the client-only renderer registration event so the Hina entity
 * type is drawn by its renderer.
 */
package net.fendaza.addon.client;

import net.fendaza.addon.HxHEntities;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

// Registers Hina's renderer on the client MOD bus.
@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class HinaClientEvents {
    private HinaClientEvents() {}

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers e) {
        // The constructor reference builds the renderer from the context passed in at
        // registration.
        e.registerEntityRenderer(HxHEntities.HINA.get(), HinaRenderer::new);
    }
}
