// Stand-in for the host (GeckoLib), not its code: a GeckoLib renderer; drawing is inert.
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animatable.GeoAnimatable;

public interface GeoRenderer<T extends GeoAnimatable> {
    /** reRender: draws the model again with another render type (a layer's pass); drawing is inert. */
    default void reRender(BakedGeoModel model, PoseStack pose, MultiBufferSource buffers, T animatable,
            RenderType type, VertexConsumer buffer, float partialTick, int light, int overlay,
            float r, float g, float b, float a) {}
}
