/*
 * Draws the geckolib model a second time with the pink Ten texture, enlarged and full-bright, as a
 * shell around the NPC. Each frame it reads the NPC's Nen flag bits. It draws only when Ten is set
 * and Ren is clear, and skips invisible NPCs and viewers without the unlock tag. Ken, or any
 * nonzero bits from RYU_SHIFT up, switch it to a wider, deeper, more opaque shell.
 */
package net.fendaza.addon.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.fendaza.addon.HisokaEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/** HisokaAuraLayer — re-renders the model slightly enlarged with the pink aura texture,
 *  full-bright, for players who have unlocked Nen. */
public class HisokaAuraLayer extends GeoRenderLayer<HisokaEntity> {

    private static final ResourceLocation TEN =
            ResourceLocation.fromNamespaceAndPath("fendaza", "textures/entity/pinkaura_ten.png");

    public HisokaAuraLayer(GeoRenderer<HisokaEntity> renderer) {
        super(renderer);
    }

    @Override
    public void render(PoseStack poseStack, HisokaEntity npc, BakedGeoModel model,
                       RenderType renderType, MultiBufferSource buffers, VertexConsumer buffer,
                       float partialTick, int packedLight, int packedOverlay) {
        int flags = npc.nenFlags();
        // With the Ten bit clear, nothing is drawn.
        if ((flags & HisokaEntity.F_TEN) == 0) return;

        // With Ren set, this layer draws nothing even when Ten is on.
        if ((flags & HisokaEntity.F_REN) != 0) return;
        if (npc.m_20145_()) return;   // invisible NPCs get no glow

        Minecraft mc = Minecraft.m_91087_();
        // With no local player, or if its persistent data lacks the tag (read as false when
        // absent), the shell stays hidden.
        if (mc.f_91074_ == null || !mc.f_91074_.getPersistentData().m_128471_("HxHCraft_NenUnlocked")) return;

        // any flag above the first two makes the aura larger and stronger
        boolean fortified = (flags & HisokaEntity.F_KEN) != 0 || flags >> HisokaEntity.RYU_SHIFT != 0;
        // Only x and z are scaled, so the shell widens around the model but keeps its height: 1.2
        // by 1.3 when fortified against 1.1 by 1.2 otherwise.
        float pad = fortified ? 1.2f : 1.1f;
        float depth = fortified ? 1.3f : 1.2f;
        float alpha = fortified ? 0.85f : 0.6f;

        RenderType ten = RenderType.m_234338_(TEN);
        poseStack.m_85836_();
        // The push and pop around this scale confine it to this pass, so later layers get the
        // unscaled pose.
        poseStack.m_85841_(pad, 1, depth);
        // 15728880 is the packed full block and sky light, so the shell ignores world lighting;
        // the colour stays white and only alpha varies.
        getRenderer().reRender(model, poseStack, buffers, npc, ten,
                buffers.m_6299_(ten), partialTick, 15728880,
                packedOverlay, 1f, 1f, 1f, alpha);
        poseStack.m_85849_();
    }
}
