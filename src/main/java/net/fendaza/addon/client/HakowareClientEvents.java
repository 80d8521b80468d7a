/*
 * Registers client model layers and entity renderers for two custom entities on the mod event bus.
 */
package net.fendaza.addon.client;

import net.fendaza.addon.HxHEntities;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Mod-bus client registration of Hakoware's entity models and renderers. */
@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class HakowareClientEvents {
    private HakowareClientEvents() {}

    @SubscribeEvent
    public static void layers(EntityRenderersEvent.RegisterLayerDefinitions e) {
        // Binds each layer id to its model's layer factory so renderers can bake those models.
        e.registerLayerDefinition(AprModel.LAYER, AprModel::createLayer);
        e.registerLayerDefinition(IrsModel.LAYER, IrsModel::createLayer);
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers e) {
        // Each entity type gets its renderer through a constructor reference.
        e.registerEntityRenderer(HxHEntities.APR.get(), AprRenderer::new);
        e.registerEntityRenderer(HxHEntities.IRS.get(), IrsRenderer::new);
    }
}
