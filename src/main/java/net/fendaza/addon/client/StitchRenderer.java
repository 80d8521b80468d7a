/*
 * Draws the Stitch thread effects each frame by reading the effect collections held in StitchFx
 * and turning each one into camera-relative point lists. onRender builds one Ctx per frame and
 * calls the six effect passes in a fixed order. The Ctx holds the camera position, the camera's
 * left and up axes, the pose matrix, a single vertex consumer, and a time value in ticks with the
 * partial tick added. Each pass sends its geometry through line or stitch, then thread and ribbon,
 * or through glow. All of them end in vertex, so every primitive lands in that one consumer, which
 * is flushed once at the end.
 */
package net.fendaza.addon.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.fendaza.addon.ClientAddonState;
import net.fendaza.addon.NenStitches;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws the Stitch thread effects (traps, pending anchor, slashes, binds, sews
 * and snaps) as layered camera-facing ribbons and billboarded glow discs, from
 * the {@code RenderLevelStageEvent.AFTER_ENTITIES} stage. Traps are only drawn
 * while Gyo is active.
 */
@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class StitchRenderer {
    private StitchRenderer() {}

    // Ribbon layers: {relHalfWidth, r, g, b, alpha} — a faint blue sheath
    // around progressively brighter layers up to a white core.
    private static final double[][] LAYERS = {
            {0.090, 140, 185, 255, 26},
            {0.055, 185, 215, 255, 64},
            {0.030, 225, 240, 255, 140},
            {0.012, 255, 255, 255, 255}};
    /**
     * Number of edge segments used to approximate each glow disc as a fan of wedges.
     */
    private static final int SIDES = 10;

    /**
     * Per-frame state shared by every pass. It is built fresh in onRender, so nothing carries over
     * between frames. time is the level's m_46467_ value plus the partial tick, so animations
     * advance smoothly between ticks.
     */
    private static final class Ctx {
        Minecraft mc; ClientLevel level; Matrix4f m; VertexConsumer vc;
        Vec3 cam; Vec3 left; Vec3 up; double time; float pt;
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent e) {
        // The event fires for several stages; only AFTER_ENTITIES draws, and an empty StitchFx
        // skips all setup work.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        if (StitchFx.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        // Entity ids are resolved against f_91073_, and pending() runs its hit test from f_91074_,
        // so both must exist.
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        Camera camera = e.getCamera();
        Ctx c = new Ctx();
        c.mc = mc; c.level = mc.f_91073_; c.pt = e.getPartialTick();
        c.time = mc.f_91073_.m_46467_() + c.pt;
        c.cam = camera.m_90583_();
        // The pose matrix is captured once; vertex() transforms every camera-relative point by it.
        c.m = e.getPoseStack().m_85850_().m_252922_();
        Vector3f l = camera.m_252775_(), u = camera.m_253028_();
        c.left = new Vec3(l.x(), l.y(), l.z()); c.up = new Vec3(u.x(), u.y(), u.z());
        // One consumer for a single render type collects the geometry of all six passes.
        MultiBufferSource.BufferSource buf = mc.m_91269_().m_110104_();
        RenderType type = RenderType.m_110502_();
        c.vc = buf.m_6299_(type);
        // The passes only append vertices, and their order sets draw order within the batch.
        // buf.m_109912_ must stay after them, because it is called once after every pass has
        // written to c.vc.
        traps(c); pending(c); slashes(c); binds(c); sews(c); snaps(c);
        buf.m_109912_(type);
    }

    // ---- placed traps: stretched energy between the two puppet anchors --------

    private static void traps(Ctx c) {
        // Gyo is read once per frame; while it is off, the loop visits every trap and skips them
        // all.
        boolean gyo = ClientAddonState.gyo;
        // This is a squared distance, i.e. 160 blocks. A trap is skipped only when both anchors
        // are farther than that, so a long trap with one end near the camera still draws.
        double far = 160.0 * 160.0;
        for (StitchFx.Trap t : StitchFx.traps().values()) {
            if (!gyo) {
                continue;
            }
            if (t.a.m_82557_(c.cam) > far && t.b.m_82557_(c.cam) > far) continue;
            // Pulse swings between 0.56 and 1.0. Adding t.id shifts each trap's phase so
            // neighbouring traps don't throb in step.
            double pulse = 0.78 + 0.22 * Math.sin(c.time * 0.25 + t.id);
            thread(c, line(c, t.a, t.b, 0.0, 0.0, t.id), 1.15, pulse);
            glow(c, t.a, 0.11, pulse);
            glow(c, t.b, 0.11, pulse);
        }
    }

    private static void pending(Ctx c) {
        // A null anchor means no first point is placed, so nothing is drawn.
        Vec3 a = StitchFx.pending();
        if (a == null) return;
        // The loose end of the thread is the location of a HitResult taken from the local player
        // with reach 24.0 at this partial tick.
        HitResult hr = c.mc.f_91074_.m_19907_(24.0, c.pt, false);
        Vec3 b = hr.m_82450_();
        double pulse = 0.5 + 0.2 * Math.sin(c.time * 0.5);
        // 0.04 is squared, so when the ends are under 0.2 blocks apart only the anchor glow draws
        // and no degenerate ribbon is built.
        if (a.m_82557_(b) > 0.04) thread(c, line(c, a, b, 0.0, 0.0, 7), 0.9, pulse);
        // Alpha is fixed at 0.9 while the radius breathes between 0.10 and 0.16.
        glow(c, a, 0.13 + 0.03 * Math.sin(c.time * 0.5), 0.9);
    }

    // ---- ground / sweep slashes ------------------------------------------------

    private static void slashes(Ctx c) {
        for (StitchFx.Slash s : StitchFx.slashes()) {
            if (InFx.hiddenFrom(s.owner)) continue;
            // age counts from s.t0; outside the range 0 to life the slash draws nothing at all.
            double age = c.time - s.t0, life = s.life();
            if (age < 0 || age > life) continue;
            // f is the horizontal forward from (fx, fz), and r is f turned a quarter turn in the
            // horizontal plane. side flips the sweep for left slashes.
            Vec3 f = new Vec3(s.fx, 0, s.fz), r = new Vec3(-s.fz, 0, s.fx);
            double side = s.left ? -1 : 1;
            boolean strong = s.kind == NenStitches.STRONG;

            // airborne arc blade: a hanging sickle-wave sweeping through the air
            // with comet-trail thread pulses riding along it.
            double head = -1 + 2 * Math.min(1, age / (life * 0.4));
            double tail = Math.max(-1, head - 1.1);
            if (head > tail) {
                int n = 14;
                Vec3[] arc = new Vec3[n];
                for (int i = 0; i < n; i++) {
                    // u spans tail to head. The blade pushes forward most at u = 0 (an extra 0.6),
                    // swings sideways with -u, and rises at u = -1 and drops at u = 1, so the arc
                    // runs from high on one side to low on the other.
                    double u = Mth.m_14139_(i / (double) (n - 1), tail, head);
                    Vec3 p = s.origin.m_82549_(f.m_82490_((strong ? 1.8 : 1.3) + 0.6 * (1 - u * u)))
                            .m_82549_(r.m_82490_(side * -u * (strong ? 2.0 : 1.5)))
                            .m_82520_(0, -u * (strong ? 1.3 : 1.0), 0);
                    arc[i] = p.m_82546_(c.cam);
                }
                // fade the whole blade as it settles
                double fade = 1 - Math.max(0, (age - life * 0.4) / (life * 0.6));
                thread(c, arc, strong ? 3.0 : (s.kind == NenStitches.BARRAGE ? 1.8 : 2.4), Math.max(0.05, fade));
            }

            // comet crescents riding the arc — enough to read as a *line* of light,
            // not discrete dots; overlapping thin strokes blend into a trail.
            int n = strong ? 13 : (s.kind == NenStitches.BARRAGE ? 6 : 9);
            for (int i = 0; i < n; i++) {
                double q = i / (double) (n - 1);
                // Each comet starts q * 0.35 * life later than the first and runs for 0.6 * life;
                // p is that comet's own progress from 0 to 1.
                double p = (age - q * life * 0.35) / (life * 0.6);
                if (p < 0 || p > 1) continue;
                // order reverses for left slashes so the comets fan from the other side. lateral
                // and height spread their end points across the slash width and from 1.3 up to 1.0
                // down.
                double order = s.left ? 1 - q : q;
                double lateral = Mth.m_14139_(order, s.width * 0.5, -s.width * 0.5);
                double height = Mth.m_14139_(order, 1.3, -1.0);
                Vec3 end = s.origin.m_82549_(f.m_82490_(s.length)).m_82549_(r.m_82490_(lateral)).m_82520_(0, height, 0);
                // decelerating head, trailing tail ⇒ a comet streak, not a slider
                double headF = 1 - Math.pow(1 - Math.min(1, p * 1.7), 3);
                double tailF = Math.max(0, p * 1.5 - 0.5);
                if (tailF >= headF) continue;
                int pts = 10;
                Vec3[] line = new Vec3[pts];
                for (int j = 0; j < pts; j++) {
                    double t = Mth.m_14139_(j / (double) (pts - 1), tailF, headF);
                    // The bow is zero at both ends of the streak. Its amplitude comes from sin(i *
                    // 2.1 + 0.7), which can be negative, so some comets bow downward.
                    double bow = Math.sin(t * Math.PI) * 0.22 * Math.sin(i * 2.1 + 0.7);
                    line[j] = s.origin.m_82549_(end.m_82546_(s.origin).m_82490_(t)).m_82520_(0, bow, 0)
                            .m_82546_(c.cam);
                }
                // Alpha falls as 1 - p², which stays bright early and drops fast near the end.
                thread(c, line, strong ? 1.9 : 1.5, 1.0 - p * p);
            }
            // Impact flash: the radius shrinks from 0.38 to 0.08 over the first 3 ticks.
            if (age < 3) glow(c, s.origin, 0.3 * (1 - age / 3.0) + 0.08, 1.0);
        }
    }

    // ---- stitch / bind: target wrapped tight in a thread cocoon ---------------

    private static void binds(Ctx c) {
        for (StitchFx.Bind b : StitchFx.binds().values()) {
            if (InFx.hiddenFrom(b.owner)) continue;
            Entity target = c.level.m_6815_(b.target);
            // If the target id no longer resolves, or m_213877_ is true, the whole bind is
            // skipped, owner line included.
            if (target == null || target.m_213877_()) continue;
            // grow ramps from 0 to 1 over 8 ticks and scales how high the cocoon climbs the
            // target.
            double grow = Math.min(1, (c.time - b.t0) / 8.0);
            Vec3 tp = target.m_20318_(c.pt);
            // rad widens the cocoon past the target's width, so the strands wrap outside it.
            double h = target.m_20206_(), rad = target.m_20205_() * 0.55 + 0.12;
            int steps = 16;
            // 4 multi-wound cocoon strands, animated turning
            for (int k = 0; k < 4; k++) {
                Vec3[] pts = new Vec3[steps + 1];
                for (int j = 0; j <= steps; j++) {
                    double f = j / (double) steps;
                    // Strands start a quarter turn apart, and each wraps 2.5 turns from bottom to
                    // top (f * 5π). Even and odd strands spin in opposite directions.
                    double ang = k * Math.PI / 2 + f * Math.PI * 5 + c.time * 0.07 * (k % 2 == 0 ? 1 : -1);
                    // The radius wobbles by ±6% along each strand and over time.
                    double rr = rad * (1 + 0.06 * Math.sin(c.time * 0.4 + f * 9 + k));
                    pts[j] = tp.m_82520_(Math.cos(ang) * rr, f * h * grow, Math.sin(ang) * rr).m_82546_(c.cam);
                }
                thread(c, pts, 1.1, 0.9);
            }
            // thread line from the owner's right hand to the cocoon
            Entity owner = c.level.m_6815_(b.owner);
            if (owner != null && !owner.m_213877_()) {
                Vec3 hand = hand(c, owner, false);
                Vec3 mid = tp.m_82520_(0, h * 0.55, 0);
                // The line is drawn only when the hand is more than 0.5 blocks (0.25 squared) from
                // the cocoon middle; the hand glow draws either way.
                if (hand.m_82557_(mid) > 0.25)
                    thread(c, line(c, hand, mid, 0.0, 0.03, b.target * 0.7), 1.3, 0.85);
                glow(c, hand, 0.09, 0.9);
            }
        }
    }

    // ---- sew: zigzag threads from both hands (re-seeded every 2 ticks) ---------

    private static void sews(Ctx c) {
        // seed steps once every 2 ticks, so every rnd-derived endpoint jumps to a new spot at that
        // rate and holds still in between.
        long seed = (long) (c.time / 2.0);
        for (StitchFx.Sew s : StitchFx.sews().values()) {
            if (InFx.hiddenFrom(s.owner)) continue;
            Entity owner = c.level.m_6815_(s.owner);
            if (owner == null || owner.m_213877_()) continue;
            // A negative target id means the sew has no target.
            Entity target = s.target >= 0 ? c.level.m_6815_(s.target) : null;
            // in fades the whole sew in over 3 ticks from s.t0.
            double in = Math.min(1, (c.time - s.t0) / 3.0);
            for (int side = 0; side < 2; side++) {
                Vec3 hp = hand(c, owner, side == 1);
                for (int k = 0; k < 4; k++) {
                    // h mixes the seed, strand, side and owner, so strands, hands and owners all
                    // differ. rnd(h), rnd(h + 1) and so on give separate values in [0, 1).
                    long h = seed * 131 + k * 17 + side * 7 + s.owner;
                    Vec3 end;
                    // With a live target, the ends scatter within 80% of its width and between 20%
                    // and 85% of its height. Without one, they splay 0.5 to 0.9 ahead of the hand
                    // with small jitter.
                    if (target != null && !target.m_213877_()) {
                        Vec3 tp = target.m_20318_(c.pt);
                        double w = target.m_20205_(), hh = target.m_20206_();
                        end = tp.m_82520_((rnd(h) - 0.5) * w * 0.8, hh * (0.2 + 0.65 * rnd(h + 1)),
                                (rnd(h + 2) - 0.5) * w * 0.8);
                    } else {
                        Vec3 f = Vec3.m_82498_(0, owner.m_5675_(c.pt));
                        end = hp.m_82549_(f.m_82490_(0.5 + 0.4 * rnd(h))).m_82520_(
                                (rnd(h + 1) - 0.5) * 0.7, (rnd(h + 2) - 0.5) * 0.5, (rnd(h + 3) - 0.5) * 0.7);
                    }
                    // Each strand is a 9-point zigzag with amplitude 0.07, reusing h so its wiggle
                    // is steady within a seed period.
                    Vec3[] pts = stitch(c, hp, end, 9, 0.07, h);
                    thread(c, pts, 1.0, 0.9 * in);
                    glow(c, end, 0.05, 0.8 * in);
                }
                glow(c, hp, 0.07 + 0.02 * Math.sin(c.time * 1.3 + side), 0.9 * in);
            }
        }
    }

    // ---- snap: shockwave burst ---------------------------------------------------

    private static void snaps(Ctx c) {
        for (StitchFx.Snap s : StitchFx.snaps()) {
            double age = c.time - s.t0;
            // Outside the range 0 to SNAP_TICKS the snap is finished or not yet started.
            if (age < 0 || age > StitchFx.SNAP_TICKS) continue;
            double p = age / StitchFx.SNAP_TICKS;
            for (int k = 0; k < 8; k++) {
                // Eight spokes sit 45° apart with a 0.3 rad offset. k % 3 cycles the elevation
                // through -0.5, 0 and 0.5 rad so the burst isn't flat.
                double a = 2 * Math.PI * k / 8.0 + 0.3, e = ((k % 3) - 1) * 0.5;
                Vec3 dir = new Vec3(Math.cos(a) * Math.cos(e), Math.sin(e), Math.sin(a) * Math.cos(e));
                // Each spoke is a two-point segment. Its inner end moves out from 0.15 to 0.65 and
                // its outer end from 0.4 to 1.7 as p goes from 0 to 1, fading with 1 - p.
                double r0 = 0.15 + p * 0.5, r1 = r0 + 0.25 + p * 0.8;
                Vec3[] pts = {s.at.m_82549_(dir.m_82490_(r0)).m_82546_(c.cam), s.at.m_82549_(dir.m_82490_(r1)).m_82546_(c.cam)};
                thread(c, pts, 1.2, 1 - p);
            }
            // The core glow shrinks from a radius of 0.40 to 0.05 as it fades.
            glow(c, s.at, 0.35 * (1 - p) + 0.05, 1 - p);
        }
    }

    // ---- geometry helpers -------------------------------------------------------

    private static Vec3 hand(Ctx c, Entity owner, boolean left) {
        // f is a horizontal unit facing built from owner.m_5675_ at this partial tick. r is f
        // turned a quarter turn, placing the hands 0.3 to either side.
        Vec3 f = Vec3.m_82498_(0, owner.m_5675_(c.pt));
        Vec3 r = new Vec3(-f.f_82481_, 0, f.f_82479_);
        // firstPerson can only hold for the local player. In that case the point uses 62% of
        // m_20192_ instead of 72%, and sits 0.55 forward instead of 0.5.
        boolean firstPerson = owner == c.mc.f_91074_ && c.mc.f_91066_.m_92176_().m_90612_();
        // in first person the hand point sits lower and further forward
        double height = owner.m_20192_() * (firstPerson ? 0.62 : 0.72);
        return owner.m_20318_(c.pt).m_82520_(0, height, 0)
                .m_82549_(f.m_82490_(firstPerson ? 0.55 : 0.5)).m_82549_(r.m_82490_(left ? -0.3 : 0.3));
    }

    /**
     * Multiply and xor-shift mixing of a 64-bit value. The low 24 bits divided by 2^24 give a
     * number in [0, 1) that repeats for the same input.
     */
    private static double rnd(long x) {
        x *= -7046029254386353131L; x ^= x >>> 29; x *= -4658895280553007687L; x ^= x >>> 32;
        return (x & 0xffffff) / 16777216.0;
    }

    /** Sagging, rippling energy line from a to b (camera-relative). */
    private static Vec3[] line(Ctx c, Vec3 a, Vec3 b, double sag, double ripple, double seed) {
        // One point per 0.8 blocks plus one, clamped to 2..48. A 4-block line gives ceil(5) + 1 =
        // 6 points; anything over 37.6 blocks is capped at 48.
        double len = a.m_82554_(b);
        int n = (int) Math.max(2, Math.min(48, Math.ceil(len / 0.8) + 1));
        Vec3[] out = new Vec3[n];
        for (int i = 0; i < n; i++) {
            double f = i / (double) (n - 1);
            // Sag is a parabola reaching depth sag at the midpoint (4 * 0.5 * 0.5 = 1). Ripple is
            // zero at both ends, so the endpoints stay fixed while the sine scrolls with time and
            // seed.
            double dy = -sag * 4 * f * (1 - f)
                    + ripple * Math.sin(f * Math.PI) * Math.sin(c.time * 0.55 + f * 10 + seed);
            out[i] = a.m_165921_(b, f).m_82520_(0, dy, 0).m_82546_(c.cam);
        }
        return out;
    }

    /** Zigzag crossed thread (the "stitch") between two points (camera-relative). */
    private static Vec3[] stitch(Ctx c, Vec3 a, Vec3 b, int n, double amp, long seed) {
        Vec3 d = b.m_82546_(a);
        // side is horizontal and perpendicular to d. A vertical d gives a near-zero cross product,
        // so the x axis is used instead.
        Vec3 side = d.m_82537_(new Vec3(0, 1, 0));
        side = side.m_82556_() < 1e-6 ? new Vec3(1, 0, 0) : side.m_82541_();
        Vec3[] out = new Vec3[n];
        for (int i = 0; i < n; i++) {
            double f = i / (double) (n - 1);
            // Points alternate sides to make the zigzag. The sine envelope pins both ends to a and
            // b, and rnd scales each swing between 0.6 and 1.4 times amp.
            double z = ((i % 2 == 0) ? 1 : -1) * amp * Math.sin(f * Math.PI) * (0.6 + 0.8 * rnd(seed + i * 5));
            out[i] = a.m_82549_(d.m_82490_(f)).m_82549_(side.m_82490_(z)).m_82546_(c.cam);
        }
        return out;
    }

    // ---- threads: layered camera-facing ribbons --------------------------------

    private static void thread(Ctx c, Vec3[] p, double widthScale, double alpha) {
        // Fewer than two points form no segment, and ribbon reads p[1] unconditionally.
        if (p.length < 2) return;
        // Layers draw from the widest, faintest sheath up to the core. The alpha factor is capped
        // at 1 and each layer keeps at least alpha 1, so widthScale widens all four layers
        // together.
        for (double[] L : LAYERS)
            ribbon(c, p, L[0] * widthScale, (int) L[1], (int) L[2], (int) L[3],
                    (int) Math.max(1, L[4] * Math.min(1, alpha)));
    }

    /** Flat ribbon of quads along the points, turned toward the camera. */
    private static void ribbon(Ctx c, Vec3[] p, double width, int r, int g, int b, int a) {
        int n = p.length;
        Vec3[] lo = new Vec3[n], hi = new Vec3[n];
        for (int i = 0; i < n; i++) {
            // The tangent is a forward difference at the first point, a backward one at the last,
            // and a central one in between.
            Vec3 t = (i == 0) ? p[1].m_82546_(p[0])
                    : (i == n - 1) ? p[i].m_82546_(p[i - 1]) : p[i + 1].m_82546_(p[i - 1]);
            Vec3 side = t.m_82537_(p[i]); // p is camera-relative, so this faces the camera
            // When the tangent lies along the view ray the cross product vanishes, so the side
            // falls back to vertical.
            side = side.m_82556_() < 1e-8 ? new Vec3(0, 1, 0) : side.m_82541_();
            // near-steady width with a slight shimmer
            double w = width * 0.5 * (1 + 0.10 * Math.sin(c.time * 0.9 + i * 1.7));
            lo[i] = p[i].m_82549_(side.m_82490_(w));
            hi[i] = p[i].m_82546_(side.m_82490_(w));
        }
        // Each segment emits lo, hi, next hi, next lo: the four corners of one quad.
        for (int i = 0; i < n - 1; i++) {
            vertex(c, lo[i], r, g, b, a); vertex(c, hi[i], r, g, b, a);
            vertex(c, hi[i + 1], r, g, b, a); vertex(c, lo[i + 1], r, g, b, a);
        }
    }

    /** Billboarded glow disc at a world point: faint blue halo + pale ring + white core. */
    private static void glow(Ctx c, Vec3 world, double radius, double alpha) {
        // Unlike ribbon, glow takes a world point and subtracts the camera position itself.
        Vec3 centre = world.m_82546_(c.cam);
        // Radii are 1, 0.62 and 0.30 of radius, drawn outer first so the brighter discs layer on
        // top.
        double[][] discs = {{1.0, 140, 185, 255, 40}, {0.62, 200, 225, 255, 100}, {0.30, 255, 255, 255, 210}};
        for (double[] d : discs) {
            int a = (int) Math.max(1, d[4] * Math.min(1, alpha));
            double rad = radius * d[0];
            // The fan starts at angle 0 on the left axis; each step of 2π / SIDES adds one wedge
            // in the plane of c.left and c.up.
            Vec3 prev = centre.m_82549_(c.left.m_82490_(rad));
            for (int k = 1; k <= SIDES; k++) {
                double th = 2 * Math.PI * k / SIDES;
                Vec3 cur = centre.m_82549_(c.left.m_82490_(Math.cos(th) * rad)).m_82549_(c.up.m_82490_(Math.sin(th) * rad));
                // Each wedge is written as centre, prev, cur, centre. The repeated centre fills
                // the same four-vertex group ribbon uses, leaving a triangular wedge.
                vertex(c, centre, (int) d[1], (int) d[2], (int) d[3], a);
                vertex(c, prev, (int) d[1], (int) d[2], (int) d[3], a);
                vertex(c, cur, (int) d[1], (int) d[2], (int) d[3], a);
                vertex(c, centre, (int) d[1], (int) d[2], (int) d[3], a);
                prev = cur;
            }
        }
    }

    private static void vertex(Ctx c, Vec3 p, int r, int g, int b, int a) {
        c.vc.m_252986_(c.m, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_).m_6122_(r, g, b, a).m_5752_();
    }
}
