package net.fendaza.addon.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.fendaza.addon.ClientAddonState;
import net.fendaza.addon.HideSeekPortalEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** Renders {@link HideSeekPortalEntity} as two counter-rotating flat rings that grow and
 *  fade in over the first ticks, facing the portal's direction. */
public class HideSeekPortalRenderer extends EntityRenderer<HideSeekPortalEntity> {

    private static final ResourceLocation OUTER =
            ResourceLocation.fromNamespaceAndPath("fendaza", "textures/entity/hide_seek_circle_outer.png");
    private static final ResourceLocation INNER =
            ResourceLocation.fromNamespaceAndPath("fendaza", "textures/entity/hide_seek_circle_inner.png");

    public HideSeekPortalRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public ResourceLocation m_5478_(HideSeekPortalEntity entity) {
        return OUTER;
    }

    @Override
    public void m_7392_(HideSeekPortalEntity e, float yaw, float pt, PoseStack ps, MultiBufferSource buf, int packedLight) {
        // only visible while Gyo is active
        if (!ClientAddonState.gyo) return;
        // Tick count plus partial tick gives smooth spin and growth between ticks.
        float t = e.f_19797_ + pt;
        float r = 1f, g = 1f, b = 1f;
        // exit portals get a purple tint
        if (e.isExit()) { r = 0.85f; g = 0.75f; b = 1f; }
        // Reaches full size and opacity after 8 ticks. Size starts at 60%, e.g. tick 4 gives grow
        // 0.5, base 0.8 and alpha 0.5.
        float grow = Math.min(1f, t / 8f);   // emerge
        float base = 1f * (0.6f + 0.4f * grow);

        ps.m_85836_();
        // Orientation is applied before both rings so they share one plane; each ring then only
        // spins inside it.
        orient(ps, e.facing());
        ring(buf, ps, OUTER, base, t * 1.5f, 0f, r, g, b, grow);
        ring(buf, ps, INNER, base, -t * 2.5f, 0.01f, r, g, b, grow); // slightly in front, spinning the other way
        ps.m_85849_();
    }

    /** Rotate the local +Z (= quad normal) to the given facing. */
    private static void orient(PoseStack ps, Direction f) {
        switch (f) {
            case EAST -> ps.m_252781_(Axis.f_252436_.m_252977_(90));
            case WEST -> ps.m_252781_(Axis.f_252436_.m_252977_(-90));
            case NORTH -> ps.m_252781_(Axis.f_252436_.m_252977_(180));
            case UP -> ps.m_252781_(Axis.f_252529_.m_252977_(-90));   // plane now faces up
            case DOWN -> ps.m_252781_(Axis.f_252529_.m_252977_(90));  // plane now faces down
            default -> { /* SOUTH: +Z as-is */ }
        }
    }

    /** Draw one flat textured quad spun by {@code spin} degrees. */
    private static void ring(MultiBufferSource buf, PoseStack ps, ResourceLocation tex,
                             float half, float spin, float z, float r, float g, float b, float a) {
        ps.m_85836_();
        // Spinning about Z, the quad normal, keeps the ring in its plane.
        ps.m_252781_(Axis.f_252403_.m_252977_(spin));
        VertexConsumer vc = buf.m_6299_(RenderType.m_234338_(tex));
        PoseStack.Pose pose = ps.m_85850_();
        var m = pose.m_252922_();
        var n = pose.m_252943_();
        // V is 1 at the bottom and 0 at the top, so the texture is not drawn upside down.
        vertex(vc, m, n, -half, -half, z, 0f, 1, r, g, b, a);
        vertex(vc, m, n,  half, -half, z, 1f, 1, r, g, b, a);
        vertex(vc, m, n,  half,  half, z, 1f, 0, r, g, b, a);
        vertex(vc, m, n, -half,  half, z, 0f, 0, r, g, b, a);
        ps.m_85849_();
    }

    private static void vertex(VertexConsumer vc, Matrix4f m, Matrix3f n,
                               float x, float y, float z, float u, float v,
                               float r, float g, float b, float a) {
        vc.m_252986_(m, x, y, z).m_85950_(r, g, b, a).m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(0xF000F0) // full-bright
                .m_252939_(n, 0f, 0f, 1f).m_5752_();
    }
}
