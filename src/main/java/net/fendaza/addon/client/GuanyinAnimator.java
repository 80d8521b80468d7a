package net.fendaza.addon.client;

import static net.fendaza.addon.client.GuanyinRig.add;
import static net.fendaza.addon.client.GuanyinRig.len;
import static net.fendaza.addon.client.GuanyinRig.mul;
import static net.fendaza.addon.client.GuanyinRig.sub;
import static net.fendaza.addon.client.GuanyinRig.v;

import java.util.Comparator;
import java.util.List;

/** Maps live technique moves onto the rig pose. An idle fan is always applied first,
 *  and every technique is blended on top of it with its own weight.
 *
 *   PALM   — a single palm strike; five or more recent palms become a BARRAGE.
 *   FIRST  — a slam fist, raised overhead and driven down onto the target.
 *   THIRD  — both main arms cock wide and drive in together onto the target.
 *   NINETY — all arms strike in staggered cycles at points ahead of the caster.
 *   ZERO   — one main arm reaches out and closes its grip. */
public final class GuanyinAnimator {

    /**
     * Technique kinds the animator can draw; the order only matters to the switch in animate,
     * which handles every constant.
     */
    public enum Kind { PALM, FIRST, THIRD, NINETY, ZERO }

    /**
     * One live move handed to animate. age runs up from zero; pos is a world offset relative to
     * the caster and dir is read only by NINETY. extra means something different for each kind:
     * the windup for FIRST, the end of the hold for THIRD, the grip time for ZERO and the active
     * span for NINETY.
     */
    public static final class Move {
        public Kind kind;
        public double age;
        public double[] pos = new double[3];
        public double[] dir = {0, 0, 1};
        public boolean left, strong;
        public long seed;
        public int extra;
        /** Windup period — used by the multi-fist. */
        public int windup;
    }

    private final GuanyinRig rig;

    public GuanyinAnimator(GuanyinRig rig) { this.rig = rig; }

    /**
     * The lower bound is tested first, so when lo exceeds hi the result is hi.
     */
    static double clamp(double x, double lo, double hi) { return x < lo ? lo : Math.min(x, hi); }

    /**
     * Smoothstep on the clamped input. For example, 0.5 gives 0.5 and 0.25 gives 0.15625, and the
     * slope is zero at both ends, so weights fade in and out without a jump.
     */
    static double smooth(double x) { x = clamp(x, 0, 1); return x * x * (3 - 2 * x); }

    static double easeIn(double x) { x = clamp(x, 0, 1); return x * x * x; }

    static double easeOut(double x) { x = clamp(x, 0, 1); return 1 - (1 - x) * (1 - x) * (1 - x); }

    static double mix(double a, double b, double t) { return a + (b - a) * t; }

    /** Stable 0..1 noise. */
    static double rnd(long seed, long salt) {
        // A splitmix-style mix of seed and salt. Identical inputs always give the same value,
        // which is what lets the barrage and NINETY rebuild each strike from the cycle number
        // alone.
        long h = seed * 0x9E3779B97F4A7C15L + salt * 0xBF58476D1CE4E5B9L + 0x632BE59BD9B4E019L;
        h ^= h >>> 30; h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 27; h *= 0x94D049BB133111EBL;
        h ^= h >>> 31;
        // The top 53 bits scaled by 2^-53 give a double in [0, 1) that can never reach 1.
        return (h >>> 11) * (1.0 / (1L << 53));
    }

    /** World up axis. */
    private static final double[] UP = {0, 1, 0};

    /** Height added to a target position to aim at chest level. */
    private static final double CHEST = 1.3;

    /** Reach of the rig: keep wrists within this distance from the shoulder. */
    private static final double REACH = 5.3;

    // ---------------------------------------------------------------- update ---

    /** Resolves every live move into the pose — one shared idle, attacks layered on top. */
    public void animate(GuanyinRig.Pose p, double time, List<Move> moves) {
        // idle overwrites every field it touches, so the previous frame's blend never carries
        // over; each attack mixes toward its own pose starting from this base.
        idle(p, time);
        if (moves.isEmpty()) return;
        // Apply the oldest moves first so newer ones blend over them.
        moves.sort(Comparator.comparingDouble((Move m) -> m.age).reversed());

        // Count the recent palms — enough of them become one ten-arm barrage.
        int recent = 0; double sx = 0, sz = 0;
        for (Move m : moves) {
            // Only palms younger than 9 count. sx and sz sum their x and z so the barrage can aim
            // at their average.
            if (m.kind == Kind.PALM && m.age < 9) { recent++; sx += m.pos[0]; sz += m.pos[2]; }
        }
        boolean barrage = recent >= 5;
        if (barrage) {
            // Intensity grows with the count and saturates at 8. For example, 5 palms give 0.625
            // and 8 or more give 1. The y coordinate is fixed at 0, so palm heights are ignored.
            barrage(p, time, new double[] {sx / recent, 0, sz / recent},
                    Math.min(1, recent / 8.0), moves);
        }

        for (Move m : moves) {
            switch (m.kind) {
                // While the barrage runs, the individual palm strikes are not drawn, because the
                // barrage already covers those arms.
                case PALM -> { if (!barrage) palm(p, m); }
                case FIRST -> first(p, m);
                case THIRD -> third(p, m);
                case NINETY -> ninety(p, time, m);
                case ZERO -> zero(p, m);
            }
        }
    }

    // ---------------------------------------------------------------- idle -----

    /** The base pose: body nearly erect, main arms raised with fingers up, and the fan
     *  arms spread out around the shoulders, gently swaying. */
    private void idle(GuanyinRig.Pose p, double time) {
        p.lean = Math.sin(time * 0.05) * 1.2;
        p.twist = 0; p.shift = 0; p.drop = 0;
        p.headPitch = Math.sin(time * 0.05 + 0.6) * 1.0;
        p.headYaw = 0;
        p.haloSpin = time * 0.9;

        // side runs over -1 and +1 only. It both mirrors the x coordinates and, through fanArm,
        // selects the side's arm indices.
        for (int side = -1; side <= 1; side += 2) {
            // Main arm held above the trunk.
            int main = side < 0 ? 0 : 1;
            p.arms[main].set(v(side * 0.2, 4.7, 1.6), UP, v(-side, 0, 0),
                    v(side * 0.9, -0.7, -0.2), 0.05, 1.0);
            // The fan: ten arms per side spread from 38° to 172°.
            for (int i = 0; i < 10; i++) {
                // f runs from 0 to 1 over the ten arms, so mix spreads the base angles evenly. For
                // example, arm 0 sits at 38°, arm 9 at 172°, and each step is about 14.9°.
                double f = i / 9.0;
                double sway = Math.sin(time * 0.07 + i * 0.9 + side) * 4.0;
                double theta = Math.toRadians(mix(38, 172, f) + sway);
                // theta is measured from straight down, so 38° points mostly down and 172° points
                // nearly straight up.
                double[] dir = v(side * Math.sin(theta), -Math.cos(theta), 0);
                double[] s = rig.restShoulder(GuanyinRig.fanArm(side, i));
                // The wrist is placed at a fixed 4.77 from the rest shoulder along the fan
                // direction, regardless of the lean.
                double[] wrist = add(s, mul(dir, 4.77));
                p.arms[GuanyinRig.fanArm(side, i)].set(wrist, dir, v(0, 0, 1),
                        v(side * 0.5, 0, -0.8), 0.12 + 0.05 * Math.sin(time * 0.1 + i), 1.0);
            }
        }
    }

    // ------------------------------------------------------------- helpers -----

    private static double heading(double x, double z) { return Math.toDegrees(Math.atan2(x, z)); }

    /** Direction of an open palm's fingers: {@code u} rotated {@code alpha°} toward straight
     *  UP. {@code 90°} = fingers up, {@code 0°} = pointing along {@code u}. */
    private static double[] fingers(double[] u, double alphaDeg) {
        // At 0° the result is u, and at 90° it is UP. It is a unit vector only when u is a
        // horizontal unit vector.
        double a = Math.toRadians(alphaDeg);
        return add(mul(u, Math.cos(a)), mul(UP, Math.sin(a)));
    }

    /** Fingers pointing up, tilted {@code tiltDeg}° toward {@code u}. */
    private static double[] fingersUp(double[] u, double tiltDeg) {
        double a = Math.toRadians(tiltDeg);           // forward tilt toward horizontal
        return add(mul(UP, Math.cos(a)), mul(u, Math.sin(a)));
    }

    /** A palm whose normal faces +{@code u}, tilted {@code tiltDeg}° downward.
     *  Orthogonal to {@link #fingersUp} for the same tilt. */
    private static double[] palmFwd(double[] u, double tiltDeg) {
        double a = Math.toRadians(tiltDeg);
        return add(mul(u, Math.cos(a)), mul(UP, -Math.sin(a)));
    }

    /** Palm normal orthogonal to the matching {@link #fingers}. */
    private static double[] palmOf(double[] u, double alphaDeg) {
        double a = Math.toRadians(alphaDeg);          // 90 → normal = +u
        return add(mul(u, Math.sin(a)), mul(UP, -Math.cos(a)));
    }

    /**
     * Lean needed to REACH a point: steps the lean from {@code min} to {@code max} in 2°
     * increments and returns the first one whose shoulder brings the wrist within reach,
     * or {@code max} if none does.
     */
    private double leanToReach(int arm, double[] wrist, double min, double max, double twist,
                               double maxK) {
        // If min is greater than max the loop never runs and max is returned. The step is 2°, so
        // the result is always min plus an even number of degrees, capped at max.
        for (double lean = min; lean <= max; lean += 2) {
            // The shoulder shift and drop follow the lean the same way body() applies them.
            double[] s = rig.shoulderFor(arm, lean, twist, lean * 0.012, lean * 0.004);
            // maxK scales the allowed reach. For example, 1.15 allows 6.095 and 1.2 allows 6.36.
            if (len(sub(wrist, s)) <= REACH * maxK) return lean;
        }
        return max;
    }

    /** Horizontal unit vector toward a point; +Z when the point is straight above or below. */
    private static double[] flat(double[] p) {
        double d = Math.hypot(p[0], p[2]);
        // The 1e-6 guard avoids dividing by zero when the point lies straight above or below.
        return d < 1.0E-6 ? v(0, 0, 1) : v(p[0] / d, 0, p[2] / d);
    }

    /** Body's own left. */
    private static double[] leftOf(double[] u) { return v(u[2], 0, -u[0]); }

    // ---------------------------------------------------------------- blend ----

    private void body(GuanyinRig.Pose p, double w, double lean, double twist, double headPitch) {
        p.lean = mix(p.lean, lean, w);
        p.twist = mix(p.twist, twist, w);
        p.headPitch = mix(p.headPitch, headPitch, w);
        // Leaning forward shifts and lowers the shoulder line.
        p.shift = mix(p.shift, Math.max(0, lean) * 0.012, w);
        p.drop = mix(p.drop, Math.max(0, lean) * 0.004, w);
    }

    private void arm(GuanyinRig.Pose p, int idx, double w, double[] wrist, double[] dir,
                     double[] palm, double[] pole, double curl, double scale) {
        p.arms[idx].blend(wrist, dir, palm, pole, curl, scale, w);
    }

    /** The wrist sits {@code 0.72·scale} behind the palm centre along the fingers. */
    private static double[] wristFor(double[] palmCentre, double[] fingerDir, double scale) {
        // The wrist is placed behind the palm centre so that the palm, rather than the wrist,
        // lands on the target. For example, at scale 1.45 it sits 1.044 back.
        return sub(palmCentre, mul(fingerDir, 0.72 * scale));
    }

    // ----------------------------------------------------------------- PALM ----

    /**
     * The PALM STRIKE: the palm sweeps in from the side and above onto the target,
     * the body recoils after contact, then the arm settles back into the fan.
     */
    private void palm(GuanyinRig.Pose p, Move m) {
        double a = m.age;
        // A strong palm makes contact later (3.4 instead of 2.4) and lives longer (13 instead of
        // 10).
        double contact = m.strong ? 3.4 : 2.4;
        double life = m.strong ? 13 : 10;
        double sig = m.left ? 1 : -1;
        // The left move uses arm 1 and the right move uses arm 0, the same indices the idle pose
        // gives the main arms.
        int arm = m.left ? 1 : 0;

        double[] c = add(v(m.pos[0], m.pos[1], m.pos[2]), v(0, CHEST, 0));
        double[] u = flat(c);
        double[] l = leftOf(u);
        double psi = heading(u[0], u[2]);
        double scale = m.strong ? 1.45 : 1.15;

        // The approach finishes at 1.6 times the contact age. qe is an ease-out with exponent 2.2,
        // so most of the travel happens early.
        double q = clamp(a / (contact * 1.6), 0, 1);
        double qe = 1 - Math.pow(1 - q, 2.2);

        // The palm starts up high, to the side and behind, and comes across onto the target.
        double[] from = add(add(add(c, mul(l, sig * (m.strong ? 3.2 : 2.4))),
                mul(u, m.strong ? -3.4 : -2.4)), v(0, m.strong ? 1.6 : 1.0, 0));
        double[] to = add(c, mul(l, sig * 0.35));
        double[] centre = add(mul(from, 1 - qe), mul(to, qe));

        double tilt = mix(38, 12, qe);                  // fingers UP almost all the way in
        double[] dir = fingersUp(u, tilt);
        double[] palm = palmFwd(u, tilt);
        double[] wrist = wristFor(centre, dir, scale);

        double wIn = smooth(a / 1.4);
        // The fade-out begins 2.5 after contact. The max(1, …) keeps the divisor positive even if
        // life is close to contact.
        double wOut = 1 - smooth((a - contact - 2.5) / Math.max(1, life - contact - 2.5));
        double w = wIn * wOut;

        double[] contactWrist = wristFor(c, fingersUp(u, 12), scale);
        // The lean is chosen for the final contact pose rather than the current frame, so it stays
        // fixed for the whole strike.
        double lean = leanToReach(arm, contactWrist, m.strong ? 26 : 16, 60, psi * 0.6, 1.15);
        // Recoil: the body bounces back briefly after the impact.
        double recoil = a > contact ? 3.0 * Math.exp(-(a - contact) * 0.6)
                * (m.strong ? 1.6 : 1.0) : 0;
        body(p, w, lean + recoil, psi * 0.6, -lean * 0.55);

        arm(p, arm, w, wrist, dir, palm, v(sig * 0.9, -0.1, -0.6), 0.05, scale);
    }

    // ------------------------------------------------------------- BARRAGE -----

    /**
     * A storm of palms: the two main arms and four fan arms per side strike in
     * overlapping cycles at random points around the field centre. Each strike is
     * derived from the cycle phase, so nothing accumulates between frames.
     */
    private void barrage(GuanyinRig.Pose p, double time, double[] centre, double intensity,
                         List<Move> moves) {
        double[] c = add(centre, v(0, CHEST, 0));
        double[] u = flat(c);
        double[] l = leftOf(u);
        double psi = heading(u[0], u[2]);

        // The body commits into the storm with a steady forward beat.
        double lean = 34 + 3.0 * Math.sin(time * 0.9);
        body(p, intensity, lean, psi * 0.6, -lean * 0.55);

        // 2 mains + 4 fan arms per side.
        int[] who = new int[10];
        who[0] = 0; who[1] = 1;
        for (int i = 0; i < 4; i++) {
            who[2 + i] = GuanyinRig.fanArm(-1, i);
            who[6 + i] = GuanyinRig.fanArm(1, i);
        }

        for (int k = 0; k < who.length; k++) {
            int arm = who[k];
            int side = GuanyinRig.sideOf(arm);
            double period = 5.5;
            // The k * 0.25 term staggers the arms by a quarter cycle each. The period is 5.5 time
            // units.
            double cyc = time / period + k * (0.5 / 1.0) * 0.5;
            if (k >= 2) cyc += k * 0.173;                    // de-phase the fan hands
            if (arm == 1) cyc += 0.5;                        // alternate the two mains
            // The integer cycle number n feeds the seed, so the target point stays fixed for the
            // whole cycle and jumps to a new one only when the cycle wraps.
            long n = (long) Math.floor(cyc);
            double f = cyc - n;
            long seed = n * 31L + k * 977L;

            // Strike in the first 30% of the cycle, draw back over the rest.
            double e = f < 0.3 ? smooth(f / 0.3) : smooth((1 - f) / 0.7);

            // across is multiplied by side, so each arm strikes only on its own side of the field,
            // between 0.4 and 3.0 out.
            double across = side * (0.4 + rnd(seed, 1) * 2.6);   // left/right of the field
            double along = (rnd(seed, 2) - 0.5) * 3.0;
            double up = rnd(seed, 3) * 1.6;
            double[] t = add(add(add(c, mul(l, across)), mul(u, along)), v(0, up, 0));
            double[] dir = fingersUp(u, 18);
            double scale = 1.10 + 0.25 * rnd(seed, 4);
            arm(p, arm, e * intensity, wristFor(t, dir, scale), dir, palmFwd(u, 18),
                    v(side * 0.8, 0.1, -0.5), 0, scale);
        }
    }

    // ---------------------------------------------------------------- FIRST ----

    /**
     * The FIRST STRIKE: one slam fist, raised overhead during the first half of the
     * windup, then driven onto the target with accelerating speed, followed by a jolt
     * and an eased recovery.
     */
    private void first(GuanyinRig.Pose p, Move m) {
        double a = m.age;
        // The windup is at least 2, which keeps the 0.5 * W divisors from reaching zero.
        double W = Math.max(2, m.extra);
        double[] g = v(m.pos[0], m.pos[1], m.pos[2]);
        double[] u = flat(g);
        double[] l = leftOf(u);
        double psi = heading(u[0], u[2]);
        // A target at x >= 0 counts as the +1 side and uses arm 1; otherwise arm 0 is used.
        double sig = g[0] >= 0 ? 1 : -1;
        int arm = sig > 0 ? 1 : 0;
        double scale = 1.9;

        double[] palmAt = add(g, v(0, 0.55, 0));              // just above the target
        // At impact the fingers point along u.
        double[] dirDown = fingers(u, 0);
        double[] wristHit = wristFor(palmAt, dirDown, scale);
        double lean = leanToReach(arm, wristHit, 30, 62, psi * 0.8, 1.2);

        // First half of the windup lifts into the raised pose with a slight counter-lean;
        // the second half drives the fist down.
        double raise = smooth(a / (0.5 * W));
        double s = clamp((a - 0.5 * W) / (0.5 * W), 0, 1);
        double drive = easeIn(s);                             // cubic — accelerates through
        double recover = smooth((a - (W + 7.0)) / 9.0);
        // The weight follows the raise only during the first half of the windup, then holds at 1
        // until the recovery begins 7 after impact and runs for 9.
        double w = (a < 0.5 * W ? raise : 1.0) * (1 - recover);

        // Raised fist: high overhead, to the striking side and slightly behind.
        double[] overhead = add(add(v(0, 10.4, 0), mul(l, 1.7 * sig)), mul(u, -0.30));
        // The fingers turn from just past straight up to pointing along u as the fist drives in.
        double alpha = mix(100, 0, Math.pow(s, 0.6));
        double[] dir = fingers(u, alpha);
        double[] palm = palmOf(u, alpha);
        // overhead is fixed relative to the caster and does not follow the target; the drive
        // interpolates straight from it to the hit wrist.
        double[] wrist = a < 0.5 * W ? overhead
                : add(mul(overhead, 1 - drive), mul(wristFor(palmAt, dir, scale), drive));

        // After the impact the body jolts with a decaying oscillation.
        double jolt = a > W ? 4.0 * Math.exp(-(a - W) / 1.6) * Math.cos((a - W) * 1.7) : 0;
        double leanNow = a < 0.5 * W ? mix(0, -9, raise) : mix(-9, lean, drive);
        body(p, w, leanNow + jolt, psi * 0.8, -leanNow * 0.5);
        arm(p, arm, w, wrist, dir, palm, v(sig, 0.5, -0.6), 0, scale);

        // The other main arm is a guard: up and close to the body.
        arm(p, sig > 0 ? 0 : 1, w * smooth(a / W),
                add(v(-sig * 1.6, 6.3, 2.2), mul(u, 0.4)),
                v(-sig * 0.3, 1.0, 0.3), v(sig * 0.7, 0, 0.3), v(-sig * 0.9, 0.3, -0.2), 0.1, 1.2);
    }

    // ---------------------------------------------------------------- THIRD ----

    /**
     * MULTI-FIST: both main arms are raised wide apart above the target during the
     * windup, then drive down and in together, ending close on either side of it.
     */
    private void third(GuanyinRig.Pose p, Move m) {
        double a = m.age;
        // This uses windup rather than extra, which THIRD reserves for the start of recovery.
        double W = Math.max(2, m.windup);
        double[] g = v(m.pos[0], m.pos[1], m.pos[2]);
        double[] u = flat(g);
        double[] l = leftOf(u);
        double psi = heading(u[0], u[2]);
        double scale = 2.3;
        double[] mid = add(g, v(0, 2.5, 0));

        double s = clamp((a - 0.45 * W) / (0.55 * W), 0, 1); // the drive starts at 45% of the windup
        double drive = easeIn(s);

        // The fists start wide apart and close in as the drive lands; afterwards the gap
        // pulses slightly.
        double gap = a < W ? mix(8.5, 1.5, drive) : 1.5 - 0.12 * Math.abs(Math.sin((a - W) * 1.5));
        double h = mix(4.8, 0.0, drive);                      // raised → target height

        double raise = smooth(a / (0.45 * W));
        double recover = smooth((a - m.extra) / 8.0);
        double w = (a < 0.45 * W ? raise : 1.0) * (1 - recover);

        double[] dir = fingers(u, mix(48, 24, drive));       // tilt eases from 48° to 24°
        // The lean is sized for arm 1 at 1.5 to the left of mid, at target height. The other arm
        // is assumed to reach by symmetry.
        double lean = leanToReach(1, wristFor(add(mid, mul(l, 1.5)), dir, scale), 26, 60, psi * 0.8, 1.2);
        double leanNow = a < 0.45 * W ? mix(0, -7, raise) : mix(-7, lean, drive);
        body(p, w, leanNow, psi * 0.8, -leanNow * 0.5);

        for (int side = -1; side <= 1; side += 2) {
            double[] t = add(add(mid, mul(l, side * gap)), v(0, h, 0));
            double[] wrist = wristFor(t, dir, scale);
            arm(p, side < 0 ? 0 : 1, w, wrist, dir, mul(l, -side),
                    v(side * 1.0, 0.4, -0.5), 0, scale);
        }
    }

    // -------------------------------------------------------------- NINETY -----

    /**
     * 90-HAND: all 22 arms strike in staggered cycles at random points ahead of the
     * caster along the move's direction, while the halo spins faster.
     */
    private void ninety(GuanyinRig.Pose p, double time, Move m) {
        double a = m.age;
        // The move ramps in over 5 and fades over 6 starting at extra.
        double env = smooth(a / 5.0) * (1 - smooth((a - m.extra) / 6.0));

        double[] u = flat(m.dir);
        double[] l = leftOf(u);
        // The strike origin is the move's own pos, so the targets begin 3 to 14 ahead of that
        // point along dir.
        double[] user = v(m.pos[0], m.pos[1], m.pos[2]);
        add(user, mul(u, 8.5));
        heading(u[0], u[2]);

        // A sustained forward lean, plus extra halo spin.
        double lean = 27 + 5.0 * Math.sin(a * 0.45);
        body(p, env, lean, 0, -lean * 0.5);
        p.haloSpin += a * 3.0 * env;

        for (int n = 0; n < GuanyinRig.ARMS; n++) {
            int side = GuanyinRig.sideOf(n);
            double period = 4.0;
            // Golden-ratio phase offsets spread the strikes of the 22 hands.
            double cyc = a / period + (n * 0.381966) % 1.0;
            long c = (long) Math.floor(cyc);
            double f = cyc - c;
            // m.seed is mixed in so that two NINETY moves starting at the same time pick different
            // points.
            long seed = c * 7919L + n * 104729L + m.seed;
            double e = f < 0.3 ? smooth(f / 0.3) : smooth((1 - f) / 0.7);
            double along = 3.0 + rnd(seed, 1) * 11.0;            // a wave out over the crowd
            double across = side * (2.5 + rnd(seed, 2) * 2.5);
            double up = 0.6 + rnd(seed, 3) * 3.0;
            double[] t = add(add(add(user, mul(u, along)), mul(l, across)), v(0, up, 0));
            double scale = 1.15 + 0.5 * rnd(seed, 4);
            double alpha = 40 + rnd(seed, 5) * 40;
            double[] dir = fingers(u, alpha);
            arm(p, n, e * env, wristFor(t, dir, scale), dir, palmOf(u, alpha),
                    v(side * 0.9, 0.7, -0.3), 0, scale);
        }
    }

    // ---------------------------------------------------------------- ZERO -----

    /**
     * NO HANDS: one main arm reaches out beside the target with the palm facing back
     * toward the caster, then curls its grip closed and opens again as it fades.
     */
    private void zero(GuanyinRig.Pose p, Move m) {
        double a = m.age;
        // C is the grip duration and is at least 2.
        double C = Math.max(2, m.extra);
        double[] g = v(m.pos[0], m.pos[1], m.pos[2]);
        double[] u = flat(g);
        double[] l = leftOf(u);
        double psi = heading(u[0], u[2]);
        double sig = g[0] >= 0 ? 1 : -1;                      // target side picks the arm

        double reach = easeOut(a / (0.45 * C));              // hand reaches out first
        // The grip closes over the second 45% of the duration.
        double curl = smooth((a - 0.45 * C) / (0.45 * C));
        // The fade starts at C + 6, after the grip has begun to open at C + 4, so the hand opens
        // before it disappears.
        double fade = 1 - smooth((a - (C + 6.0)) / 12.0);
        // The grip opens again near the end.
        double open = smooth((a - (C + 4.0)) / 10.0);
        double w = reach * fade;
        double scale = 2.1;
        double[] target = add(g, v(0, CHEST, 0));
        // Fingers mostly up, tilted toward the caster's side.
        double[] dir = GuanyinRig.norm(add(mul(l, -0.35 * sig), v(0, 0.9, 0)));

        // Palm centre sits past the target and off to the side.
        double[] palmCentre = add(add(target, mul(u, 1.7)), mul(l, -1.0 * sig));
        double[] wrist = wristFor(palmCentre, dir, scale);

        // The head pitch starts at -4.2 (when curl is below 0.3) and deepens to -14 as the grip
        // closes.
        body(p, w, 7, psi * 0.9, -14.0 * Math.max(curl, 0.3));
        arm(p, sig > 0 ? 1 : 0, w, wrist, dir,
                mul(u, -1.0), v(sig, 0.6, -0.4), curl * (1 - open), scale);
    }
}
