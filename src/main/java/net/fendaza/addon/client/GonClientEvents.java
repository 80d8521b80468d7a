/*
 * Client-only hook that gives the renderer-registration event a constructor reference, so the game
 * builds each GonRenderer itself from its renderer context.
 */
package net.fendaza.addon.client;

import net.fendaza.addon.HxHEntities;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

// Registers Gon's entity renderer; renderer registration is a mod-bus event.
@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class GonClientEvents {
    private GonClientEvents() {}

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers e) {
        // GON.get() resolves the registered entity type, which is available by the time this event
        // fires.
        e.registerEntityRenderer(HxHEntities.GON.get(), GonRenderer::new);
    }
}
