// Stand-in for the host (Minecraft), not its code: a renderer with a model and a list of layers; drawing is inert.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T>
        implements RenderLayerParent<T, M> {
    /** model */
    protected M f_115290_;
    /** layers */
    protected final List<RenderLayer<T, M>> f_115291_ = new ArrayList<>();

    public LivingEntityRenderer(EntityRendererProvider.Context ctx, M model, float shadowRadius) {
        super(ctx);
        this.f_115290_ = model;
        this.f_114477_ = shadowRadius;
    }

    /** addLayer */
    public final boolean m_115326_(RenderLayer<T, M> layer) {
        return f_115291_.add(layer);
    }

    /** getModel */
    @Override
    public M m_7200_() {
        return f_115290_;
    }

    /** setupRotations: turns the body to face its yaw. */
    protected void m_7523_(T entity, PoseStack pose, float ageInTicks, float bodyYaw, float partialTick) {
        pose.m_252781_(Axis.f_252436_.m_252977_(180f - bodyYaw));
    }

    /** scale: none by default. */
    protected void m_7546_(T entity, PoseStack pose, float partialTick) {}

    /** getRenderType */
    protected RenderType m_7225_(T entity, boolean visible, boolean invisibleToPlayer, boolean glowing) {
        return RenderType.m_110458_(m_5478_(entity));
    }

    public List<RenderLayer<T, M>> standinLayers() {
        return f_115291_;
    }
}
