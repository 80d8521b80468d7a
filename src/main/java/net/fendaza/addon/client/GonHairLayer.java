package net.fendaza.addon.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.fendaza.addon.GonVow;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;

import org.joml.Vector3f;

/** For players under Gon's vow, records the top of the head in render space
 *  each frame so GonHairRenderer can draw the hair there. Nothing is drawn here. */
public class GonHairLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    public GonHairLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    /**
     * Head-model units are 1/16 block per pixel. So -30/64 places the point 7.5 pixels above the
     * head pivot, near the skull top.
     */
    private static final float TOP_OF_HEAD = -0.46875f; // -30/64

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffer, int light, AbstractClientPlayer player,
                        float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                        float netHeadYaw, float headPitch) {
        // Nothing is recorded for invisible or spectator players, so the hair renderer gets no
        // position for them that frame.
        if (!GonVow.clientHas(player.m_19879_()) || player.m_20145_() || player.m_5833_()) return;
        // Transform the top-of-head point through the head part's current pose.
        pose.m_85836_();
        m_117386_().f_102808_.m_104299_(pose);
        Vector3f p = new Vector3f(0, TOP_OF_HEAD, 0);
        // The result is in the current render space, not world space. GonHairRenderer must
        // interpret it in the same frame.
        pose.m_85850_().m_252922_().transformPosition(p);
        pose.m_85849_();
        GonHairRenderer.recordHead(player.m_19879_(), p.x, p.y, p.z);
    }
}
