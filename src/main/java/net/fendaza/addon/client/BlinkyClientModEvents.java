/*
 * Registers BlinkyModel.createLayer as the builder for BlinkyModel.LAYER when the client's layer
 * definitions are registered on the mod event bus. BlinkyModel.parts later bakes from that layer.
 */
package net.fendaza.addon.client;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registers the Blinky model layer on the mod bus (client only).
 */
@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class BlinkyClientModEvents {

    private BlinkyClientModEvents() {
    }

    @SubscribeEvent
    public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(BlinkyModel.LAYER, BlinkyModel::createLayer);
    }
}
