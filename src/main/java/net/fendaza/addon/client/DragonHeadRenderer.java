/*
 * Draws a dragon as layered translucent tubes that follow a trail of sampled points from the
 * entity, with fins, a head and, during a dive, a spiral coil and rings. The render method gets
 * the trail points, shifts them by a travelling sine wave, blends them toward an Archimedean
 * spiral as the dive goes on, and rebuilds a cross-section frame at each point. It then hands
 * those frames to tube, strip, head and rings. Every helper works in world coordinates and ends in
 * quad, which subtracts the entity origin before writing vertices with the pose matrix. Dive
 * progress from diveTicks drives the shape, the fade and the size.
 */
package net.fendaza.addon.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.fendaza.addon.DragonHeadEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * <p>Renders the nen dragon as glowing tubes along the entity's trail, with a head and dive rings.</p>
 */
public class DragonHeadRenderer extends EntityRenderer<DragonHeadEntity> {

    /**
     * Spacing along the body in blocks; s = i * STEP turns a point index into a distance along the
     * body, so index 10 is 5 blocks back.
     */
    private static final double STEP = 0.5;
    /**
     * Vertices per cross-section ring of a tube; each pair of adjacent rings costs SIDES * 2
     * quads.
     */
    private static final int SIDES = 10;
    /** Live head clearly larger than tail. */
    private static final double HEAD_SCALE = 1.5;

    /**
     * Base alphas of the three body layers, before they are multiplied by aura.
     */
    private static final int CORE_ALPHA = 200;
    private static final int ORANGE_ALPHA = 38;
    private static final int GOLD_ALPHA = 30;
    /** Inner nen core drawn down to ~0.55 of the shell radius. */
    private static final double CORE_SCALE = 0.55;

    private static final ResourceLocation UNUSED =
            ResourceLocation.fromNamespaceAndPath("fendaza", "textures/entity/nen_chain.png");

    /** Radial distance between successive spiral turns. */
    private static final double SPIRAL_GAP = 2.4;
    /** Radius at which the spiral starts. */
    private static final double SPIRAL_R0 = 1.8;

    public DragonHeadRenderer(EntityRendererProvider.Context ctx) { super(ctx); }

    @Override public ResourceLocation m_5478_(DragonHeadEntity e) { return UNUSED; }

    @Override
    public boolean m_5523_(DragonHeadEntity e, Frustum f, double x, double y, double z) {
        return true;
    }

    private static double clamp01(double v) {
        return Math.max(0, Math.min(1, v));
    }

    /**
     * Smoothstep after clamping to [0,1]: 0.25 gives 0.15625, 0.5 gives 0.5, and the slope is flat
     * at both ends.
     */
    private static double ease(double v) {
        v = clamp01(v);
        return v * v * (3 - 2 * v);
    }

    @Override
    public void m_7392_(DragonHeadEntity e, float entityYaw, float partialTick, PoseStack pose, MultiBufferSource buf, int light) {
        Vec3 origin = e.m_20318_(partialTick);
        Vec3 head = origin.m_82520_(0, 1.75, 0);
        // Fractional time that drives every animation phase below, so motion stays smooth between
        // ticks.
        double t = e.f_19797_ + partialTick;

        // While diving (diveTicks() >= 0) the body coils into a spiral over the first 50 ticks,
        // then fades out and swells over the following 20 ticks.
        int dt = e.diveTicks();
        boolean roaring = dt >= 0;
        // Example: dt = 25 gives shapeT 0.5 and disp 0; dt = 60 gives shapeT 1, disp 0.5 and aura
        // 0.5; dt = 70 gives disp 1, so the method returns at the aura check.
        double shapeT = roaring ? clamp01((dt + partialTick) / 50.0F) : 0.0;
        double disp   = roaring ? clamp01((dt + partialTick - 50.0F) / 20.0F) : 0.0;
        double transform = ease(shapeT);
        double aura = 1 - disp;
        // Nothing is drawn once the dive has fully faded out.
        if (aura <= 0.01) return;

        double gather = Math.min(1, t / 40.0);
        // The body length grows on a cubic ease-out over the first 40 ticks. At t = 20, gather is
        // 0.5 and reveal is 60 * 0.875 = 52.5. A diving dragon always uses the full 60.
        double reveal = roaring ? 60.0 : 60.0 * (1 - Math.pow(1 - gather, 3));
        // 52.5 / 0.5 + 1 gives 106 points and 60 gives 121. At t = 0 the floor of 2 keeps a
        // segment that tube and the frame code can use.
        int steps = Math.max(2, (int) (reveal / STEP) + 1);
        Vec3[] pts = e.resample(head, STEP, steps);

        Vec3[] ax  = new Vec3[steps];
        Vec3[] ay0 = new Vec3[steps];
        Vec3[] ay1 = new Vec3[steps];
        double[] rad = new double[steps];

        // Faster movement flattens the wave, so the body stays a controlled snake at speed.
        double speed01 = Math.min(1, e.speed() / 1.9);
        // speed 0.95 gives speed01 0.5 and amp 0.725; at 1.9 or above the amplitude bottoms out at
        // 0.5.
        double amp = 0.95 - 0.45 * speed01;
        for (int i = 0; i < steps; i++) {
            // The tangent comes from the neighbours on either side, clamped at both ends, so the
            // first and last points use a one-sided difference.
            Vec3 a = pts[Math.max(0, i - 1)];
            Vec3 b = pts[Math.min(steps - 1, i + 1)];
            Vec3 c = a.m_82546_(b);
            // A near-zero neighbour difference falls back to (0,0,1) so the frame is never built
            // from a zero vector.
            c = c.m_82556_() < 1.0e-8 ? new Vec3(0, 0, 1) : c.m_82541_();
            Vec3 x = c.m_82537_(new Vec3(0, 1, 0));
            // A tangent that is nearly vertical gives a degenerate side vector, so (1,0,0) is used
            // instead.
            if (x.m_82556_() < 1.0e-6) x = new Vec3(1, 0, 0); else x = x.m_82541_();
            Vec3 y = x.m_82537_(c).m_82541_();
            double s = i * STEP;
            // The wave fades in over the first 3 blocks so the body does not swing at the head; s
            // = 1.5 gives 0.5.
            double entry = Math.min(1, s / 3.0);
            // A short, newly revealed body moves less: reveal 4 gives 0.675 and reveal 8 or more
            // gives 1.
            double mature = 0.35 + 0.65 * Math.min(1, reveal / 8.0);
            double env = entry * mature;
            // The phase 0.5 * s - 0.28 * t moves the crest backward along the body over time. The
            // twist is a cosine a quarter-period off the wave at 0.45 of its size, so points trace
            // ellipses rather than lines.
            double wave = amp * env * Math.sin(0.5 * s - 0.28 * t);
            double twist = amp * 0.45 * env * Math.cos(0.5 * s - 0.28 * t);
            ax[i]  = pts[i].m_82549_(x.m_82490_(wave)).m_82549_(y.m_82490_(twist));
            // The radius swells by up to 35% as the dragon fades: disp 1 gives 1.35 times the body
            // radius.
            double taper = DragonHeadEntity.bodyRadius(s) * (1.0 + 0.35 * disp);
            rad[i] = taper;
        }

        // The body points get eased out of the flow and arranged on a compact nen spiral.
        if (transform > 0.0) {
            Vec3[] spiral = spiral(head, steps, t);
            // Blends each point toward its spiral slot by the eased transform, so the coil forms
            // smoothly and is complete at shapeT 1.
            for (int i = 0; i < steps; i++) ax[i] = ax[i].m_165921_(spiral[i], transform);
        }
        // Rebuild frames after the transformation, from the actual interpolated points.
        for (int i = 0; i < steps; i++) {
            // Frames are rebuilt from the displaced points so the tube cross-sections stay square
            // to the bent or coiled path.
            Vec3 a = ax[Math.max(0, i - 1)];
            Vec3 b = ax[Math.min(steps - 1, i + 1)];
            Vec3 c = a.m_82546_(b);
            c = c.m_82556_() < 1.0e-8 ? new Vec3(0, 0, 1) : c.m_82541_();
            Vec3 x = c.m_82537_(new Vec3(0, 1, 0));
            if (x.m_82556_() < 1.0e-6) x = new Vec3(1, 0, 0); else x = x.m_82541_();
            ay0[i] = x;
            ay1[i] = x.m_82537_(c).m_82541_();
        }

        Matrix4f m = pose.m_85850_().m_252922_();
        VertexConsumer vc = buf.m_6299_(RenderType.m_110502_());

        // One point stream is rendered as three layered tubes: dense blue core, faint orange body
        // and a faint golden shell.
        tube(m, vc, origin, ax, ay0, ay1, rad, CORE_SCALE, 10,  0, 255, (int) (CORE_ALPHA * aura));
        tube(m, vc, origin, ax, ay0, ay1, rad, 0.82, 255, 150, 30,  (int) (ORANGE_ALPHA * aura));
        tube(m, vc, origin, ax, ay0, ay1, rad, 1.0, 255, 205, 60, (int) (GOLD_ALPHA * aura));

        // Fins fade as the body coils, with alpha times (1 - transform), and are dropped from
        // transform 0.9 up.
        if (transform < 0.9) {
            // Every second point from index 3; stopping at steps - 2 keeps i + 1 within the
            // arrays.
            for (int i = 3; i < steps - 2; i += 2) {
                Vec3 root = ax[i].m_82549_(ay1[i].m_82490_(rad[i] * 0.85));
                // Each fin rises from the body surface along the frame's second axis and leans 0.9
                // of the way toward the next point.
                Vec3 tip = root.m_82549_(ay1[i].m_82490_(0.35 + rad[i] * 0.7))
                        .m_82549_(ax[i + 1].m_82546_(ax[i]).m_82490_(0.9));
                strip(m, vc, origin, root, tip, 0.05 + rad[i] * 0.08, 255, 225, 110,
                        (int) (210 * aura * (1.0 - transform)));
            }
        }

        // The head shrinks as the coil forms and is skipped once it is below 5% size.
        double realHead = 1.0 - transform;
        if (realHead > 0.05) {
            head(m, vc, origin, e.m_20252_(partialTick), head, t, HEAD_SCALE * realHead, aura);
        }
        if (roaring) {
            // Rings start at shapeT 0.3 and reach full presence at shapeT 1; shapeT 0.65 gives
            // ease(0.5) = 0.5.
            rings(m, vc, origin, head, t, ease((shapeT - 0.3) / 0.7), disp);
        }
    }

    /** Compact nen spiral, evaluated directly in world coordinates in the XZ plane. */
    private static Vec3[] spiral(Vec3 center, int steps, double t) {
        Vec3[] out = new Vec3[steps];
        // Archimedean spiral r = a + b * angle, where b = 2.4 / 2π ≈ 0.382, so each full turn adds
        // SPIRAL_GAP to the radius.
        double b = SPIRAL_GAP / (2 * Math.PI);
        double a = SPIRAL_R0;
        double angle = 0.0;
        // Spins the whole coil over time without changing where the points sit along it.
        double spin = t * 0.12;
        for (int i = 0; i < steps; i++) {
            // At the start r is 1.8 and the angle step is 0.5 / √(1.8² + 0.382²) ≈ 0.272 rad,
            // which gives about 0.5 blocks of arc per point.
            double r = a + b * angle;
            out[i] = center.m_82520_(Math.cos(angle + spin) * r, 0.0, Math.sin(angle + spin) * r);
            // Advance by roughly one STEP of arc length.
            angle += STEP / Math.sqrt(r * r + b * b);
        }
        return out;
    }

    /** Four concentric rings around the head that grow in with {@code presence} and burst outward
     * while fading as {@code disp} rises, plus a glow at their centre. */
    private void rings(Matrix4f m, VertexConsumer vc, Vec3 o, Vec3 head,
                       double t, double presence, double disp) {
        if (presence < 0.01) return;
        final int SEG = 56;
        // disp blooms the rings outward while they fade.
        double bloom = 1.0 + 1.6 * ease(disp);
        double keep = presence * (1 - disp);
        for (int k = 0; k < 4; k++) {
            // The base radii 1.8, 4.2, 6.6 and 9.0 match the spiral's first four turns, so the
            // rings line up with the coil.
            double r0 = (SPIRAL_R0 + SPIRAL_GAP * k) * presence * bloom
                    * (1.0 + 0.025 * Math.sin(t * 0.5 + k));        // slow radius pulse
            // Inner rings are thicker: k = 0 gives 0.46 and k = 3 gives 0.28, each scaled up by as
            // much as 1.3 by disp.
            double tubeR = (0.28 + 0.06 * (3 - k)) * (1.0 + 0.3 * disp);

            // SEG + 1 points, so the last point repeats the first angle and closes the loop
            // without wrapping indices.
            Vec3[] cs = new Vec3[SEG + 1];
            Vec3[] cx = new Vec3[SEG + 1];
            Vec3[] cy = new Vec3[SEG + 1];
            double[] rr = new double[SEG + 1];
            for (int i = 0; i <= SEG; i++) {
                double a = 2 * Math.PI * i / SEG;
                double cos = Math.cos(a);
                double sin = Math.sin(a);
                cs[i] = head.m_82520_(cos * r0, 0, sin * r0);
                cx[i] = new Vec3(cos, 0, sin);                           // radial
                cy[i] = new Vec3(0, 1, 0);                               // vertical: clean circle
                rr[i] = tubeR;
            }
            // Only a core and a shell are drawn per ring, using the body's core and gold colours.
            tube(m, vc, o, cs, cx, cy, rr, CORE_SCALE, 10,  0, 255, (int) (200 * keep));
            tube(m, vc, o, cs, cx, cy, rr, 1.0, 255, 205, 60, (int) (70 * keep));
        }
        // Compact gold-white glow at the centre.
        double gl = presence * (1 - disp);
        // The glow is a disc 1.1 wide and 0.5 tall, and its size and alpha shrink together.
        ellipsoid(m, vc, o, head, new Vec3(1, 0, 0), new Vec3(0, 0, 1), new Vec3(0, 1, 0),
                1.1 * gl, 1.1 * gl, 0.5 * gl, 255, 230, 140, (int) (110 * gl));
    }

    /** A compact dragon head built from ellipsoids, horns and whiskers. */
    private void head(Matrix4f m, VertexConsumer vc, Vec3 o, Vec3 fwd, Vec3 head,
                      double t, double k, double aura) {
        // Builds a right-handed basis from the facing vector, falling back to (1,0,0) when facing
        // is nearly vertical, so every offset below is relative to where the head looks.
        Vec3 right = fwd.m_82537_(new Vec3(0, 1, 0));
        right = right.m_82556_() < 1.0e-6 ? new Vec3(1, 0, 0) : right.m_82541_();
        Vec3 up = right.m_82537_(fwd).m_82541_();
        int oa = (int) (255 * aura);
        // Gold shell and blue core share a centre, the core smaller; then a snout and a flatter,
        // lower jaw sit further forward.
        ellipsoid(m, vc, o, head.m_82549_(fwd.m_82490_(0.15 * k)), fwd, right, up,
                1.00 * k, 0.78 * k, 0.72 * k, 255, 205, 60, (int) (70 * aura));
        ellipsoid(m, vc, o, head.m_82549_(fwd.m_82490_(0.15 * k)), fwd, right, up,
                0.80 * k, 0.58 * k, 0.54 * k, 10, 0, 255, (int) (200 * aura));
        ellipsoid(m, vc, o, head.m_82549_(fwd.m_82490_(1.3 * k)).m_82549_(up.m_82490_(-0.1 * k)),
                fwd, right, up, 0.9 * k, 0.5 * k, 0.38 * k, 255, 215, 80, (int) (135 * aura));
        ellipsoid(m, vc, o, head.m_82549_(fwd.m_82490_(1.1 * k)).m_82549_(up.m_82490_(-0.5 * k)),
                fwd, right, up, 0.8 * k, 0.36 * k, 0.17 * k, 255, 190, 50, (int) (125 * aura));
        // s mirrors the eyes, horns and whiskers to the left and right sides.
        for (double s : new double[] { -1, 1 }) {
            Vec3 eye = head.m_82549_(fwd.m_82490_(0.6 * k)).m_82549_(right.m_82490_(s * 0.5 * k)).m_82549_(up.m_82490_(0.28 * k));
            ellipsoid(m, vc, o, eye, fwd, right, up, 0.16 * k, 0.16 * k, 0.16 * k, 255, 255, 235, oa);
            Vec3 horn0 = head.m_82549_(fwd.m_82490_(-0.05 * k)).m_82549_(right.m_82490_(s * 0.40 * k)).m_82549_(up.m_82490_(0.60 * k));
            Vec3 horn1 = horn0.m_82549_(fwd.m_82490_(-0.7 * k)).m_82549_(right.m_82490_(s * 0.25 * k)).m_82549_(up.m_82490_(0.55 * k));
            // Each horn has two segments, sweeping back and outward and thinner at the tip.
            Vec3 horn2 = horn1.m_82549_(fwd.m_82490_(-0.8 * k)).m_82549_(right.m_82490_(s * 0.2 * k)).m_82549_(up.m_82490_(0.15 * k));
            strip(m, vc, o, horn0, horn1, 0.10 * k, 255, 235, 150, (int) (235 * aura));
            strip(m, vc, o, horn1, horn2, 0.06 * k, 255, 245, 190, (int) (235 * aura));
            Vec3 prev = head.m_82549_(fwd.m_82490_(1.8 * k)).m_82549_(right.m_82490_(s * 0.35 * k)).m_82549_(up.m_82490_(-0.15 * k));
            // Each whisker has 10 linked segments that trail back from the snout; sway and droop
            // grow with i, so the tips move most.
            for (int i = 1; i <= 10; i++) {
                double sway = Math.sin(t * 0.3 + i * 0.7) * 0.05 * i;
                Vec3 cur = head.m_82549_(fwd.m_82490_((1.8 - 0.55 * i) * k))
                        .m_82549_(right.m_82490_((s * (0.35 + 0.16 * i) + sway) * k))
                        .m_82549_(up.m_82490_((-0.15 - 0.05 * i + Math.cos(t * 0.27 + i * 0.6) * 0.04 * i) * k));
                strip(m, vc, o, prev, cur, 0.035 * k, 255, 235, 160, (int) (220 * aura));
                prev = cur;
            }
        }
    }

    // ---- shared tube --------------------------------------------------------------------------

    private static void tube(Matrix4f m, VertexConsumer vc, Vec3 o, Vec3[] pos,
                             Vec3[] x, Vec3[] y1, double[] rad, double k, int r, int g, int b, int a) {
        // The first point only seeds prev, so n points give n - 1 rings of quads.
        Vec3[] prev = null;
        for (int i = 0; i < pos.length; i++) {
            Vec3[] v = new Vec3[SIDES];
            for (int j = 0; j < SIDES; j++) {
                double ang = 2 * Math.PI * j / SIDES;
                // The ring lies in the plane of x[i] and y1[i], with radius rad[i] * k, so one
                // point stream can draw nested layers.
                v[j] = pos[i].m_82549_(x[i].m_82490_(Math.cos(ang) * rad[i] * k))
                        .m_82549_(y1[i].m_82490_(Math.sin(ang) * rad[i] * k));
            }
            if (prev != null) {
                for (int j = 0; j < SIDES; j++) {
                    int jn = (j + 1) % SIDES;
                    quad(m, vc, o, prev[j], v[j], v[jn], prev[jn], r, g, b, a);
                    // Each face is sent again with reversed winding so it is visible from inside
                    // and outside.
                    quad(m, vc, o, prev[jn], v[jn], v[j], prev[j], r, g, b, a);
                }
            }
            prev = v;
        }
    }

    private static void ellipsoid(Matrix4f m, VertexConsumer vc, Vec3 o, Vec3 c,
                                  Vec3 x, Vec3 z, Vec3 y, double rx, double ry, double rz,
                                  int r, int g, int b, int a) {
        // 8 latitude bands by 12 longitudes make 96 patches, each drawn with both windings.
        final int LAT = 8, LON = 12;
        for (int i = 0; i < LAT; i++) {
            // phi runs from -π/2 to π/2, pole to pole.
            double phi0 = Math.PI * i / LAT - Math.PI / 2;
            double phi1 = Math.PI * (i + 1) / LAT - Math.PI / 2;
            for (int j = 0; j < LON; j++) {
                double t0 = 2 * Math.PI * j / LON;
                double t1 = 2 * Math.PI * (j + 1) / LON;
                Vec3 p00 = ell(c, x, z, y, rx, ry, rz, phi0, t0);
                Vec3 p10 = ell(c, x, z, y, rx, ry, rz, phi1, t0);
                Vec3 p11 = ell(c, x, z, y, rx, ry, rz, phi1, t1);
                Vec3 p01 = ell(c, x, z, y, rx, ry, rz, phi0, t1);
                quad(m, vc, o, p00, p10, p11, p01, r, g, b, a);
                quad(m, vc, o, p01, p11, p10, p00, r, g, b, a);
            }
        }
    }

    /**
     * The parameters are named x, z, y, but rx scales the first axis, ry the second and rz the
     * third. In head() they are forward, right and up.
     */
    private static Vec3 ell(Vec3 c, Vec3 x, Vec3 z, Vec3 y, double rx, double ry, double rz, double phi, double t) {
        double cp = Math.cos(phi);
        return c.m_82549_(x.m_82490_(rx * cp * Math.cos(t)))
                .m_82549_(z.m_82490_(ry * cp * Math.sin(t)))
                .m_82549_(y.m_82490_(rz * Math.sin(phi)));
    }

    private static void strip(Matrix4f m, VertexConsumer vc, Vec3 o, Vec3 s, Vec3 e,
                              double hw, int r, int g, int b, int a) {
        Vec3 dir = e.m_82546_(s);
        if (dir.m_82556_() < 1.0e-8) return;
        Vec3 axis = dir.m_82541_();
        // The reference axis becomes (1,0,0) when the segment's second coordinate exceeds 0.9 in
        // magnitude, so the side vector does not vanish on near-vertical segments.
        Vec3 r1 = axis.m_82537_(Math.abs(axis.f_82480_) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).m_82541_().m_82490_(hw);
        Vec3 r2 = axis.m_82537_(r1).m_82541_().m_82490_(hw);
        // Two quads crossed at right angles, each 2 * hw wide, so a thin segment shows from most
        // angles.
        for (Vec3 rr : new Vec3[] { r1, r2 }) {
            quad(m, vc, o, s.m_82549_(rr), s.m_82546_(rr), e.m_82546_(rr), e.m_82549_(rr), r, g, b, a);
        }
    }

    private static void quad(Matrix4f m, VertexConsumer vc, Vec3 o,
                             Vec3 a, Vec3 b, Vec3 c, Vec3 d, int r, int g, int bl, int al) {
        for (Vec3 p : new Vec3[] { a, b, c, d }) {
            // Positions are written relative to the origin, matching the world coordinates every
            // caller passes.
            vc.m_252986_(m, (float) (p.f_82479_ - o.f_82479_), (float) (p.f_82480_ - o.f_82480_), (float) (p.f_82481_ - o.f_82481_))
              .m_6122_(r, g, bl, al).m_5752_();
        }
    }
}
