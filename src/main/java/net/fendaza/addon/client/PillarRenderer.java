package net.fendaza.addon.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Iterator;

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
 * Draws the pillars in {@link PillarFx}: three nested faceted cylinders (a bright white-gold core
 * inside softer golden and amber shells) that fade toward the top, swell in over the first 15% of
 * their lifetime, hold, and narrow away after 60%, with a brief bright flash disc where they meet the
 * ground. Coordinates are baked relative to the camera in the RenderLevelStageEvent. Effect-only.
 */
@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class PillarRenderer {

    private PillarRenderer() {}

    private static final int SIDES = 20; // facets per cylinder
    private static final double HEIGHT = 90.0;

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || PillarFx.ACTIVE.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;

        double time = level.m_46467_() + e.getPartialTick();
        Vec3 cam = e.getCamera().m_90583_();

        PoseStack ps = e.getPoseStack();
        Matrix4f m = ps.m_85850_().m_252922_();
        MultiBufferSource.BufferSource buf = mc.m_91269_().m_110104_();
        RenderType type = RenderType.m_110502_();
        VertexConsumer vc = buf.m_6299_(type);

        Iterator<PillarFx.Pillar> it = PillarFx.ACTIVE.iterator();
        while (it.hasNext()) {
            PillarFx.Pillar p = it.next();
            // Example: with a lifetime of 40 ticks, 10 ticks after spawn gives t = 0.25.
            double t = (time - p.t0) / p.ticks; // 0 at spawn -> 1 at expiry
            // Expired pillars are pruned here while drawing, so pillars stop being removed once
            // rendering stops.
            if (t >= 1.0) {
                it.remove();
                continue;
            }
            // A start stamped ahead of the current time, as after a level time reset, is skipped
            // and kept.
            if (t < 0.0) continue;

            // Ease-out cubic over the first 15%: at t = 0.075 the input is 0.5 and the swell is 1
            // - 0.125 = 0.875.
            double swell = 1.0 - Math.pow(1.0 - Math.min(1.0, t / 0.15), 3.0);
            // Falls linearly from 1 at t = 0.6 to 0 at t = 1.0; at t = 0.8 the width factor is
            // 0.5.
            double thin = t < 0.6 ? 1.0 : 1.0 - (t - 0.6) / 0.4;
            double w = swell * thin;
            // A breathing width, so the volume feels alive.
            double breathe = 1.0 + 0.06 * Math.sin(time * 1.7);
            w *= breathe;

            // Vertices are made relative to the camera so the float casts keep precision far from
            // the origin.
            Vec3 base = new Vec3(p.x - cam.f_82479_, p.y - cam.f_82480_, p.z - cam.f_82481_);

            // Thin white-hot core -> mid golden -> wide dim amber shell, each separately faded.
            cylinder(m, vc, base, 0.80 * w, 255, 245, 200, 230, 40);
            cylinder(m, vc, base, 1.50 * w, 255, 205, 70, 150, 20);
            cylinder(m, vc, base, 2.30 * w, 255, 150, 30, 80, 0);

            // Bright flash disc at the base that fades quickly.
            double flash = Math.max(0.0, 1.0 - t / 0.25);
            if (flash > 0.0) {
                // Lifting the disc 0.05 blocks keeps it off the ground surface to avoid depth
                // fighting.
                disc(m, vc, base.m_82520_(0.0, 0.05, 0.0), 5.0 * swell, 255, 220, 120, (int) (170.0 * flash));
            }
        }
        // Always flush so the buffer is ended/submitted even if the list just drained.
        buf.m_109912_(type);
    }

    /**
     * A faceted vertical cylinder rising from {@code base} to base+(0,HEIGHT,0). The side wall fades
     * from {@code bottomAlpha} at the ground to {@code topAlpha} at the rim. Adjacent facets share the
     * exact ring vertices, so the wall is watertight.
     */
    private static void cylinder(Matrix4f m, VertexConsumer vc, Vec3 base, double r,
            int cr, int cg, int cb, int bottomAlpha, int topAlpha) {
        // Widths near zero, at spawn and at expiry, emit no geometry.
        if (r < 0.01) return;
        for (int s = 0; s < SIDES; s++) {
            double a0 = 2.0 * Math.PI * s / SIDES;
            double a1 = 2.0 * Math.PI * (s + 1) / SIDES;
            double x0 = base.f_82479_ + Math.cos(a0) * r, z0 = base.f_82481_ + Math.sin(a0) * r;
            double x1 = base.f_82479_ + Math.cos(a1) * r, z1 = base.f_82481_ + Math.sin(a1) * r;
            double yb = base.f_82480_, yt = base.f_82480_ + HEIGHT;
            // Four vertices per facet in this order form one quad: bottom-left, bottom-right,
            // top-right, top-left.
            v(m, vc, x0, yb, z0, cr, cg, cb, bottomAlpha);
            v(m, vc, x1, yb, z1, cr, cg, cb, bottomAlpha);
            v(m, vc, x1, yt, z1, cr, cg, cb, topAlpha);
            v(m, vc, x0, yt, z0, cr, cg, cb, topAlpha);
        }
    }

    /** A flat base flash disc (centre {@code c}, constant color/alpha; the rim is fully transparent). */
    private static void disc(Matrix4f m, VertexConsumer vc, Vec3 c, double r, int cr, int cg, int cb, int alpha) {
        for (int s = 0; s < SIDES; s++) {
            double a0 = 2.0 * Math.PI * s / SIDES;
            double a1 = 2.0 * Math.PI * (s + 1) / SIDES;
            v(m, vc, c.f_82479_, c.f_82480_, c.f_82481_, cr, cg, cb, alpha);
            v(m, vc, c.f_82479_ + Math.cos(a0) * r, c.f_82480_, c.f_82481_ + Math.sin(a0) * r, cr, cg, cb, 0);
            v(m, vc, c.f_82479_ + Math.cos(a1) * r, c.f_82480_, c.f_82481_ + Math.sin(a1) * r, cr, cg, cb, 0);
            // Each slice is emitted as a quad whose fourth vertex repeats the centre, giving a
            // triangle.
            v(m, vc, c.f_82479_, c.f_82480_, c.f_82481_, cr, cg, cb, alpha); // degenerate to close the fan
        }
    }

    private static void v(Matrix4f m, VertexConsumer vc, double x, double y, double z, int r, int g, int b, int a) {
        vc.m_252986_(m, (float) x, (float) y, (float) z).m_6122_(r, g, b, a).m_5752_();
    }
}
