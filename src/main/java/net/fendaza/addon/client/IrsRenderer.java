/*
 * Draws the Irs each frame: the constructor bakes IrsModel from its layer once, and rendering
 * turns, flips and scales the pose stack, has the model animate and draw itself, then restores the
 * stack before the base renderer runs.
 */
package net.fendaza.addon.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.fendaza.addon.IrsEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/** Renders the Irs: plugs its entity rotation into the model and scales it. */
public class IrsRenderer extends EntityRenderer<IrsEntity> {

    private static final ResourceLocation TEX =
            ResourceLocation.fromNamespaceAndPath("fendaza", "textures/entity/irs.png");

    private final IrsModel model;

    public IrsRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.model = new IrsModel(ctx.m_174023_(IrsModel.LAYER));
        this.f_114477_ = 0f;   // no shadow
    }

    @Override
    public ResourceLocation m_5478_(IrsEntity e) {
        return TEX;
    }

    @Override
    public void m_7392_(IrsEntity entity, float f, float pt, PoseStack ps, MultiBufferSource buf, int light) {
        // Scale the model and flip it upright (model space is Y-down).
        float scale = 0.26666668f;
        ps.m_85836_();
        // Faces the model along the yaw blended between last and current tick by the partial tick.
        ps.m_252781_(Axis.f_252436_.m_252977_(180f - Mth.m_14189_(pt, entity.f_19859_, entity.m_146908_())));
        // Negating both X and Y turns model space half a turn about Z, so Y-down geometry stands
        // upright without mirroring it.
        ps.m_85841_(-scale, -scale, scale);
        ps.m_252880_(0f, -1.501f, 0f);
        VertexConsumer vc = buf.m_6299_(RenderType.m_110458_(TEX));
        // Age plus the partial tick gives a continuous time, so the sine-driven idle motion stays
        // smooth between ticks.
        model.render(ps, vc, light, OverlayTexture.f_118083_, entity.f_19797_ + pt);
        ps.m_85849_();
        super.m_7392_(entity, f, pt, ps, buf, light);
    }
}
