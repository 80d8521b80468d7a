/*
 * Draws a second, enlarged pass of the Neferpitou model with an aura texture, depending on the
 * NPC's Nen flags and on a flag in the local player's persistent data. The Ko and Ryu flags choose
 * the scale, colour and alpha, and the pose stack is pushed and popped around the extra render so
 * the enlargement does not carry into later layers.
 */
package net.fendaza.addon.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.fendaza.addon.NeferpitouEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Pink aura overlay on Neferpitou: the model is re-rendered slightly scaled
 * up with a translucent, full-bright aura texture. Only shown to players who
 * have Nen unlocked.
 */
public class NeferpitouAuraLayer extends GeoRenderLayer<NeferpitouEntity> {

    private static final ResourceLocation TEN =
            ResourceLocation.fromNamespaceAndPath("fendaza", "textures/entity/pinkaura_ten.png");

    public NeferpitouAuraLayer(GeoRenderer<NeferpitouEntity> renderer) {
        super(renderer);
    }

    @Override
    public void render(PoseStack poseStack, NeferpitouEntity npc, BakedGeoModel model,
                       RenderType renderType, MultiBufferSource buffers, VertexConsumer buffer,
                       float partialTick, int packedLight, int packedOverlay) {
        int flags = npc.nenFlags();
        // Drawn only while Ten is set and Ren is clear, and not when npc.m_20145_() is true; flags
        // with both Ten and Ren set draw nothing.
        if ((flags & NeferpitouEntity.F_TEN) == 0 || (flags & NeferpitouEntity.F_REN) != 0
                || npc.m_20145_()) return;
        Minecraft mc = Minecraft.m_91087_();
        // This reads the viewing client's player, not the NPC, so whether the aura appears depends
        // on the viewer; with no local player nothing is drawn.
        if (mc.f_91074_ == null || !mc.f_91074_.getPersistentData().m_128471_("HxHCraft_NenUnlocked")) return;

        boolean ko = (flags & NeferpitouEntity.F_KO) != 0;
        boolean ryu = (flags & NeferpitouEntity.F_RYU) != 0;
        // Only width and depth grow, with height kept at 1: Ko or Ryu gives 1.2 by 1.3, plain Ten
        // gives 1.1 by 1.2.
        float sx = ko || ryu ? 1.2f : 1.1f;
        float sz = ko || ryu ? 1.3f : 1.2f;
        // stronger aura while Ko or Ryu is active
        float alpha = ko ? 0.9f : ryu ? 0.85f : 0.6f;
        float g = ko ? 0.55f : 1f, b = ko ? 0.55f : 1f; // Ko tints the aura red, else untinted

        RenderType ten = RenderType.m_234338_(TEN);
        poseStack.m_85836_();
        poseStack.m_85841_(sx, 1f, sz);
        // Red stays 1.0 while green and blue take g and b, so Ko renders at (1, 0.55, 0.55) with
        // alpha 0.9.
        getRenderer().reRender(model, poseStack, buffers, npc, ten,
                buffers.m_6299_(ten), partialTick, 15728880,
                packedOverlay, 1.0f, g, b, alpha);
        poseStack.m_85849_();
    }
}
