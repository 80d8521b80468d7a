package net.fendaza.addon.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Draws the falling arrows held in {@link DiveArrowFx}: per arrow, two crossed vertical
 * faces carrying a fading trail, a glowing shaft, an arrowhead and tail fletching.
 */
@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.FORGE,
        value = Dist.CLIENT)
public final class DiveArrowRenderer {
    private DiveArrowRenderer() {
    }

    private static final double LEN = 5.0;     // shaft length
    private static final double TRAIL = 14.0;  // trail length behind each arrow
    /**
     * Compared against squared xz distance to skip sqrt; height is not considered.
     */
    private static final double MAX_DIST_SQ = 300D * 300D; // horizontal draw distance, squared

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent e) {
        // Drawn once per frame after entities so arrows are layered over them.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        if (DiveArrowFx.ACTIVE.isEmpty()) return;

        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;

        // Partial tick added so fall position moves smoothly between ticks.
        double time = level.m_46467_() + e.getPartialTick();
        Vec3 cam = e.getCamera().m_90583_();
        Matrix4f m = e.getPoseStack().m_85850_().m_252922_();
        MultiBufferSource.BufferSource buf = mc.m_91269_().m_110104_();
        RenderType type = RenderType.m_110502_();
        com.mojang.blaze3d.vertex.VertexConsumer vc = buf.m_6299_(type);

        java.util.Iterator<DiveArrowFx.Arrow> it = DiveArrowFx.ACTIVE.iterator();
        while (it.hasNext()) {
            DiveArrowFx.Arrow a = it.next();
            // Falls linearly; e.g. startY 200, speed 2, 10 ticks later gives y 180.
            double y = a.startY - a.speed * (time - a.t0);
            // Removed on impact or after 400 ticks, so an arrow whose speed never reaches impactY
            // still expires.
            if (y <= a.impactY || time - a.t0 > 400) {
                it.remove();
                continue;
            }
            double dx = a.x - cam.f_82479_;
            double dz = a.z - cam.f_82481_;
            // Too far horizontally: skipped this frame but kept in the list.
            if (dx * dx + dz * dz > MAX_DIST_SQ) continue;
            double tipY = y - cam.f_82480_;
            // Fades in over the first 6 blocks of fall; e.g. 3 blocks down gives 0.5 alpha scale.
            double fade = Math.min(1, (a.startY - y) / 6.0);
            arrow(m, vc, dx, tipY, dz, fade);
        }
        // Ends the batch here so the verts are drawn with this frame's matrix.
        buf.m_109912_(type); // flush this render type's batched verts
    }

    private static void arrow(Matrix4f m, com.mojang.blaze3d.vertex.VertexConsumer vc,
                              double x, double y, double z, double fade) {
        double tipY = y;
        double headTop = y + 1.1;          // shaft → arrowhead shoulder
        double tail = y + LEN;             // back end of the shaft
        // Two faces, one along x and one along z, so the arrow reads from any horizontal view.
        for (int k = 0; k < 2; k++) {
            double ox = k == 0 ? 1 : 0, oz = k == 0 ? 0 : 1;
            double sw = 0.28;            // trail half-width
            // trail: fades out toward its far end
            v(m, vc, x - ox * sw, tipY + 0.2, z - oz * sw, 255, 230, 120, (int) (150 * fade));
            v(m, vc, x + ox * sw, tipY + 0.2, z + oz * sw, 255, 230, 120, (int) (150 * fade));
            // Trail far end, 14 blocks past the tail, at zero alpha so the quad fades to nothing.
            v(m, vc, x + ox * sw, tail + TRAIL, z + oz * sw, 255, 200, 60, 0);
            v(m, vc, x - ox * sw, tail + TRAIL, z - oz * sw, 255, 200, 60, 0);
            // SHAFT (shoulder → tail): wide warm halo + thin hot inner
            quadV(m, vc, x, z, ox, oz, headTop, tail, 0.22, 255, 190, 40, (int) (70 * fade));
            quadV(m, vc, x, z, ox, oz, headTop, tail, 0.07, 255, 245, 190, (int) (235 * fade));
            // arrowhead: shoulders, then the tip point twice (a triangle as a quad)
            v(m, vc, x - ox * 0.22, headTop, z - oz * 0.22, 255, 230, 110, (int) (235 * fade));
            v(m, vc, x + ox * 0.22, headTop, z + oz * 0.22, 255, 230, 110, (int) (235 * fade));
            // Tip emitted twice so the four-vertex quad collapses into a triangle.
            v(m, vc, x, tipY, z, 255, 255, 230, (int) (255 * fade));
            v(m, vc, x, tipY, z, 255, 255, 230, (int) (255 * fade));
            // FLETCHING: two swept fins at the tail
            for (int sgn = -1; sgn <= 1; sgn += 2) {
                v(m, vc, x, tail - 1.2, z, 255, 215, 90, (int) (220 * fade));
                v(m, vc, x, tail, z, 255, 215, 90, (int) (220 * fade));
                v(m, vc, x + sgn * ox * 0.55, tail + 0.6, z + sgn * oz * 0.55,
                        255, 215, 90, (int) (160 * fade));
                v(m, vc, x + sgn * ox * 0.55, tail - 0.6, z + sgn * oz * 0.55,
                        255, 215, 90, (int) (160 * fade));
            }
        }
    }

    /** Vertical quad of half-width {@code w} along (ox, oz), spanning y0 to y1. */
    private static void quadV(Matrix4f m, com.mojang.blaze3d.vertex.VertexConsumer vc,
                              double x, double z, double ox, double oz,
                              double y0, double y1, double w,
                              int r, int g, int b, int a) {
        v(m, vc, x - ox * w, y0, z - oz * w, r, g, b, a);
        v(m, vc, x + ox * w, y0, z + oz * w, r, g, b, a);
        v(m, vc, x + ox * w, y1, z + oz * w, r, g, b, a);
        v(m, vc, x - ox * w, y1, z - oz * w, r, g, b, a);
    }

    private static void v(Matrix4f m, com.mojang.blaze3d.vertex.VertexConsumer vc,
                          double x, double y, double z, int r, int g, int b, int a) {
        vc.m_252986_(m, (float) x, (float) y, (float) z)
                .m_6122_(r, g, b, Math.max(0, Math.min(255, a))).m_5752_();
    }
}
