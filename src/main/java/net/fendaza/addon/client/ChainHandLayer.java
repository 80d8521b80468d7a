package net.fendaza.addon.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;

/**
 * Draws the hand chains on the right arm of a player flagged in {@link ChainHand}.
 * Renders ONLY the chains, in the right arm's space — the player's own arm is
 * NOT drawn here.
 */
public class ChainHandLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    public ChainHandLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void m_6494_(PoseStack ps, MultiBufferSource buffer, int light, AbstractClientPlayer player,
                        float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                        float netHeadYaw, float headPitch) {
        // Invisible players and spectators get no chains.
        if (!ChainHand.has(player.m_19879_()) || player.m_20145_() || player.m_5833_()) return;
        // players hidden by InFx are not drawn here
        if (InFx.hiddenFrom(player.m_19879_())) return;

        // move into the right arm's space
        ps.m_85836_();
        this.m_117386_().f_102811_.m_104299_(ps);
        // Slim skins have narrower arms, so the chain placement needs to know which model is in
        // use.
        HandChains.render(ps, buffer, light, "slim".equals(player.m_108564_()), player);
        ps.m_85849_();
    }
}
