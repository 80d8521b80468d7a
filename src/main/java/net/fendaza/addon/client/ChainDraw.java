/*
 * Draws one model part at a given point, turned so its local +Z axis points along a direction
 * vector and scaled evenly. The pose is pushed and popped around the draw, so the caller's stack
 * is left as it was.
 */
package net.fendaza.addon.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.texture.OverlayTexture;

final class ChainDraw {
    private ChainDraw() {}

    static void piece(PoseStack ps, VertexConsumer vc, ModelPart part, double x, double y, double z, double dx, double dy, double dz, float scale, int light) {
        piece(ps, vc, part, x, y, z, dx, dy, dz, scale, light, 1f, 1f, 1f, 1f);
    }

    /** coloured variant — tints the piece (r,g,b,a). */
    static void piece(PoseStack ps, VertexConsumer vc, ModelPart part, double x, double y, double z, double dx, double dy, double dz, float scale, int light, float r, float g, float b, float a) {
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A zero-length direction has no heading, so nothing is drawn.
        if (len < 1e-6) return;
        ps.m_85836_();
        ps.m_85837_(x, y, z);
        // Yaw atan2(dx, dz) then pitch -asin(dy/len): for (0,1,0), yaw 0 and pitch -π/2 turn +Z
        // onto +Y. The clamp keeps rounding within asin's range.
        ps.m_252781_(Axis.f_252436_.m_252961_((float) Math.atan2(dx, dz)));
        ps.m_252781_(Axis.f_252529_.m_252961_((float) -Math.asin(Math.max(-1.0, Math.min(1.0, dy / len)))));
        ps.m_85841_(scale, scale, scale);
        part.m_104306_(ps, vc, light, OverlayTexture.f_118083_, r, g, b, a);
        ps.m_85849_();
    }
}
