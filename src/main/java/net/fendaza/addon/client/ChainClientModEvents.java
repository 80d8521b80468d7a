package net.fendaza.addon.client;

import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered on the mod bus, client side only, since layer definitions and renderer layers are set
 * up during mod loading.
 */
@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ChainClientModEvents {
    private ChainClientModEvents() {}

    @SubscribeEvent
    public static void layers(EntityRenderersEvent.RegisterLayerDefinitions e) {
        e.registerLayerDefinition(ChainModel.LAYER, ChainModel::createLayer);
        e.registerLayerDefinition(BookModel.LAYER, BookModel::createLayer);
        e.registerLayerDefinition(BlytheModel.LAYER, BlytheModel::createLayer);
    }

    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers e) {
        // Every player skin variant has its own renderer, so each one gets the layers.
        for (String skin : e.getSkins()) {
            PlayerRenderer r = e.getSkin(skin);
            // A skin with no renderer is skipped.
            if (r != null) {
                r.m_115326_(new EmperorEyesLayer(r));
                // chain layer draws the chains on the hand without re-posing the arm
                r.m_115326_(new ChainHandLayer(r));
                r.m_115326_(new GonHairLayer(r));
                r.m_115326_(new PainArmorLayer(r));
            }
        }
    }

}
