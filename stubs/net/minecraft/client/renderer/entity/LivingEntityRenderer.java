// Stand-in for the host (Minecraft), not its code: a renderer with a model and a list of layers. Its render posts
// RenderLivingEvent.Pre, poses the model (setupAnim), draws it and runs each layer; vertex output is dropped.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.common.MinecraftForge;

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

    /** render: a cancelled RenderLivingEvent.Pre skips the entity; then the body turned and scaled, the model
     *  posed from the entity's look, walk and swing and drawn, each layer, and the base render (name tag). */
    @Override
    public void m_7392_(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        if (MinecraftForge.EVENT_BUS.post(new RenderLivingEvent.Pre<>(entity, this, partialTick, pose, buffers, light))) return;
        Minecraft.m_91087_().m_91290_().standinDrawn().add(entity);
        pose.m_85836_();
        f_115290_.f_102608_ = Mth.m_14179_(partialTick, entity.f_20920_, entity.f_20921_);
        float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
        float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_) - bodyYaw;
        float pitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
        float age = entity.f_19797_ + partialTick;
        m_7523_(entity, pose, age, bodyYaw, partialTick);
        pose.m_85841_(-1f, -1f, 1f);
        m_7546_(entity, pose, partialTick);
        pose.m_252880_(0f, -1.501f, 0f);
        float swing = entity.f_267362_.standinPosition(), swingAmount = Math.min(entity.f_267362_.standinSpeed(), 1f);
        f_115290_.m_6973_(entity, swing, swingAmount, age, headYaw, pitch);
        RenderType type = m_7225_(entity, !entity.m_20145_(), false, false);
        // The overlay is always none here, while Minecraft tints a hurt entity red.
        if (type != null) f_115290_.m_7695_(pose, buffers.m_6299_(type), light, OverlayTexture.f_118083_, 1f, 1f, 1f, 1f);
        if (!entity.m_5833_()) {
            for (RenderLayer<T, M> layer : f_115291_) {
                layer.m_6494_(pose, buffers, light, entity, swing, swingAmount, partialTick, age, headYaw, pitch);
            }
        }
        pose.m_85849_();
        // Unlike Forge, this stub never posts RenderLivingEvent.Post after the draw.
        super.m_7392_(entity, yaw, partialTick, pose, buffers, light);
    }

    /** setupRotations: turns the body to face its yaw. */
    protected void m_7523_(T entity, PoseStack pose, float ageInTicks, float bodyYaw, float partialTick) {
        pose.m_252781_(Axis.f_252436_.m_252977_(180f - bodyYaw));
    }

    /** scale: none by default. */
    protected void m_7546_(T entity, PoseStack pose, float partialTick) {}

    /** getRenderType */
    protected RenderType m_7225_(T entity, boolean visible, boolean invisibleToPlayer, boolean glowing) {
        // This stub ignores the visibility flags and never gives null, while Minecraft gives null
        // for a hidden entity.
        return RenderType.m_110458_(m_5478_(entity));
    }

    public List<RenderLayer<T, M>> standinLayers() {
        return f_115291_;
    }
}
