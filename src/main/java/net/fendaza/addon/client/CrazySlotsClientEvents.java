/*
 * Client-only mod-bus hook that registers the Crazy Slots model's layer definition and binds the
 * entity type to CrazySlotsRenderer, whose constructor bakes that layer.
 */
package net.fendaza.addon.client;

import net.fendaza.addon.HxHEntities;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CrazySlotsClientEvents {

    private CrazySlotsClientEvents() {}

    @SubscribeEvent
    public static void layers(EntityRenderersEvent.RegisterLayerDefinitions e) {
        // Without this, the renderer's lookup of CrazySlotsModel.LAYER finds no baked model.
        e.registerLayerDefinition(CrazySlotsModel.LAYER, CrazySlotsModel::createLayer);
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers e) {
        e.registerEntityRenderer(HxHEntities.CRAZY_SLOTS.get(), CrazySlotsRenderer::new);
    }
}
