// Stand-in for the host (GeckoLib), not its code: the renderer of a GeckoLib entity, with its model and layers.
// Its render runs the pre-render step, the rotations and each layer; models hold no bones, so no vertex is made.
package software.bernie.geckolib.renderer;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class GeoEntityRenderer<T extends Entity & GeoAnimatable> extends EntityRenderer<T> implements GeoRenderer<T> {
    private final GeoModel<T> model;
    private final List<GeoRenderLayer<T>> layers = new ArrayList<>();
    private final BakedGeoModel baked = new BakedGeoModel();

    public GeoEntityRenderer(EntityRendererProvider.Context ctx, GeoModel<T> model) {
        super(ctx);
        this.model = model;
    }

    public GeoEntityRenderer<T> addRenderLayer(GeoRenderLayer<T> layer) {
        layers.add(layer);
        return this;
    }

    /** render: the model drawn (pre-render, then turned to the entity's yaw), each layer, then the base render. */
    @Override
    public void m_7392_(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        pose.m_85836_();
        RenderType type = getRenderType(entity, m_5478_(entity), buffers, partialTick);
        VertexConsumer buffer = buffers.m_6299_(type);
        int overlay = OverlayTexture.f_118083_;
        preRender(pose, entity, baked, buffers, buffer, false, partialTick, light, overlay, 1f, 1f, 1f, 1f);
        pose.m_85836_();
        applyRotations(entity, pose, entity.f_19797_ + partialTick, yaw, partialTick);
        pose.m_85849_();
        for (GeoRenderLayer<T> layer : layers) layer.render(pose, entity, baked, type, buffers, buffer, partialTick, light, overlay);
        pose.m_85849_();
        super.m_7392_(entity, yaw, partialTick, pose, buffers, light);
    }

    /** getTextureLocation: the texture the model names. */
    @Override
    public ResourceLocation m_5478_(T animatable) {
        return model.getTextureResource(animatable);
    }

    public RenderType getRenderType(T animatable, ResourceLocation texture, MultiBufferSource buffers, float partialTick) {
        return RenderType.m_110458_(texture);
    }

    /** preRender: drawing is inert. */
    public void preRender(PoseStack pose, T animatable, BakedGeoModel model, MultiBufferSource buffers,
            VertexConsumer buffer, boolean isReRender, float partialTick, int light, int overlay,
            float r, float g, float b, float a) {}

    /** applyRotations: turns the model to face the entity's yaw. */
    protected void applyRotations(T animatable, PoseStack pose, float ageInTicks, float rotationYaw, float partialTick) {
        // Yaw only here; GeckoLib also turns the model for a dying, sleeping or upside-down-named
        // entity.
        pose.m_252781_(Axis.f_252436_.m_252977_(180f - rotationYaw));
    }
}
