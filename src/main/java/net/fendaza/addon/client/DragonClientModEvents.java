/*
 * Listens on the client-only mod event bus and, when entity renderers are registered, binds the
 * dragon head entity type to a renderer built by DragonHeadRenderer's constructor.
 */
package net.fendaza.addon.client;

import net.fendaza.addon.HxHEntities;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client-only: registers the renderer for the dragon head entity. */
@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class DragonClientModEvents {
    private DragonClientModEvents() {
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers e) {
        // The constructor reference serves as the renderer factory, called later with the provider
        // context.
        e.registerEntityRenderer(HxHEntities.DRAGON_HEAD.get(), DragonHeadRenderer::new);
    }
}
