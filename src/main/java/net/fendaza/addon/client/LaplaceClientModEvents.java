/*
 * Client-only hooks on the mod event bus. One handler ties LaplaceDevilModel's layer location to
 * its builder method. The other binds each of two entity types from HxHEntities to its renderer
 * constructor.
 */
package net.fendaza.addon.client;

import net.fendaza.addon.HxHEntities;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class LaplaceClientModEvents {

    private LaplaceClientModEvents() {}

    @SubscribeEvent
    public static void layers(EntityRenderersEvent.RegisterLayerDefinitions e) {
        // Passing the builder as a method reference defers building the mesh until the event
        // invokes it.
        e.registerLayerDefinition(LaplaceDevilModel.LAYER, LaplaceDevilModel::createLayer);
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers e) {
        e.registerEntityRenderer(HxHEntities.LAPLACE_DEVIL.get(), LaplaceDevilRenderer::new);
        e.registerEntityRenderer(HxHEntities.LAPLACE_DOUBLE.get(), LaplaceDoubleRenderer::new);
    }
}
