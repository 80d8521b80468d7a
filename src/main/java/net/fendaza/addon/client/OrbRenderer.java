/*
 * Draws everything stored in OrbFx once per frame, at the stage right after entities. Held charges
 * become two orbs per owner that grow with eased charge. Flying orbs are moved in a straight line
 * from their launch point. Explosions become three shells that expand and fade over BOOM_TICKS.
 * Flying and explosion entries that have run out are removed here while iterating, so this
 * renderer also prunes OrbFx. All geometry is written as camera-relative colored quads into one
 * buffer of a single render type, which is flushed once at the end.
 */
package net.fendaza.addon.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Iterator;
import java.util.Random;

import net.fendaza.addon.ExplosiveOrbs;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Draws all orb visuals as layered translucent UV spheres with lightning
 * arcs, in one pass after entities are rendered.
 */
@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class OrbRenderer {
    /**
     * Each sphere is a 12 by 20 latitude/longitude grid, so 240 cells and, drawn twice, 480 quads.
     */
    private static final int LAT = 12;
    private static final int LON = 20;
    private static final double BOOM_TICKS = 12;

    private OrbRenderer() {}

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent e) {
        // Skips everything on other stages and when nothing is stored.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || OrbFx.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;
        float pt = e.getPartialTick();
        // Tick count plus partial tick, so ages and positions change smoothly between ticks.
        double time = level.m_46467_() + pt;
        Vec3 cam = e.getCamera().m_90583_();
        PoseStack ps = e.getPoseStack();
        Matrix4f m = ps.m_85850_().m_252922_();
        MultiBufferSource.BufferSource buf = mc.m_91269_().m_110104_();
        RenderType type = RenderType.m_110502_();
        VertexConsumer vc = buf.m_6299_(type);

        for (var en : OrbFx.HELD.entrySet()) {
            Entity owner = level.m_6815_(en.getKey());
            // Owners unknown to the client level are skipped, but their entry stays in HELD.
            if (owner == null) continue;
            float charge = OrbFx.charge(en.getKey(), time);
            // Radius is 1.5 times the eased charge; tiny orbs right after the charge starts are
            // not drawn.
            double r = 1.5F * ExplosiveOrbs.ease(charge);
            if (r < 0.05) continue;
            // Living owners use yaw interpolated by the partial tick between two yaw fields, and
            // other entities use their plain yaw.
            float yaw = owner instanceof LivingEntity le
                    ? Mth.m_14189_(pt, le.f_20884_, le.f_20883_) : owner.m_146908_();
            for (int i = 0; i < 2; i++) {
                Vec3 c = ExplosiveOrbs.handCenter(owner.m_20318_(pt), owner.m_20206_(),
                        yaw, i == 0, r);
                // Seed key*7+i gives each hand its own pulse phase and arcs. Glow 1.15 at full
                // charge lifts alpha from 235 to 270, which orb caps at 255.
                orb(m, vc, c.m_82546_(cam), r, time, en.getKey() * 7 + i, charge >= 1f ? 1.15 : 1.0);
            }
        }

        Iterator<OrbFx.Flying> fi = OrbFx.FLYING.values().iterator();
        while (fi.hasNext()) {
            OrbFx.Flying o = fi.next();
            double age = time - o.t0;
            // Entries live 6 ticks past their stated life before being dropped here, unless a
            // packet removes them sooner.
            if (age > o.life + 6) { fi.remove(); continue; }
            // No gravity or drag: with vx 0.5 and age 10 the orb is 5 blocks along x from launch.
            Vec3 c = new Vec3(o.x + o.vx * age - cam.f_82479_,
                    o.y + o.vy * age - cam.f_82480_,
                    o.z + o.vz * age - cam.f_82481_);
            // The seed comes from the launch position, so arcs stay steady for the orb's whole
            // flight.
            orb(m, vc, c, o.radius, time, (int) (o.x * 13 + o.z * 7), 1.2);
        }

        Iterator<OrbFx.Boom> bi = OrbFx.BOOMS.iterator();
        while (bi.hasNext()) {
            OrbFx.Boom b = bi.next();
            // Normalized age, e.g. 6 ticks in gives t = 0.5.
            double t = (time - b.t0) / BOOM_TICKS;
            if (t >= 1) { bi.remove(); continue; }
            // Cubic ease-out: at t = 0.5, grow = 0.875 and rad = 0.94375 × radius. It runs from
            // 0.2 × radius up to 1.05 × radius.
            double grow = 1 - Math.pow(1 - t, 3);
            double rad = b.radius * (0.2 + 0.85 * grow);
            Vec3 c = new Vec3(b.x - cam.f_82479_, b.y - cam.f_82480_, b.z - cam.f_82481_);
            // Alpha falls linearly to zero as t nears 1.
            float fade = (float) (1 - t);
            sphere(m, vc, c, rad * 0.55, 255, 240, 255, (int) (230 * fade));
            sphere(m, vc, c, rad * 0.80, 210, 120, 255, (int) (150 * fade));
            sphere(m, vc, c, rad, 150, 60, 235, (int) (90 * fade));
        }
        // Flushes the shared buffer once after every shape has been written.
        buf.m_109912_(type);
    }

    /**
     * An orb is four nested glowing shells, pulsing slightly, with a few
     * lightning arcs leaping off its surface.
     */
    private static void orb(Matrix4f m, VertexConsumer vc, Vec3 c, double r,
            double time, int seed, double glow) {
        // A ±5% size pulse whose phase is shifted by the seed.
        double pulse = 1 + 0.05 * Math.sin(time * 0.6 + seed);
        r *= pulse;
        int a = (int) Math.min(255, 235 * glow);
        sphere(m, vc, c, r * 0.45, 255, 245, 255, a);
        sphere(m, vc, c, r * 0.75, 200, 110, 255, (int) (a * 0.65));
        sphere(m, vc, c, r, 140, 55, 230, (int) (a * 0.35));
        sphere(m, vc, c, r * 1.12, 120, 40, 210, (int) (a * 0.14));
        // Lightning: jagged thin rods starting at the surface and heading
        // outward, reshaped every two ticks.
        Random rnd = new Random((long) Math.floor(time * 0.5) * 7919L + seed * 104729L);
        // Arc count is 4 plus min(5, 3r). For example, r = 1 gives 7 arcs, and any r of 5/3 or
        // more gives 9.
        int arcs = 4 + (int) Math.min(5, r * 3);
        for (int k = 0; k < arcs; k++) {
            Vec3 dir = new Vec3(rnd.nextGaussian(), rnd.nextGaussian(), rnd.nextGaussian()).m_82541_();
            // Arcs start just inside the outer shell, at 0.95r from the centre.
            Vec3 p = c.m_82549_(dir.m_82490_(r * 0.95));
            int segs = 5;
            for (int s = 0; s < segs; s++) {
                Vec3 jitter = new Vec3(rnd.nextGaussian(), rnd.nextGaussian(), rnd.nextGaussian())
                        .m_82490_(r * 0.12);
                // Each of the 5 segments steps 0.12r outward plus Gaussian jitter, so an arc
                // reaches about 0.6r past its start.
                Vec3 q = p.m_82549_(dir.m_82490_(r * 0.12)).m_82549_(jitter);
                strip(m, vc, p, q, 0.02 + 0.015 * r, 235, 200, 255, 235);
                p = q;
            }
        }
    }

    // ---- low-poly sphere ----

    private static void sphere(Matrix4f m, VertexConsumer vc, Vec3 c, double r,
            int red, int green, int blue, int alpha) {
        // Fully faded shells produce no vertices.
        if (alpha <= 0) return;
        for (int i = 0; i < LAT; i++) {
            // Latitude runs from -π/2 to π/2, pole to pole.
            double lat0 = Math.PI * i / LAT - Math.PI / 2;
            double lat1 = Math.PI * (i + 1) / LAT - Math.PI / 2;
            for (int j = 0; j < LON; j++) {
                double t0 = 2 * Math.PI * j / LON, t1 = 2 * Math.PI * (j + 1) / LON;
                Vec3 pa = pt(c, r, lat0, t0), pb = pt(c, r, lat1, t0);
                Vec3 pd = pt(c, r, lat1, t1), pe = pt(c, r, lat0, t1);
                // Both windings, so the shell shows from either side.
                quad(m, vc, pa, pb, pd, pe, red, green, blue, alpha);
                // Reversed vertex order gives the back face.
                quad(m, vc, pe, pd, pb, pa, red, green, blue, alpha);
            }
        }
    }

    /**
     * phi is latitude measured from the equator and theta is longitude, with y pointing up.
     */
    private static Vec3 pt(Vec3 c, double r, double phi, double theta) {
        double cp = Math.cos(phi);
        return new Vec3(c.f_82479_ + r * cp * Math.cos(theta),
                c.f_82480_ + r * Math.sin(phi),
                c.f_82481_ + r * cp * Math.sin(theta));
    }

    /** Draws a thin segment as two crossed quads (used for lightning arcs). */
    private static void strip(Matrix4f m, VertexConsumer vc, Vec3 a, Vec3 b,
            double w, int red, int green, int blue, int alpha) {
        Vec3 d = b.m_82546_(a);
        // Zero-length segments are skipped because normalizing them is undefined.
        if (d.m_82556_() < 1e-8) return;
        Vec3 n = d.m_82541_();
        // The helper axis is switched to x when n is nearly vertical, so the cross product never
        // collapses toward zero.
        Vec3 p1 = n.m_82537_(Math.abs(n.f_82480_) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0))
                .m_82541_().m_82490_(w);
        // p2 is perpendicular to both n and p1, giving two crossed faces of half-width w.
        Vec3 p2 = n.m_82537_(p1).m_82541_().m_82490_(w);
        for (Vec3 p : new Vec3[]{p1, p2}) { // two faces: thin from every angle
            quad(m, vc, a.m_82549_(p), a.m_82546_(p), b.m_82546_(p), b.m_82549_(p), red, green, blue, alpha);
        }
    }

    /**
     * Vertices are emitted in the order given, so the caller's argument order sets the winding.
     */
    private static void quad(Matrix4f m, VertexConsumer vc, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
            int r, int g, int bl, int al) {
        v(m, vc, a, r, g, bl, al); v(m, vc, b, r, g, bl, al);
        v(m, vc, c, r, g, bl, al); v(m, vc, d, r, g, bl, al);
    }

    /**
     * Each vertex is transformed by the pose matrix, given one flat color, and then ended.
     */
    private static void v(Matrix4f m, VertexConsumer vc, Vec3 p, int r, int g, int b, int a) {
        vc.m_252986_(m, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                .m_6122_(r, g, b, a).m_5752_();
    }
}
