package net.fendaza.addon.client;

/**
 * Pure, deterministic math for the Nen chain.
 *
 * <p>This is a <b>damped spring chain</b>: links are added at the hand as the reel grows, the head
 * is pinned to the hand (with a rigid stiff section at the source), and the rest is pulled toward a
 * target shape while gravity and air drag act on it. Link spacing is a distance constraint so the
 * chain is never stretched or gappy.
 *
 * <p>The two modes differ only in <em>where the target shape comes from</em>:
 * <ul>
 *   <li><b>Swept arc</b> (no {@link Path}) — the target is synthesized from a sweep angle in the
 *       plane of the forward and side vectors (plus a bend and a guide pull), each link taking a
 *       fixed {@code segLen} chord along its direction.
 *   <li><b>Path</b> (a {@link Path}) — the target points are read from {@link Path#point}, and the
 *       path also supplies the reel length, guide strength and extra grip.
 * </ul>
 *
 * <p>The simulation runs on a <b>fixed 0.25 sim timestep</b>, with Verlet integration and
 * {@link #ITER} constraint relaxation iterations per step.
 */
public final class ChainRope {
    /** Time after the swing over which the chain reels in. */
    public static final int RETRACT_TICKS = 8;
    /** Hold after the swing before reeling in. */
    public static final double HOLD = 0.0;
    /** Half of the chain's angular sweep from straight forward (70°). */
    public static final double HALF_ARC = Math.toRadians(70.0);
    /** Fraction along the chain after which the sweep widens. */
    public static final double TIP_START = 0.7;
    /** Extra angular spread at the very tip. */
    public static final double TIP_EXTRA = 0.5;
    /** Time lead of the chain's base over its tip in the sweep. */
    public static final double LEAD = 0.9;

    /**
     * The sim clock steps in fixed quarter-age steps, so the result depends only on age and
     * inputs, not on how often advance is called.
     */
    private static final double DT = 0.25;
    private static final double DEFAULT_SEG = 0.25;
    private static final int MAX_NODES = 64;
    private static final int ITER = 30;
    private static final double GRAVITY = 0.05;
    private static final double AIR_LINK = 0.90;
    private static final double AIR_BALL = 0.965;
    private static final double BALL_INV_MASS = 0.22;
    private static final double GUIDE_K_XZ = 1.0;
    private static final double GUIDE_K_Y = 0.45;
    private static final double GUIDE_DAMP = 1.5;
    private static final double CURL_ANGLE = 0.2;

    private final double range, segLen;
    private final int stiffNodes, nodeCap;

    private Path path;

    private final double[] x, y, z, ox, oy, oz;
    private int active = 1;
    private double simAge = 0;
    private boolean started = false;
    private double rx, ry, rz;
    private double[] lastFwd;

    /** Optional target path for the chain. */
    public interface Path {
        /** Target tip length (blocks) at this age. */
        double reel(double age);
        /** Guide strength at this age. */
        double guide(double age);
        /** Extra guide stiffness at this depth along the chain. */
        double grip(double age, double depth);
        /** World point {@code depth} blocks into the chain. */
        void point(double age, double depth, double[] out);
    }

    public ChainRope(double range) { this(range, DEFAULT_SEG, 1.0); }

    /**
     * @param segLen   spring segment length (blocks)
     * @param stiffLen straight stiff head length (blocks) — 0 disables the head
     */
    public ChainRope(double range, double segLen, double stiffLen) {
        this.range = range;
        this.segLen = segLen;
        // Number of head nodes that are pinned to their targets, e.g. stiffLen 1.0 / segLen 0.25
        // gives 4 nodes.
        this.stiffNodes = (int) Math.round(stiffLen / segLen);
        // One node per segment over the full range, plus the anchor and a short last segment,
        // capped at MAX_NODES; range 8 at segLen 0.25 gives 34.
        this.nodeCap = (int) Math.min(MAX_NODES, Math.ceil(range / segLen) + 2);
        this.x = new double[nodeCap]; this.y = new double[nodeCap]; this.z = new double[nodeCap];
        this.ox = new double[nodeCap]; this.oy = new double[nodeCap]; this.oz = new double[nodeCap];
    }

    public int count() { return active; }
    public double x(int i) { return x[i]; }
    public double y(int i) { return y[i]; }
    public double z(int i) { return z[i]; }

    /**
     * Sweep angle at fraction {@code u} along the chain: an eased arc from one side to the other,
     * wider toward the tip, folding back while the chain retracts.
     */
    public static double angle(double age, double swing, double u) {
        // Nodes near the base run LEAD ahead in time, so the base leads the sweep and the tip
        // trails behind it.
        double t = age + LEAD * (1 - u);
        double x0 = clamp01(t / swing);
        double ease = 0.5 - 0.5 * Math.cos(Math.PI * x0);
        double wide = 1 + TIP_EXTRA * smooth(clamp01((u - TIP_START) / (1.0 - TIP_START)));
        // The sweep eases from -HALF_ARC to +HALF_ARC over swing, and the last 30% of the chain is
        // widened by up to 1 + TIP_EXTRA.
        double ang = (-HALF_ARC + 2.0 * HALF_ARC * ease) * wide;
        double r = clamp01((age - swing - HOLD) / RETRACT_TICKS);
        // During retraction the arc folds back by up to 70% of HALF_ARC, smoothstepped over
        // RETRACT_TICKS.
        ang -= HALF_ARC * 0.7 * (r * r * (3 - 2 * r));
        return ang;
    }

    /** Anchor→ball reel length as a fraction of the full {@code range}. */
    public static double length(double age, double swing) {
        if (age <= swing) {
            // Deployment starts at 0.15 and eases out quadratically, so the full range is reached
            // at age 2.125 whatever the swing.
            double x0 = Math.min(1.0, 0.15 + age / 2.5);
            return 1.0 - (1.0 - x0) * (1.0 - x0);
        }
        double r = clamp01((age - swing - HOLD) / RETRACT_TICKS);
        // After the hold the reel drops from 1 to 0 over RETRACT_TICKS; at r = 0.5 it is about
        // 0.58.
        return 1.0 - Math.pow(r, 1.25);
    }

    private static final double FRICTION = 0.6;

    /**
     * Swept-arc advance: steps the fixed 0.25 sim clock to {@code age}, interpolating the head from
     * the previously supplied holder position to {@code (hx,hy,hz)} across substeps.
     */
    public void advance(double age, double hx, double hy, double hz, double[] fwd, double[] side, double swing) {
        // Clears any path, so step builds the swept-arc target.
        this.path = null;
        // On the first call the anchor and previous positions start at the hand, so node 0 begins
        // at rest.
        if (!started) {
            started = true;
            rx = hx; ry = hy; rz = hz;
            ox[0] = hx; x[0] = hx; oy[0] = hy; y[0] = hy; oz[0] = hz; z[0] = hz;
            simAge = 0;
        }
        // Turned before stepping, so the existing links follow the holder's change of facing
        // rather than lagging behind.
        turn(fwd);
        // The small epsilon keeps an age that falls exactly on a step boundary from losing a step
        // to float rounding.
        int steps = (int) Math.floor((age - simAge) / DT + 1.0e-9);
        if (steps <= 0) return;
        // Cap the catch-up so a long gap doesn't simulate unbounded steps.
        if (steps > 160) { simAge = age - 40.0; steps = 160; }

        // The head moves linearly from the last hand position to the new one across the substeps,
        // so fast motion does not snap the chain.
        double fx0 = rx, fy0 = ry, fz0 = rz;
        for (int s = 1; s <= steps; s++) {
            double f = (double) s / steps;
            simAge += DT;
            step(simAge, fx0 + (hx - fx0) * f, fy0 + (hy - fy0) * f, fz0 + (hz - fz0) * f, fwd, side, swing);
        }
        rx = hx; ry = hy; rz = hz;
    }

    /**
     * Path advance: steps the fixed 0.25 sim clock to {@code age}, interpolating the head from the
     * previously supplied holder position to {@code (hx,hy,hz)} — so the chain translates with the
     * anchor as the holder moves between updates.
     */
    public void advance(double age, double hx, double hy, double hz, Path path) {
        this.path = path;
        // Forgets the facing, so a later swept-arc call starts without a rotation jump.
        this.lastFwd = null;
        if (!started) {
            started = true;
            rx = hx; ry = hy; rz = hz;
            ox[0] = hx; x[0] = hx; oy[0] = hy; y[0] = hy; oz[0] = hz; z[0] = hz;
            simAge = 0;
        }
        int steps = (int) Math.floor((age - simAge) / DT + 1.0e-9);
        if (steps <= 0) return;
        // As in the swept-arc mode: a long gap runs only the last 40 age (160 steps).
        if (steps > 160) { simAge = age - 40.0; steps = 160; }

        double fx0 = rx, fy0 = ry, fz0 = rz;
        for (int s = 1; s <= steps; s++) {
            double f = (double) s / steps;
            simAge += DT;
            step(simAge, fx0 + (hx - fx0) * f, fy0 + (hy - fy0) * f, fz0 + (hz - fz0) * f, null, null, 0);
        }
        rx = hx; ry = hy; rz = hz;
    }

    /** Longest reel length the node cap allows. */
    public double maxReel() { return (nodeCap - 2) * segLen; }

    // -----------------------------------------------------------------------------------------
    //  Shared spring sim (Verlet + constraint iterations).
    // -----------------------------------------------------------------------------------------

    private static final double[] VX = new double[MAX_NODES], VY = new double[MAX_NODES], VZ = new double[MAX_NODES];

    /** Rotates the chain about the anchor by the change in forward direction since the last call. */
    private void turn(double[] f) {
        double[] a = lastFwd;
        lastFwd = new double[] { f[0], f[1], f[2] };
        if (a == null) return;
        // The cross product of the old and new forward vectors gives the rotation axis; its length
        // is the sine of the angle, given unit vectors.
        double kx = a[1] * f[2] - a[2] * f[1], ky = a[2] * f[0] - a[0] * f[2], kz = a[0] * f[1] - a[1] * f[0];
        double sn = Math.sqrt(kx * kx + ky * ky + kz * kz);
        // No measurable turn; this also skips an exact reversal, where the axis cannot be found.
        if (sn < 1.0e-9) return;
        double cs = a[0] * f[0] + a[1] * f[1] + a[2] * f[2];
        kx /= sn; ky /= sn; kz /= sn;
        // Both current and previous positions are rotated, so the Verlet velocity turns with the
        // chain instead of getting a jolt.
        for (int i = 1; i < active; i++) { rot(x, y, z, i, kx, ky, kz, sn, cs); rot(ox, oy, oz, i, kx, ky, kz, sn, cs); }
    }

    private void rot(double[] px, double[] py, double[] pz, int i, double kx, double ky, double kz, double sn, double cs) {
        double vx = px[i] - rx, vy = py[i] - ry, vz = pz[i] - rz;
        double d = kx * vx + ky * vy + kz * vz;
        double cx = ky * vz - kz * vy, cy = kz * vx - kx * vz, cz = kx * vy - ky * vx;
        // Rodrigues rotation of the offset from the anchor rx,ry,rz.
        px[i] = rx + vx * cs + cx * sn + kx * d * (1 - cs);
        py[i] = ry + vy * cs + cy * sn + ky * d * (1 - cs);
        pz[i] = rz + vz * cs + cz * sn + kz * d * (1 - cs);
    }

    private static final double[] TX = new double[MAX_NODES], TY = new double[MAX_NODES], TZ = new double[MAX_NODES];
    private static final double[] PT = new double[3];

    private void step(double age, double hx, double hy, double hz, double[] fwd, double[] side, double swing) {
        double reel = path != null ? Math.min(path.reel(age), maxReel()) : range * length(age, swing);
        // Nodes wanted: anchor plus ceil(reel/segLen); e.g. reel 1.1 at 0.25 gives 6, always at
        // least 1.
        int want = (int) Math.max(1, Math.min(nodeCap, Math.ceil(reel / segLen) + 1));
        // The last segment takes the remainder: 1.1 - 4×0.25 = 0.1.
        double lastSeg = reel - (want - 2) * segLen;
        if (want == 1) lastSeg = 0;

        double curl = path != null ? 0
                : smooth(clamp01((age - swing) / 1.5)) * (1 - 0.5 * smooth(clamp01((age - swing - HOLD) / RETRACT_TICKS)));
        double guide;
        if (path != null) {
            guide = path.guide(age);
        } else {
            // Full guide while swinging, then it weakens to about 0.25 and fades to zero over 2
            // age once the hold ends.
            guide = age <= swing ? 1.0 : 0.55 * (1 - 0.55 * smooth(clamp01((age - swing) / 2.0)));
            guide *= 1 - smooth(clamp01((age - swing - HOLD) / 2.0));
        }
        double bendCum = 0.0;
        double gx = hx, gy = hy, gz = hz;
        double reelSafe = Math.max(reel, segLen);

        // 1) desired target positions
        if (path != null) {
            for (int i = 1; i < nodeCap; i++) {
                // Nodes past want still get targets so that nodes added later have a place to
                // start.
                double s = i < want ? Math.min(i * segLen, reel) : i * segLen;
                path.point(age, s, PT);
                TX[i] = PT[0]; TY[i] = PT[1]; TZ[i] = PT[2];
            }
        } else {
            for (int i = 1; i < nodeCap; i++) {
                double seg = i < want - 1 ? segLen : Math.max(0, lastSeg); if (i >= want) seg = segLen;
                double u = clamp01(((i - 0.5) * segLen) / reelSafe);
                // The bend adds up along the chain, curling toward the tip more strongly the
                // further out it is.
                bendCum -= CURL_ANGLE * curl * (0.2 + 0.8 * u);
                double a = angle(age, swing, u) + bendCum;
                double c = Math.cos(a), sn = Math.sin(a);
                gx += (fwd[0] * c + side[0] * sn) * seg;
                gy += (fwd[1] * c + side[1] * sn) * seg;
                gz += (fwd[2] * c + side[2] * sn) * seg;
                TX[i] = gx; TY[i] = gy; TZ[i] = gz;
            }
        }

        // 2) add new links at the end, offset like their targets
        while (active < want) {
            int i = active++;
            // New nodes keep their target's offset from the previous node, so growth does not drag
            // the chain.
            double px = i == 1 ? hx : TX[i - 1], py = i == 1 ? hy : TY[i - 1], pz = i == 1 ? hz : TZ[i - 1];
            x[i] = ox[i] = x[i - 1] + (TX[i] - px); y[i] = oy[i] = y[i - 1] + (TY[i] - py); z[i] = oz[i] = z[i - 1] + (TZ[i] - pz);
        }
        // Reeling in drops nodes from the end; their positions are kept but not used.
        if (active > want) active = want;

        // 3) integrate: holder anchor → ball tip
        double dt2 = DT * DT;
        double airLink = Math.pow(AIR_LINK, DT), airBall = Math.pow(AIR_BALL, DT);

        // The head stays pinned at the hand.
        x[0] = hx; y[0] = hy; z[0] = hz;
        // Damp each link's velocity toward the mean of its neighbours.
        for (int i = 1; i + 1 < active; i++) {
            double ax = (x[i - 1] - ox[i - 1] + x[i + 1] - ox[i + 1]) * 0.5;
            double ay = (y[i - 1] - oy[i - 1] + y[i + 1] - oy[i + 1]) * 0.5;
            double az = (z[i - 1] - oz[i - 1] + z[i + 1] - oz[i + 1]) * 0.5;
            VX[i] = ax - (x[i] - ox[i]); VY[i] = ay - (y[i] - oy[i]); VZ[i] = az - (z[i] - oz[i]);
        }
        for (int i = 1; i + 1 < active; i++) { ox[i] -= VX[i] * FRICTION; oy[i] -= VY[i] * FRICTION; oz[i] -= VZ[i] * FRICTION; }

        for (int i = stiffNodes + 1; i < active; i++) {
            boolean tip = (i == active - 1);
            double vx = x[i] - ox[i], vy = y[i] - oy[i], vz = z[i] - oz[i];
            double air = tip ? airBall : airLink;
            vx *= air; vy *= air; vz *= air;

            double ax = 0, ay = -GRAVITY, az = 0;
            double u = clamp01(i * segLen / Math.max(reel, segLen));
            if (guide > 0) {
                // Nodes just past the stiff head are guided up to three times as hard, fading over
                // six nodes.
                double k = guide * (1 + 2.0 * Math.max(0, 1.0 - (i - stiffNodes) / 6.0));
                double kyy = GUIDE_K_Y, ty;
                if (path != null) {
                    k += path.grip(age, Math.min(i * segLen, reel)); ty = TY[i]; kyy = 1.0;
                } else {
                    if (age <= swing + 0.5) k *= 1 + 3.0 * smooth(clamp01((u - 0.5) / 0.5));
                    ty = TY[i] - 0.03 * reel * Math.sin(Math.PI * u) + curl * 0.35 * u * (0.5 + 0.5 * Math.sin(i * 0.45));
                }
                // The spring toward the target is damped by velocity; vertical damping is half as
                // strong.
                ax += GUIDE_K_XZ * k * (TX[i] - x[i]) - GUIDE_DAMP * k * vx / DT;
                az += GUIDE_K_XZ * k * (TZ[i] - z[i]) - GUIDE_DAMP * k * vz / DT;
                ay += kyy * k * (ty - y[i]) - 0.5 * GUIDE_DAMP * k * vy / DT;
            }

            double nx = x[i] + vx + ax * dt2, ny = y[i] + vy + ay * dt2, nz = z[i] + vz + az * dt2;
            ox[i] = x[i]; oy[i] = y[i]; oz[i] = z[i]; x[i] = nx; y[i] = ny; z[i] = nz;
        }

        // Stiff head section sits exactly on its targets.
        for (int i = 1; i <= stiffNodes && i < active; i++) {
            x[i] = ox[i] = TX[i]; y[i] = oy[i] = TY[i]; z[i] = oz[i] = TZ[i];
        }

        // 4) distance constraints
        for (int it = 0; it < ITER; it++) {
            // The anchor is re-pinned each iteration, because the constraints may not move it.
            x[0] = hx; y[0] = hy; z[0] = hz;
            for (int i = 0; i + 1 < active; i++) {
                int j = i + 1;
                double rest = (j == active - 1 && want > 1) ? Math.max(0.02, lastSeg) : segLen;
                double ex = x[j] - x[i], ey = y[j] - y[i], ez = z[j] - z[i];
                double d = Math.sqrt(ex * ex + ey * ey + ez * ez);
                // Coincident nodes are given a downward direction to avoid dividing by zero.
                if (d < 1.0e-9) { ex = 0; ey = -1; ez = 0; d = 1; }
                // Stiff nodes do not move; the lighter-moving ball tip gives way less than a link
                // does.
                double wi = i <= stiffNodes ? 0 : 1, wj = j <= stiffNodes ? 0 : (j == active - 1 ? BALL_INV_MASS : 1), ws = wi + wj;
                if (ws == 0) continue;
                double diff = (d - rest) / (d * ws);
                x[i] += ex * diff * wi; y[i] += ey * diff * wi; z[i] += ez * diff * wi;
                x[j] -= ex * diff * wj; y[j] -= ey * diff * wj; z[j] -= ez * diff * wj;
            }
        }
    }

    private static double clamp01(double v) { return v < 0 ? 0 : Math.min(v, 1); }
    private static double smooth(double r) { return r * r * (3 - 2 * r); }
}
