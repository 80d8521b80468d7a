/*
 * Registers the client-only rendering hooks on the mod event bus. At setup, a player animation
 * factory is registered. The other three handlers register entity renderers, baked model layer
 * definitions and extra render layers, and each runs as its own registration event fires. Extra
 * layers are attached to every player skin renderer, so chains, eyes, hair, armour and aura draw
 * over any player model.
 */
package net.fendaza.addon.client;

import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationFactory;

import net.fendaza.entity.ModEntities;
import net.fendaza.entity.client.Aura.AuraEntityRenderer;
import net.fendaza.entity.client.NenMaster.NenMasterRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ChainClientModEvents {
    private ChainClientModEvents() {}

    /** Each player gets the layer that AnimationHandler plays the synced animations on. */
    @SubscribeEvent
    public static void clientSetup(FMLClientSetupEvent e) {
        // The factory is stored under this id with 42 as its priority, and each player it is asked
        // for gets a new, empty ModifierLayer.
        PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(
                ResourceLocation.fromNamespaceAndPath("fendaza", "animation_factory"), 42, player -> new ModifierLayer<>());
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers e) {
        e.registerEntityRenderer(ModEntities.AURA_ENTITY.get(), AuraEntityRenderer::new);
        e.registerEntityRenderer(ModEntities.NEN_MASTER.get(), NenMasterRenderer::new);
    }

    @SubscribeEvent
    public static void layers(EntityRenderersEvent.RegisterLayerDefinitions e) {
        e.registerLayerDefinition(ChainModel.LAYER, ChainModel::createLayer);
        e.registerLayerDefinition(BookModel.LAYER, BookModel::createLayer);
        e.registerLayerDefinition(BlytheModel.LAYER, BlytheModel::createLayer);
        e.registerLayerDefinition(PainArmorLayer.LAYER, PainArmorLayer::createLayer);
    }

    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers e) {
        // Each registered player skin type has its own renderer, so layers are added to each one,
        // and a skin with no renderer is skipped.
        for (String skin : e.getSkins()) {
            PlayerRenderer r = e.getSkin(skin);
            if (r != null) {
                // Layers run in the order they are added, so the chain hand draws after the eyes
                // and before hair, armour and aura.
                r.m_115326_(new EmperorEyesLayer(r));
                // chain layer draws the chains on the hand without re-posing the arm
                r.m_115326_(new ChainHandLayer(r));
                r.m_115326_(new GonHairLayer(r));
                r.m_115326_(new PainArmorLayer(r));
                r.m_115326_(new net.fendaza.entity.client.Aura.AuraLayerRenderer(r));
            }
        }
    }

}
