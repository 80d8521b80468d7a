package net.fendaza.addon.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.fendaza.addon.GonEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/** Draws a translucent green aura around Gon while his Nen is active by
 *  re-rendering the same model scaled outwards, so it follows the animation.
 *  The aura is larger and more opaque while a form flag is set. */
public class GonAuraLayer extends GeoRenderLayer<GonEntity> {
    private static final ResourceLocation TEN = ResourceLocation.fromNamespaceAndPath(
            "fendaza", "textures/entity/greenaura_ten.png");

    public GonAuraLayer(GeoRenderer<GonEntity> renderer) {
        super(renderer);
    }

    @Override
    public void render(PoseStack poseStack, GonEntity npc, BakedGeoModel model, RenderType renderType,
                       MultiBufferSource buffers, VertexConsumer buffer, float partialTick,
                       int packedLight, int packedOverlay) {
        int f = npc.nenFlags();
        // only while Nen is on, not suppressed, and Gon isn't invisible
        if ((f & 1) == 0 || (f & 2) != 0
                || npc.m_20145_()) return;
        // only shown to players who have unlocked Nen
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || !mc.f_91074_.getPersistentData().m_128471_("HxHCraft_NenUnlocked")) return;
        // The form flag is bit 4, or any bit from 8 upward.
        boolean form = (f & 4) != 0 || f >> 3 != 0;
        float sx = form ? 1.2f : 1.1f;
        float sz = form ? 1.3f : 1.2f;
        float alpha = form ? 0.85f : 0.60f;
        RenderType type = RenderType.m_234338_(TEN); // translucent so alpha applies
        poseStack.m_85836_();
        // The height is left unscaled, so the aura widens sideways without rising above the head.
        poseStack.m_85841_(sx, 1f, sz);
        // The pose is popped right after re-rendering, so the scale does not leak into later
        // layers.
        getRenderer().reRender(model, poseStack, buffers, npc, type,
                buffers.m_6299_(type), partialTick,
                15728880, packedOverlay, 1f, 1f, 1f, alpha); // full bright
        poseStack.m_85849_();
    }
}
