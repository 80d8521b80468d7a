/*
 * Draws the devil entity from a baked model part rather than a model class: it is lowered by half
 * its scaled height, turned to the entity's yaw and flipped upright inside a pushed pose. Whether
 * it is drawn at all is decided by LaplaceFx.hideDevil instead of the view frustum.
 */
package net.fendaza.addon.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.fendaza.addon.LaplaceDevilEntity;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * Renders the Laplace devil entity with its baked model at a fixed scale, without a shadow.
 */
public class LaplaceDevilRenderer extends EntityRenderer<LaplaceDevilEntity> {

    private static final ResourceLocation TEX = ResourceLocation.fromNamespaceAndPath(
            "fendaza", "textures/entity/laplace_devil.png");
    private static final float SCALE = 5.7f;
    private final ModelPart root;

    public LaplaceDevilRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.root = ctx.m_174023_(LaplaceDevilModel.LAYER);
        this.f_114477_ = 0.0f;
    }

    @Override
    public boolean m_5523_(LaplaceDevilEntity e, Frustum frustum,
                           double x, double y, double z) {
        // Visibility is decided by the client-side Laplace state, not by frustum culling.
        return !LaplaceFx.hideDevil(e.m_19879_());
    }

    @Override
    public void m_7392_(LaplaceDevilEntity e, float yaw, float partialTick, PoseStack pose,
                        MultiBufferSource buffers, int light) {
        // The push here and the pop at the end keep these transforms from leaking into later
        // entities in the same pose stack.
        pose.m_85836_();
        float m = 0.35625f;
        // Applied before scaling, so this is in world units; with m = 0.35625 a model of height H
        // moves down 0.178125 × H.
        pose.m_85837_(0.0, -LaplaceDevilModel.HEIGHT * m * 0.5, 0.0);
        // 180 minus yaw makes the model's front face the entity's heading.
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0f - yaw));
        // Negating X and Y together is a half turn about Z, not a mirror, so the model is turned
        // upright without reversing face winding.
        pose.m_85841_(-m, -m, m);
        VertexConsumer vc = buffers.m_6299_(RenderType.m_110458_(TEX));
        root.m_104301_(pose, vc, light, OverlayTexture.f_118083_);
        pose.m_85849_();
    }

    @Override
    public ResourceLocation m_5478_(LaplaceDevilEntity e) {
        return TEX;
    }
}
