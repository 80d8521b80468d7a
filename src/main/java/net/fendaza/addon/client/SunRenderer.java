/*
 * Draws the entries of PainFx.SUNS during the after-entities render stage as flat-coloured quads,
 * all written into one buffer that is fetched once per frame and ended once after the loop. For
 * each entry the handler derives an age from level time plus partial tick, drops entries well past
 * their life, places and sizes the sun, then calls the layer helpers from core through rings to
 * touchdown effects. The helpers share only the matrix, the vertex consumer and a camera-relative
 * centre. Their randomness is reseeded from the map key and from time buckets, so shapes hold
 * still between frames and re-roll on a schedule. Particles are gated to once per game tick
 * through each sun's mutable lastTick field.
 */
package net.fendaza.addon.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Renders the {@link PainFx.Sun} powers. Each sun rises from its casting point
 * to its target while growing from a tiny point to full size, then shows
 * veins, arches, rings, rays and pulses around a mottled core. Once deployed it
 * sends a shockwave out and, if terrain lies below, scorches the ground with
 * glowing bands and cracks while lightning strikes down onto it.
 */
@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class SunRenderer {

    /**
     * Sphere tessellation: each sphere call emits LAT*LON cells, each as two quads, so 16*28*2 =
     * 896 quads per shell.
     */
    private static final int LAT = 16;
    private static final int LON = 28;
    /**
     * Over the last 20 ticks of life, fade drops from 1 to 0, which dims every layer and shrinks
     * the radius toward 70%.
     */
    private static final double FADE_TICKS = 20.0;
    /** Shockwave visual window after touchdown, in ticks. */
    private static final double SHOCK_TICKS = 30.0;

    private SunRenderer() {}

    /**
     * Fires for every stage event but does work only at AFTER_ENTITIES when suns exist; an
     * explicit iterator lets expired entries be removed mid-loop.
     */
    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || !PainFx.hasSuns()) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;

        float pt = event.getPartialTick();
        // Time includes the partial tick so motion is smooth between game ticks; ages are measured
        // against s.t0 in the same tick units.
        double time = level.m_46467_() + pt;
        Vec3 cam = event.getCamera().m_90583_();
        PoseStack ps = event.getPoseStack();
        Matrix4f m = ps.m_85850_().m_252922_();

        MultiBufferSource.BufferSource buf = mc.m_91269_().m_110104_();
        RenderType type = RenderType.m_110502_();
        // Every helper writes into this single consumer; the batch is ended once after all suns
        // are drawn.
        VertexConsumer vc = buf.m_6299_(type);

        Iterator<Map.Entry<Integer, PainFx.Sun>> it = PainFx.SUNS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, PainFx.Sun> en = it.next();
            PainFx.Sun s = en.getValue();
            int seed = en.getKey();
            double age = time - s.t0;
            // Entries survive 10 ticks past life before removal, e.g. life 200 is removed once age
            // exceeds 210. Fade is already 0 from age 200, so those last ticks draw nothing and
            // skip at the radius check.
            if (age > s.life + 10) { it.remove(); continue; }

            // Eased rise from the casting face to the target point.
            double rise = ease(Math.min(1.0, age / (s.deploy * 0.45)));
            Vec3 world = new Vec3(Mth.m_14139_(rise, s.fromX, s.toX),
                    Mth.m_14139_(rise, s.fromY, s.toY),
                    Mth.m_14139_(rise, s.fromZ, s.toZ));
            Vec3 c = world.m_82546_(cam);

            double full = s.diameter * 0.5;                       // radius when fully grown
            double grow = ease(Math.min(1.0, age / s.deploy));    // 0→1 over deployment
            // The start radius is capped at 0.25, so a sun whose full radius is below that starts
            // at full size and does not grow.
            double r = Mth.m_14139_(grow, Math.min(0.25, full), full); // tiny point → full sun
            double left = s.life - age;
            double fade = left < FADE_TICKS ? Math.max(0.0, left / FADE_TICKS) : 1.0;
            r *= 0.7 + 0.3 * fade;                                 // deflate only near the end
            // Adds a slow wobble of at most about 4% from two sine terms phased by the key.
            r *= 1.0 + 0.025 * Math.sin(time * 0.5 + seed) + 0.015 * Math.sin(time * 1.3 + seed * 2);
            // Suns too small or fully faded draw nothing and also skip the particle step below.
            if (r < 0.02 || fade <= 0.0) continue;

            // ---- The magical star (detail layers gated on deployment progress) ----
            sun(m, vc, c, r, time, seed, fade, grow);
            // Veins and arches appear once 60% of deploy has passed.
            if (age >= s.deploy * 0.6) {
                veins(m, vc, c, r, time, seed, fade);     // jagged tendrils over the surface
                arches(m, vc, c, r, time, seed, fade);    // big lobes curling off / wrapping over
            }
            if (age >= s.deploy * 0.8) {
                // Reveal ramps from 0 to 1 between 0.8 and 1.2 of deploy, e.g. deploy 50 starts
                // the ramp at age 40 and reaches full at age 60.
                double reveal = Mth.m_14008_((age - s.deploy * 0.8) / (s.deploy * 0.4), 0, 1);
                rings(m, vc, c, r, time, seed, fade * reveal);
                rays(m, vc, c, r, time, seed, fade * reveal);
                pulses(m, vc, c, r, time, seed, fade * reveal);
            }

            // ---- Touchdown: shockwave, then the scorch ----
            double since = age - s.deploy;
            // NaN means no usable ground under the sun; it stays NaN before touchdown and decides
            // below whether embers or sparks are spawned.
            double gy = Double.NaN;
            double emberR = 0;
            if (since >= 0) {
                double groundR = groundRadius(s);
                if (since < SHOCK_TICKS) {
                    // The shockwave plays for the first 30 ticks after touchdown, with its
                    // progress passed as 0..1.
                    shockwave(m, vc, c, r, groundR, since / SHOCK_TICKS, seed);
                }
                // Ground height is re-queried every frame after touchdown, so the scorch appears
                // or vanishes as the column's state changes.
                gy = groundY(level, s, r);
                if (!Double.isNaN(gy)) {
                    // Sun above the terrain: scorched bands + cracks + lightning.
                    Vec3 gc = new Vec3(s.toX - cam.f_82479_, (gy + 0.06) - cam.f_82480_, s.toZ - cam.f_82481_);
                    // The scorched area grows outward from touchdown up to groundR.
                    double spread = ease(Math.min(1.0, since / 50.0));
                    // The scorch reaches full groundR 50 ticks after touchdown, eased.
                    emberR = groundR * spread;
                    ground(m, vc, gc, emberR, time, seed, fade);
                    bolts(m, vc, c, gc, r, emberR, time, seed, fade);
                }
            }

            // ---- Particles (once per game tick) ----
            long tick = level.m_46467_();
            // Rendering runs every frame, but lastTick holds the whole-tick time so each sun
            // spawns particles at most once per game tick.
            if (tick != s.lastTick) {
                s.lastTick = tick;
                if (!Double.isNaN(gy)) {
                    embers(level, s, gy, emberR);
                } else {
                    sparks(level, s, r, rise);
                }
            }
        }
        buf.m_109912_(type);
    }

    /**
     * Smoothstep for inputs in 0..1: 0 maps to 0, 0.5 to 0.5, 1 to 1, with zero slope at both
     * ends.
     */
    private static double ease(double t) { return t * t * (3.0 - 2.0 * t); }

    /**
     * Three Gaussian components give an evenly spread direction; near-zero draws are rejected
     * before normalising, so seeded callers consume three draws per attempt.
     */
    private static Vec3 randUnit(Random rnd) {
        Vec3 d;
        do { d = new Vec3(rnd.nextGaussian(), rnd.nextGaussian(), rnd.nextGaussian()); }
        while (d.m_82556_() < 1.0e-6);
        return d.m_82541_();
    }

    /** Radius the scorched area GROWS to on the terrain. */
    private static double groundRadius(PainFx.Sun s) {
        // For example diameter 4 gives 20 blocks; a positive range of 12 caps it at 12, while a
        // range of 0 or less leaves it uncapped.
        double base = 8.0 + s.diameter * 3.0;
        return s.range > 0 ? Math.min((double) s.range, base) : base;
    }

    /** Terrain surface Y under the sun, or NaN if the chunk isn't loaded, there is no surface, or the sun isn't above it. */
    private static double groundY(ClientLevel level, PainFx.Sun s, double r) {
        // The target position is floored to block coordinates for the column lookup.
        int gx = Mth.m_14107_(s.toX), gz = Mth.m_14107_(s.toZ);
        if (!level.m_46805_(new BlockPos(gx, 64, gz))) return Double.NaN;
        double gy = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, gx, gz);
        if (gy <= level.m_141937_() + 1) return Double.NaN;
        // The target must sit at least max(1, r/2) above the surface, e.g. r = 6 needs a 3-block
        // gap, or the scorch is skipped.
        if (gy > s.toY - Math.max(1.0, r * 0.5)) return Double.NaN;
        return gy;
    }

    // ================= Particles: magic sparks / ground embers =================

    /** Sparks bursting off the growing sun while it's airborne. */
    private static void sparks(ClientLevel level, PainFx.Sun s, double r, double rise) {
        // Unseeded, so spark positions differ every tick.
        Random rnd = new Random();
        double cx = Mth.m_14139_(rise, s.fromX, s.toX);
        double cy = Mth.m_14139_(rise, s.fromY, s.toY);
        double cz = Mth.m_14139_(rise, s.fromZ, s.toZ);
        // Between 1 and 7 sparks per tick, e.g. r = 3.5 gives 1 + 3 = 4.
        int n = 1 + (int) Math.min(6, r);
        for (int i = 0; i < n; i++) {
            Vec3 d = randUnit(rnd);
            // Sparks start just outside the surface at 1.05r and drift outward with a slight
            // downward pull.
            Vec3 p = new Vec3(cx, cy, cz).m_82549_(d.m_82490_(r * 1.05));
            level.m_7106_(ParticleTypes.f_123744_, p.f_82479_, p.f_82480_, p.f_82481_,
                    d.f_82479_ * 0.05, d.f_82480_ * 0.05 - 0.01, d.f_82481_ * 0.05);
        }
    }

    /** Embers + smoke scattered over the ground footprint. */
    private static void embers(ClientLevel level, PainFx.Sun s, double gy, double groundR) {
        Random rnd = new Random();
        // Count grows with the scorched radius, e.g. groundR 20 gives 3 + 3 = 6, capped at 11.
        int n = 3 + (int) Math.min(8, groundR * 0.15);
        for (int i = 0; i < n; i++) {
            double ang = rnd.nextDouble() * Math.PI * 2;
            // The square root spreads points evenly by area instead of bunching them at the
            // centre.
            double d = Math.sqrt(rnd.nextDouble()) * groundR; // uniform over the disc
            double x = s.toX + Math.cos(ang) * d;
            double z = s.toZ + Math.sin(ang) * d;
            level.m_7106_(ParticleTypes.f_123744_, x, gy + 0.1, z, (rnd.nextDouble() - 0.5) * 0.02,
                    0.04 + rnd.nextDouble() * 0.1, (rnd.nextDouble() - 0.5) * 0.02); // rising ember
            // Each ember point has a one-in-four chance of an extra particle and, below, a
            // one-in-three chance of a rising one.
            if (rnd.nextInt(4) == 0) {
                level.m_7106_(ParticleTypes.f_123756_, x, gy + 0.2, z, 0, 0, 0);
            }
            if (rnd.nextInt(3) == 0) {
                level.m_7106_(ParticleTypes.f_123762_, x, gy + 0.3, z, 0, 0.07, 0);
            }
        }
        // A few drips falling off the sun's surface.
        for (int i = 0; i < 2; i++) {
            Vec3 dir = randUnit(rnd);
            // Drips use the full diameter rather than the current radius, placed at 1.1 times the
            // full radius around the target.
            double rad = s.diameter * 0.5 * 1.1;
            level.m_7106_(ParticleTypes.f_175834_, s.toX + dir.f_82479_ * rad, s.toY + dir.f_82480_ * rad,
                    s.toZ + dir.f_82481_ * rad, dir.f_82479_ * 0.03, -0.04 - rnd.nextDouble() * 0.04,
                    dir.f_82481_ * 0.03);
        }
    }

    // ================= The magical sun =================

    /** Hot core + bright streaming flares + a mottled shell. */
    private static void sun(Matrix4f m, VertexConsumer vc, Vec3 c, double r, double time, int seed,
                            double fade, double grow) {
        // Base alpha for the two brightest inner shells.
        int a = (int) (255 * fade);
        // Outer halo layers fade in as it grows.
        double halo = 0.35 + 0.65 * grow;
        // Wispy outer radiance — threaded, not a solid shell.
        sphere(m, vc, c, r * 2.6, 255, 60, 10, (int) (8 * fade * halo), time, seed, false);
        // Only the three outermost shells are scaled by halo, starting at 35% strength and
        // reaching full once grown.
        sphere(m, vc, c, r * 2.1, 255, 80, 10, (int) (14 * fade * halo), time, seed, false);
        sphere(m, vc, c, r * 1.6, 255, 110, 15, (int) (26 * fade * halo), time, seed, false);
        sphere(m, vc, c, r * 1.3, 255, 150, 25, (int) (50 * fade), time, seed, false);
        // The mottled core, then brighter inner layers.
        sphere(m, vc, c, r, 255, 120, 20, (int) (215 * fade), time, seed, true);
        sphere(m, vc, c, r * 0.8, 255, 210, 90, (int) (a * 0.55), time, seed, false);
        sphere(m, vc, c, r * 0.5, 255, 245, 190, (int) (a * 0.7), time, seed, false);

        // Short jittered flares streaming outward from the surface.
        Random rnd = new Random((long) Math.floor(time * 0.4) * 7919L + seed * 104729L);
        // For example r = 3 gives 12 flares; the count never exceeds 16.
        int flares = 6 + (int) Math.min(10, r * 2.0);
        for (int k = 0; k < flares; k++) {
            Vec3 dir = randUnit(rnd);
            Vec3 p = c.m_82549_(dir.m_82490_(r * 0.98));
            // Each flare is four steps of 0.14r plus jitter, its width tapering and its green
            // rising from 170 to 230 toward the tip.
            int segs = 4;
            for (int s = 0; s < segs; s++) {
                Vec3 jitter = new Vec3(rnd.nextGaussian(), rnd.nextGaussian(), rnd.nextGaussian()).m_82490_(r * 0.07);
                Vec3 q = p.m_82549_(dir.m_82490_(r * 0.14)).m_82549_(jitter);
                strip(m, vc, p, q, 0.02 + 0.03 * r * (1.0 - (double) s / segs),
                        255, 170 + 20 * s, 40, (int) (200 * fade));
                p = q;
            }
        }
    }

    // ================= Spherical lightning veins =================

    /** Tendrils that run JAGGED and LOCAL across the sphere — each sub-segment is
     *  displaced into its own random tangent direction, so a vein zig-zags instead
     *  of arcing in one smooth sweep. The look holds for a few ticks, then re-rolls,
     *  so they flicker like living lightning. A wide casing plus a bright core keep
     *  them solid to the camera. */
    private static void veins(Matrix4f m, VertexConsumer vc, Vec3 c, double r, double time, int seed, double fade) {
        // Veins hold for 3-tick buckets and then re-roll.
        long bucket = (long) Math.floor(time / 3.0);
        Random rnd = new Random(bucket * 31L + seed * 7919L);
        // Between 5 and 14 veins, growing with radius.
        int bolts = 5 + (int) Math.min(9, r * 1.5);
        // Two passes: a wide soft casing, then a hot bright core over it.
        double w = 0.010 + 0.009 * r;
        for (int k = 0; k < bolts; k++) {
            // A local random walk over the sphere: random step directions projected
            // tangential to the current anchor, so consecutive sub-segments bend.
            Vec3 p = randUnit(rnd);
            // Points sit 1.2% above the core shell so the vein strips lie just outside it.
            Vec3 prev = c.m_82549_(p.m_82490_(r * 1.012));
            int segs = 6 + rnd.nextInt(5);
            for (int i = 0; i < segs; i++) {
                Vec3 t = randUnit(rnd);
                // Removes the component along p, leaving a step direction tangent to the sphere at
                // the current point.
                t = t.m_82546_(p.m_82490_(t.m_82526_(p)));           // project onto tangent plane
                if (t.m_82556_() < 1.0e-6) continue;
                t = t.m_82541_();
                double step = 0.20 + rnd.nextDouble() * 0.16;
                // The step is 0.20 to 0.36 on the unit sphere; renormalising keeps the walk on the
                // surface.
                p = p.m_82549_(t.m_82490_(step)).m_82541_();
                Vec3 q = c.m_82549_(p.m_82490_(r * 1.012));
                strip(m, vc, prev, q, w * 3.4, 255, 150, 20, (int) (90 * fade)); // wide casing
                strip(m, vc, prev, q, w, 255, 245, 170, (int) (235 * fade));     // hot bright core
                prev = q;
            }
        }
    }

    // ================= Big semicircle lobes / arches (5) =================

    /** Large lobes arcing from the surface, swinging outward and back or wrapping
     *  over the top of the sun, with slowly-animated life + weight. */
    private static void arches(Matrix4f m, VertexConsumer vc, Vec3 c, double r, double time, int seed, double fade) {
        int n = 5;
        for (int i = 0; i < n; i++) {
            // Each arch has its own period (90, 107, 124, 141, 158 ticks) and phase offset, so
            // they rise and fall out of step.
            double period = 90 + i * 17;
            double shifted = time + i * 29 + seed * 13;
            double ph = (shifted % period) / period; // 0..1 phase within this arch's life
            double env = Math.sin(Math.PI * ph);
            env *= env;
            // Since env is sin squared, arches are skipped in roughly the first and last 6.4% of
            // each period, where sin falls below 0.2.
            if (env < 0.04) continue;

            // The cycle index is part of the seed, so each cycle picks a new arc that stays fixed
            // within it.
            Random ra = new Random(seed * 131L + i * 977L + (long) Math.floor(shifted / period) * 65537L);
            Vec3 a = randUnit(ra);
            Vec3 axis = randUnit(ra);               // arcs roam over the whole sphere
            // Orthogonalising axis against a makes a and axis an orthonormal pair, so the cos/sin
            // blend below stays a unit direction along a great circle.
            axis = axis.m_82546_(a.m_82490_(axis.m_82526_(a)));
            if (axis.m_82556_() < 1.0e-6) continue;
            axis = axis.m_82541_();
            // Arc length is 0.5 to 1 radian, and height h scales with env so an arch swells and
            // sinks over its cycle.
            double span = 0.5 + ra.nextDouble() * 0.5; // arc length in radians
            double h = (0.3 + ra.nextDouble() * 0.5) * env;
            double w = r * 0.035 * (0.5 + env * 0.5);  // weight grows and fades with the arc

            int segs = 12;
            Vec3 prev = null;
            for (int k = 0; k <= segs; k++) {
                double u = (double) k / segs;
                double ang = span * u;
                Vec3 d = a.m_82490_(Math.cos(ang)).m_82549_(axis.m_82490_(Math.sin(ang)));
                // Height peaks mid-arc at r(1 + h) and returns to the surface at both ends.
                Vec3 q = c.m_82549_(d.m_82490_(r * (1.0 + h * Math.sin(Math.PI * u))));
                if (prev != null) {
                    strip(m, vc, prev, q, w * 2.6, 255, 110, 15, (int) (70 * fade * env)); // wide casing
                    strip(m, vc, prev, q, w, 255, 200, 70, (int) (210 * fade * env));      // bright core
                }
                prev = q;
            }
        }
    }

    // ================= Rotating rings (3) =================

    private static void rings(Matrix4f m, VertexConsumer vc, Vec3 c, double r, double time, int seed, double fade) {
        // Three tilted comet rings at 1.45r, 1.75r and 2.10r; the middle one spins and drifts the
        // opposite way.
        double s = seed * 0.7;
        double drift = time * 0.004;
        ring(m, vc, c, r * 1.45, r * 0.05,  0.5 + drift, 0.2 + s, time * 0.045, 255, 170, 40, (int) (120 * fade), true);
        ring(m, vc, c, r * 1.75, r * 0.07, -0.4 - drift, 0.7 + s, -time * 0.032, 255, 120, 20, (int) (95 * fade), true);
        ring(m, vc, c, r * 2.10, r * 0.09,  0.9 + drift * 0.5, -0.5 + s, time * 0.022, 255, 220, 120, (int) (75 * fade), true);
    }

    // ================= Long rays =================

    private static void rays(Matrix4f m, VertexConsumer vc, Vec3 c, double r, double time, int seed, double fade) {
        // Seeded only by the key, so the same 14 directions come back every frame and only the
        // slow rotation about Y moves them, even and odd rays turning opposite ways.
        Random rr = new Random(seed * 17L + 5);
        for (int k = 0; k < 14; k++) {
            Vec3 d = randUnit(rr);
            double ang = time * 0.01 * (k % 2 == 0 ? 1 : -1);
            double ca = Math.cos(ang), sa = Math.sin(ang);
            d = new Vec3(d.f_82479_ * ca - d.f_82481_ * sa, d.f_82480_, d.f_82479_ * sa + d.f_82481_ * ca);
            // Length runs from 1.6r to 3.8r, breathing between 80% and 100% over time.
            double len = r * (1.6 + rr.nextDouble() * 2.2) * (0.8 + 0.2 * Math.sin(time * 0.2 + k));
            Vec3 a = c.m_82549_(d.m_82490_(r * 1.05));
            Vec3 b = c.m_82549_(d.m_82490_(r * 1.05 + len));
            strip(m, vc, a, b, r * 0.05, 255, 200, 60, (int) (38 * fade));
        }
    }

    // ================= Blooming shells =================

    private static void pulses(Matrix4f m, VertexConsumer vc, Vec3 c, double r, double time, int seed, double fade) {
        for (int i = 0; i < 2; i++) {
            // Two shells offset by half a 60-tick cycle, each expanding from 1.1r to 2.7r while
            // its alpha falls to 0.
            double ph = ((time + i * 30) % 60.0) / 60.0;
            sphere(m, vc, c, r * (1.1 + ph * 1.6), 255, 200, 80, (int) (40 * (1 - ph) * fade), time, seed, false);
        }
    }

    // ================= Ground shockwave (visual) =================

    private static void shockwave(Matrix4f m, VertexConsumer vc, Vec3 c, double r, double groundR, double t, int seed) {
        // For example t = 0.5 gives k = 0.75, so the wave covers most of its distance early.
        double k = 1.0 - (1.0 - t) * (1.0 - t); // quadratic ease-out
        int a = (int) (190 * (1 - t));
        // A flat ring grows from the sun's radius out to 1.1 times groundR, while its alpha falls
        // from 190 to 0.
        ring(m, vc, c, r + (groundR * 1.1 - r) * k, r * 0.1 + 0.4, 0, 0, 0, 255, 235, 170, a, false);
        sphere(m, vc, c, r * (1.0 + 4.0 * k), 255, 230, 150, (int) (110 * (1 - t)), 0, seed, false);
    }

    // ================= Ground burn + crack web =================

    /** Concentric glowing bands, plus a crack web. */
    private static void ground(Matrix4f m, VertexConsumer vc, Vec3 gc, double R, double time, int seed, double fade) {
        // Nothing is drawn until the scorch radius reaches one block.
        if (R < 1.0) return;
        double pulse = 0.75 + 0.25 * Math.sin(time * 0.15);
        int bands = 6;
        for (int i = 0; i < bands; i++) {
            // Six bands centred at (i + 0.5)R/6 with half-width R/12, so neighbouring bands just
            // touch; alpha drops from 64 to 19 outward.
            double mid = (i + 0.5) * R / bands;
            int a = (int) ((64 - i * 9) * pulse * fade);
            ring(m, vc, gc, mid, R / bands * 0.5, 0, 0, 0, 255, 90 + i * 8, 15, a, false);
        }
        // Seeded only by the key and drawn in the same order each frame, so the crack paths stay
        // put while their lengths scale with R.
        Random rc = new Random(seed * 911L + 3);
        int cracks = 16;
        for (int k = 0; k < cracks; k++) {
            double ang = Math.PI * 2 * k / cracks + (rc.nextDouble() - 0.5) * 0.3;
            double flick = 0.55 + 0.45 * Math.sin(time * 0.2 + k * 1.7);
            Vec3 p = gc;
            // Each crack walks outward in bending steps until its total length reaches R, with the
            // last step clipped to fit.
            for (double dist = 0; dist < R; ) {
                double len = (R / 7.5) * (0.7 + 0.6 * rc.nextDouble());
                ang += (rc.nextDouble() - 0.5) * 0.7;
                len = Math.min(len, R - dist);
                Vec3 q = p.m_82549_(new Vec3(Math.cos(ang) * len, 0, Math.sin(ang) * len));
                // Brightness falls from full at the centre to 40% at the rim.
                double fall = 1.0 - (dist / R) * 0.6;
                strip(m, vc, p, q, 0.20, 255, 60, 10, (int) (110 * flick * fall * fade));
                strip(m, vc, p, q, 0.08, 255, 200, 60, (int) (170 * flick * fall * fade));
                p = q;
                dist += len;
            }
        }
    }

    // ================= Sun-to-ground lightning =================

    private static void bolts(Matrix4f m, VertexConsumer vc, Vec3 c, Vec3 gc, double r, double R, double time, int seed, double fade) {
        long bucket = (long) Math.floor(time / 6.0);
        Random rb = new Random(bucket * 104729L + seed * 31L);
        if (rb.nextInt(3) != 0) return;
        // Strikes are decided per 6-tick bucket: one bucket in three strikes, and only during its
        // first 4 ticks.
        if ((time - bucket * 6.0) > 4.0) return;
        int count = 1 + rb.nextInt(2);
        for (int b = 0; b < count; b++) {
            double ang = rb.nextDouble() * Math.PI * 2;
            // Impact points lie within 85% of the scorch radius.
            double dist = rb.nextDouble() * R * 0.85;
            Vec3 target = gc.m_82549_(new Vec3(Math.cos(ang) * dist, 0, Math.sin(ang) * dist));
            Vec3 toward = target.m_82546_(c);
            if (toward.m_82556_() < 1.0e-6) continue;
            // Bolts start on the sun's surface on the side facing the target.
            Vec3 start = c.m_82549_(toward.m_82541_().m_82490_(r * 0.95));
            int segs = 16;
            Vec3 prev = start;
            for (int i = 1; i <= segs; i++) {
                double t = (double) i / segs;
                Vec3 q = start.m_82549_(target.m_82546_(start).m_82490_(t));
                // The final point is not jittered so the bolt lands exactly on target; vertical
                // jitter is damped to 30%.
                if (i < segs) {
                    q = q.m_82549_(new Vec3(rb.nextGaussian(), rb.nextGaussian() * 0.3, rb.nextGaussian()).m_82490_(0.35));
                }
                strip(m, vc, prev, q, 0.22, 255, 210, 60, (int) (110 * fade));
                strip(m, vc, prev, q, 0.07, 255, 255, 230, (int) (240 * fade));
                // At the middle segment a 5-step fork branches off toward a point biased downward.
                if (i == segs / 2) {
                    Vec3 end = q.m_82549_(new Vec3(rb.nextGaussian(), -Math.abs(rb.nextGaussian()) * 2.0, rb.nextGaussian()).m_82490_(1.6));
                    Vec3 fp = q;
                    for (int f = 1; f <= 5; f++) {
                        Vec3 fq = q.m_82549_(end.m_82546_(q).m_82490_(f / 5.0))
                                .m_82549_(new Vec3(rb.nextGaussian(), rb.nextGaussian(), rb.nextGaussian()).m_82490_(0.2));
                        strip(m, vc, fp, fq, 0.04, 255, 240, 170, (int) (200 * fade));
                        fp = fq;
                    }
                }
                prev = q;
            }
            // A glow sphere marks each impact point.
            sphere(m, vc, target, 0.9, 255, 230, 140, (int) (150 * fade), time, seed, false);
        }
    }

    // ================= Geometry =================

    private static void ring(Matrix4f m, VertexConsumer vc, Vec3 c, double R, double halfW,
                             double tiltX, double tiltZ, double spin, int r, int gr, int b, int alpha,
                             boolean comet) {
        if (alpha <= 0 || R <= 0) return;
        int n = 56;
        for (int i = 0; i < n; i++) {
            double a0 = Math.PI * 2 * i / n + spin;
            double a1 = Math.PI * 2 * (i + 1) / n + spin;
            int al = alpha;
            if (comet) {
                double f = (double) i / n;
                // Comet mode ramps alpha quadratically from 12% to 100% around the ring, leaving a
                // fading tail behind the bright end.
                al = (int) (alpha * (0.12 + 0.88 * f * f));
            }
            Vec3 p0 = tilt(c, R - halfW, a0, tiltX, tiltZ);
            Vec3 p1 = tilt(c, R + halfW, a0, tiltX, tiltZ);
            Vec3 p2 = tilt(c, R + halfW, a1, tiltX, tiltZ);
            Vec3 p3 = tilt(c, R - halfW, a1, tiltX, tiltZ);
            quad(m, vc, p0, p1, p2, p3, r, gr, b, al);
            quad(m, vc, p3, p2, p1, p0, r, gr, b, al); // double-sided
        }
    }

    /**
     * Places a point on a circle in the XZ plane, then rotates it by tx about X and tz about Z;
     * with y = 0, y1 reduces to -z sin(tx).
     */
    private static Vec3 tilt(Vec3 c, double rad, double ang, double tx, double tz) {
        double x = Math.cos(ang) * rad, y = 0, z = Math.sin(ang) * rad;
        double y1 = y * Math.cos(tx) - z * Math.sin(tx);
        double z1 = y * Math.sin(tx) + z * Math.cos(tx);
        double x2 = x * Math.cos(tz) - y1 * Math.sin(tz);
        double y2 = x * Math.sin(tz) + y1 * Math.cos(tz);
        return new Vec3(c.f_82479_ + x2, c.f_82480_ + y2, c.f_82481_ + z1);
    }

    private static void sphere(Matrix4f m, VertexConsumer vc, Vec3 c, double r,
                               int red, int green, int blue, int alpha,
                               double time, int seed, boolean mottled) {
        if (alpha <= 0) return;
        for (int i = 0; i < LAT; i++) {
            // Latitude bands run from -π/2 to π/2, and each cell is emitted in both windings.
            double p0 = Math.PI * i / LAT - Math.PI / 2;
            double p1 = Math.PI * (i + 1) / LAT - Math.PI / 2;
            for (int j = 0; j < LON; j++) {
                double t0 = Math.PI * 2 * j / LON;
                double t1 = Math.PI * 2 * (j + 1) / LON;
                int rr = red, gg = green, bb = blue;
                if (mottled) {
                    // Mottled shell: noise picks a shade between deep orange and yellow.
                    double n = noise(i, j, time, seed);
                    rr = 255;
                    // For example n = 0.5 gives green 135 and blue 30, a mid orange.
                    gg = (int) Mth.m_14139_(n, 45, 225);
                    bb = (int) Mth.m_14139_(n, 5, 55);
                }
                Vec3 a = pt(c, r, p0, t0);
                Vec3 b = pt(c, r, p1, t0);
                Vec3 d = pt(c, r, p1, t1);
                Vec3 e = pt(c, r, p0, t1);
                quad(m, vc, a, b, d, e, rr, gg, bb, alpha);
                quad(m, vc, e, d, b, a, rr, gg, bb, alpha);
            }
        }
    }

    /** Smooth, slowly-scrolling 0..1 noise across the sphere (sum of sines). */
    private static double noise(int i, int j, double time, int seed) {
        double s = seed * 0.37;
        double v = Math.sin(i * 0.9 + time * 0.045 + s)
                + Math.sin(j * 0.55 - time * 0.035 + i * 0.3 + s * 1.7)
                + Math.sin((i + j) * 0.7 + time * 0.06)
                + Math.sin(i * 1.7 - j * 0.9 - time * 0.025 + s);
        // v in [-4,4] → mapped around 0.5 and clamped to 0..1.
        return Mth.m_14008_(0.5 + v * 0.14, 0, 1);
    }

    /**
     * phi is latitude and theta longitude, with Y as the pole axis.
     */
    private static Vec3 pt(Vec3 c, double r, double phi, double theta) {
        double cp = Math.cos(phi);
        return new Vec3(c.f_82479_ + r * cp * Math.cos(theta),
                c.f_82480_ + r * Math.sin(phi),
                c.f_82481_ + r * cp * Math.sin(theta));
    }

    /**
     * Draws a segment as two crossed quads perpendicular to each other, so it reads as a line from
     * most view angles; when the segment is nearly vertical, X is used as the helper axis so the
     * cross product does not degenerate.
     */
    private static void strip(Matrix4f m, VertexConsumer vc, Vec3 a, Vec3 b, double w,
                              int r, int g, int bl, int alpha) {
        if (alpha <= 0) return;
        Vec3 d = b.m_82546_(a);
        // Zero-length segments are skipped, since normalising them would fail.
        if (d.m_82556_() < 1.0e-8) return;
        Vec3 n = d.m_82541_();
        Vec3 p1 = n.m_82537_(Math.abs(n.f_82480_) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).m_82541_().m_82490_(w);
        Vec3 p2 = n.m_82537_(p1).m_82541_().m_82490_(w);
        for (Vec3 p : new Vec3[]{p1, p2}) {
            quad(m, vc, a.m_82549_(p), a.m_82546_(p), b.m_82546_(p), b.m_82549_(p), r, g, bl, alpha);
        }
    }

    private static void quad(Matrix4f m, VertexConsumer vc, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                             int r, int g, int bl, int alpha) {
        // Alpha is clamped to 0..255 before it is handed to the vertex colour.
        alpha = Math.min(255, Math.max(0, alpha));
        vertex(m, vc, a, r, g, bl, alpha);
        vertex(m, vc, b, r, g, bl, alpha);
        vertex(m, vc, c, r, g, bl, alpha);
        vertex(m, vc, d, r, g, bl, alpha);
    }

    private static void vertex(Matrix4f m, VertexConsumer vc, Vec3 p, int r, int g, int b, int a) {
        // Each vertex carries only a transformed position and a colour.
        vc.m_252986_(m, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_).m_6122_(r, g, b, a).m_5752_();
    }
}
