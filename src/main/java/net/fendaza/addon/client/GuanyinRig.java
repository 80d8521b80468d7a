package net.fendaza.addon.client;

/**
 * The Guanyin statue as a rig of boxes: a seated trunk on a lotus, a head with a halo behind it,
 * two main arms and ten fan arms per side. {@link #solve} poses the trunk, bends each arm as a
 * two-bone chain from its shoulder to the commanded wrist and lays out the hand. The result is a
 * list of oriented boxes in statue-local space: +Z forward, +X the statue's left, +Y up, in blocks.
 */
public final class GuanyinRig {

    /** Arm 0 is the right main arm and arm 1 the left; then ten fan arms on the right, ten on the left. */
    public static final int ARMS = 22;
    private static final int FAN = 10;
    /** Upper arm and forearm are the same length, so a straight arm reaches 5.3. */
    private static final double BONE = 2.65;
    /** Height of the trunk's pivot above the statue base. */
    private static final double HIP = 2.2;
    /** Cubes per arm: upper arm, forearm, palm, four fingers of two joints, a thumb of two. */
    private static final int ARM_CUBES = 13;
    /** Cubes of the statue without its arms: 9 for the lotus, legs, 3 trunk, 2 head, 18 halo. */
    private static final int BODY_CUBES = 33;

    /** Where an arm should go: the wrist, the finger and palm directions, the elbow's side. */
    public static final class ArmCmd {
        final double[] wrist = new double[3];
        final double[] dir = {0, 1, 0};
        final double[] palm = {0, 0, 1};
        final double[] pole = {0, -1, 0};
        double curl;
        double scale = 1;

        public void set(double[] wrist, double[] dir, double[] palm, double[] pole, double curl, double scale) {
            blend(wrist, dir, palm, pole, curl, scale, 1);
        }

        /** Moves every value the fraction w of the way toward the given one; the arrays are copied. */
        public void blend(double[] wrist, double[] dir, double[] palm, double[] pole, double curl,
                          double scale, double w) {
            for (int k = 0; k < 3; k++) {
                // w = 0 keeps a value and w = 1 takes the given one. dir, palm and pole are not
                // renormalised here; arm and hand normalise them on use.
                this.wrist[k] += (wrist[k] - this.wrist[k]) * w;
                this.dir[k] += (dir[k] - this.dir[k]) * w;
                this.palm[k] += (palm[k] - this.palm[k]) * w;
                this.pole[k] += (pole[k] - this.pole[k]) * w;
            }
            this.curl += (curl - this.curl) * w;
            this.scale += (scale - this.scale) * w;
        }
    }

    /** Body angles in degrees, shift and drop in blocks, and one command per arm. */
    public static final class Pose {
        public final ArmCmd[] arms = new ArmCmd[ARMS];
        public double lean, twist, shift, drop, headPitch, headYaw, haloSpin;

        public Pose() {
            for (int i = 0; i < ARMS; i++) arms[i] = new ArmCmd();
        }
    }

    /** One oriented box: centre, unit axes and half sizes, with its alpha (0..255) and brightness. */
    public static final class Cube {
        final double[] c = new double[3], x = new double[3], y = new double[3], z = new double[3];
        double hx, hy, hz;
        public int alpha;
        public double bright;
    }

    public final Cube[] cubes;
    private int count;
    /** 0 for the whole statue; otherwise the side of the lone hand, posed by arms[0]. */
    private final int handSide;

    public GuanyinRig() {
        this(0);
    }

    private GuanyinRig(int handSide) {
        this.handSide = handSide;
        // A lone hand has no upper arm or forearm, so it needs two cubes fewer than an arm.
        cubes = new Cube[handSide == 0 ? BODY_CUBES + ARMS * ARM_CUBES : ARM_CUBES - 2];
        for (int i = 0; i < cubes.length; i++) cubes[i] = new Cube();
    }

    /** A rig of a single hand on the given side, with its wrist where arms[0] puts it. */
    public static GuanyinRig handOnly(int side) {
        return new GuanyinRig(side);
    }

    public int cubeCount() {
        return count;
    }

    public static int fanArm(int side, int i) {
        // i runs 0 to 9, so the right side maps to arms 2 to 11 and the left to arms 12 to 21.
        return (side < 0 ? 2 : 2 + FAN) + i;
    }

    public static int sideOf(int arm) {
        // -1 is the statue's right, toward -X. That side holds arm 0 and fan arms 2 to 11.
        return arm < 2 ? (arm == 0 ? -1 : 1) : (arm < 2 + FAN ? -1 : 1);
    }

    /** Shoulder of an arm in the trunk's own frame. */
    private static double[] shoulderLocal(int arm) {
        int side = sideOf(arm);
        if (arm < 2) return v(side * 1.5, 3.3, 0);
        // Fan shoulders sit on an arc at the upper back, each facing out along its idle
        // direction, 38° to 172° from straight down.
        double theta = Math.toRadians(38 + 134 * (arm - fanArm(side, 0)) / 9.0);
        return v(side * (0.8 + 0.7 * Math.sin(theta)), 3.3 - 0.7 * Math.cos(theta), -0.7);
    }

    public double[] restShoulder(int arm) {
        return shoulderFor(arm, 0, 0, 0, 0);
    }

    public double[] shoulderFor(int arm, double lean, double twist, double shift, double drop) {
        return at(trunk(lean, twist, shift, drop), shoulderLocal(arm));
    }

    /** The trunk frame {origin, X, Y, Z}: turned by twist, moved by shift and drop, tipped forward by lean. */
    private static double[][] trunk(double lean, double twist, double shift, double drop) {
        double[][] f = {v(0, HIP, 0), v(1, 0, 0), v(0, 1, 0), v(0, 0, 1)};
        turnY(f, twist);
        // Shift moves along the twisted forward axis and drop moves straight down. Lean comes last
        // and tips only the axes, about the moved pivot and the twisted X axis.
        f[0] = add(f[0], add(mul(f[3], shift), v(0, -drop, 0)));
        turnX(f, lean);
        return f;
    }

    public void solve(Pose p) {
        // Cubes are reused across solves, and only the first cubeCount() of them hold this pose.
        count = 0;
        if (handSide != 0) {
            // A lone hand has no bones, so the commanded wrist is used as it is, with no reach
            // limit.
            hand(p.arms[0].wrist, p.arms[0], handSide);
            return;
        }
        double[][] base = {v(0, 0, 0), v(1, 0, 0), v(0, 1, 0), v(0, 0, 1)};
        for (int k = 0; k < 8; k++) {
            // clone copies only the outer array, so petal shares base's axis arrays. This works
            // because turnY replaces f[1] and f[3] instead of writing into them, so base stays
            // upright for every petal.
            double[][] petal = base.clone();
            turnY(petal, k * 45);
            box(petal, 0, 0.5, 2.0, 1.5, 1.0, 0.7, 140, 0.85);
        }
        box(base, 0, 0.9, 0, 3.2, 0.6, 3.2, 140, 0.85);
        box(base, 0, 1.6, 0.5, 3.6, 0.9, 2.4, 170, 1.0);

        double[][] t = trunk(p.lean, p.twist, p.shift, p.drop);
        box(t, 0, 1.0, 0, 2.3, 2.0, 1.5, 170, 1.0);
        box(t, 0, 2.7, 0.05, 3.0, 1.6, 1.7, 170, 1.0);
        box(t, 0, 3.75, 0, 0.7, 0.6, 0.7, 170, 1.0);
        double[][] h = {at(t, v(0, 4.1, 0)), t[1], t[2], t[3]};
        turnY(h, p.headYaw);
        turnX(h, p.headPitch);
        box(h, 0, 1.0, 0, 1.6, 1.6, 1.6, 170, 1.05);
        box(h, 0, 2.05, -0.05, 0.8, 0.6, 0.8, 170, 1.05);
        // The halo is a ring of 18 bars behind the head, turning with haloSpin.
        for (int k = 0; k < 18; k++) {
            // Each bar gets a fresh frame, so it turns k * 20 degrees from the trunk axes and the
            // turns do not add up. 18 bars of 20 degrees close the ring.
            double[][] r = {at(t, v(0, 5.1, -1.0)), t[1], t[2], t[3]};
            turnZ(r, p.haloSpin + k * 20);
            box(r, 1.9, 0, 0, 0.22, 0.7, 0.12, 210, 1.3);
        }
        for (int n = 0; n < ARMS; n++) {
            arm(p.arms[n], at(t, shoulderLocal(n)), n < 2 ? 0.6 : 0.42, sideOf(n));
        }
    }

    /** Two equal bones from the shoulder to the wrist, the elbow pushed out toward the pole. */
    private void arm(ArmCmd a, double[] s, double thick, int side) {
        double[] to = sub(a.wrist, s);
        double[] n = norm(to);
        // A wrist out of reach is pulled in along the same line, so the arm ends straight.
        double d = Math.max(0.3, Math.min(len(to), 2 * BONE - 0.001));
        // Only the part of the pole across the arm line counts. A pole along that line leaves p
        // zero, and the elbow stays on the line.
        double[] p = norm(sub(a.pole, mul(n, dot(a.pole, n))));
        // The elbow sits halfway along the line, raised toward the pole by the height that makes
        // both bones BONE long. For d = 4 that height is sqrt(7.0225 - 4), about 1.74.
        double[] e = add(add(s, mul(n, d / 2)), mul(p, Math.sqrt(BONE * BONE - d * d / 4)));
        // The wrist comes from the clamped distance, so an out-of-reach hand sits at the arm's end
        // rather than at the commanded point.
        double[] w = add(s, mul(n, d));
        seg(s, e, p, thick, 150, 1.0);
        seg(e, w, p, thick * 0.85, 150, 1.0);
        hand(w, a, side);
    }

    /** Palm, four fingers and a thumb at the wrist, sized by the command's scale. */
    private void hand(double[] w, ArmCmd a, int side) {
        double s = a.scale;
        double[] f = norm(a.dir);
        // The palm normal is made square to the fingers, so b, f and n form a right-angled frame.
        double[] n = norm(sub(a.palm, mul(f, dot(a.palm, f))));
        double[] b = cross(f, n);
        emit(add(w, mul(f, 0.4 * s)), b, f, n, 0.75 * s, 0.8 * s, 0.22 * s, 190, 1.1);
        // Curl bends each finger joint toward the palm side, a quarter turn each when fully closed.
        double c = a.curl * Math.PI / 2;
        double[] d1 = add(mul(f, Math.cos(c)), mul(n, Math.sin(c)));
        // The second joint bends by twice the angle. At curl 1 the first bone points along the
        // palm normal and the tip points back along -f.
        double[] d2 = add(mul(f, Math.cos(2 * c)), mul(n, Math.sin(2 * c)));
        for (int k = 0; k < 4; k++) {
            double l = (k == 1 || k == 2 ? 0.42 : 0.36) * s;
            // Finger bases spread across the hand at about -0.28, -0.09, 0.09 and 0.28 times
            // scale. The two middle fingers are the longer ones.
            double[] k0 = add(add(w, mul(f, 0.8 * s)), mul(b, (k * 0.187 - 0.28) * s));
            double[] k1 = add(k0, mul(d1, l));
            seg(k0, k1, b, 0.17 * s, 190, 1.1);
            seg(k1, add(k1, mul(d2, l * 0.85)), b, 0.15 * s, 190, 1.1);
        }
        // The thumb is on the body side of the hand: +b for the right hand, -b for the left.
        double[] tb = mul(b, -side);
        double[] t0 = add(add(w, mul(f, 0.25 * s)), mul(tb, 0.36 * s));
        double[] t1 = add(t0, mul(norm(add(add(f, tb), mul(n, a.curl))), 0.32 * s));
        seg(t0, t1, n, 0.17 * s, 190, 1.1);
        seg(t1, add(t1, mul(norm(add(f, mul(n, a.curl * 1.5))), 0.26 * s)), n, 0.15 * s, 190, 1.1);
    }

    /** Fills out with the 8 corners, corner k at +x if bit 4, +y if bit 2, +z if bit 1 is set. */
    public void corners(int i, float[] out) {
        Cube q = cubes[i];
        for (int k = 0; k < 8; k++) {
            double sx = (k & 4) != 0 ? q.hx : -q.hx;
            double sy = (k & 2) != 0 ? q.hy : -q.hy;
            double sz = (k & 1) != 0 ? q.hz : -q.hz;
            // out must hold at least 24 floats, three per corner.
            for (int j = 0; j < 3; j++) out[k * 3 + j] = (float) (q.c[j] + q.x[j] * sx + q.y[j] * sy + q.z[j] * sz);
        }
    }

    /** One shade per face, in the order +y, -y, +x, -x, +z, -z: lit from above and the front. */
    public void shades(int i, float[] out) {
        Cube q = cubes[i];
        double[][] axes = {q.y, q.x, q.z};
        for (int a = 0; a < 3; a++) {
            // Each face gets 0.75 plus how far its normal leans up, forward and toward +X. For a
            // box upright in the world, the top is 1.0, the bottom 0.5 and the front 0.83.
            double lit = 0.25 * axes[a][1] + 0.08 * axes[a][2] + 0.02 * axes[a][0];
            out[a * 2] = (float) (0.75 + lit);
            out[a * 2 + 1] = (float) (0.75 - lit);
        }
    }

    // ---- building boxes -------------------------------------------------------

    private void box(double[][] f, double cx, double cy, double cz, double sx, double sy, double sz,
                     int alpha, double bright) {
        emit(at(f, v(cx, cy, cz)), f[1], f[2], f[3], sx, sy, sz, alpha, bright);
    }

    /** A bar from a to b, its cross-section square to side. */
    private void seg(double[] a, double[] b, double[] side, double thick, int alpha, double bright) {
        double[] y = norm(sub(b, a));
        double[] x = norm(sub(side, mul(y, dot(side, y))));
        emit(mul(add(a, b), 0.5), x, y, cross(x, y), thick, len(sub(b, a)), thick, alpha, bright);
    }

    private void emit(double[] c, double[] x, double[] y, double[] z, double sx, double sy, double sz,
                      int alpha, double bright) {
        // The array is sized for exactly the boxes solve emits: 33 + 22 * 13 = 319, or 11 for a
        // lone hand. One box more throws ArrayIndexOutOfBoundsException, so BODY_CUBES and
        // ARM_CUBES must follow any added box.
        Cube q = cubes[count++];
        System.arraycopy(c, 0, q.c, 0, 3);
        System.arraycopy(x, 0, q.x, 0, 3);
        System.arraycopy(y, 0, q.y, 0, 3);
        System.arraycopy(z, 0, q.z, 0, 3);
        q.hx = sx / 2;
        q.hy = sy / 2;
        q.hz = sz / 2;
        q.alpha = alpha;
        q.bright = bright;
    }

    // ---- frames {origin, X, Y, Z}; each turn replaces the axes, never writes into them ----

    private static double[] at(double[][] f, double[] p) {
        return add(f[0], add(add(mul(f[1], p[0]), mul(f[2], p[1])), mul(f[3], p[2])));
    }

    /** Turns about the frame's Y axis; +Z goes toward +X. */
    private static void turnY(double[][] f, double deg) {
        double c = Math.cos(Math.toRadians(deg)), s = Math.sin(Math.toRadians(deg));
        double[] x = f[1];
        f[1] = sub(mul(x, c), mul(f[3], s));
        f[3] = add(mul(x, s), mul(f[3], c));
    }

    /** Turns about the frame's X axis; +Y tips toward +Z. */
    private static void turnX(double[][] f, double deg) {
        double c = Math.cos(Math.toRadians(deg)), s = Math.sin(Math.toRadians(deg));
        double[] y = f[2];
        f[2] = add(mul(y, c), mul(f[3], s));
        f[3] = sub(mul(f[3], c), mul(y, s));
    }

    /** Turns about the frame's Z axis; +X goes toward +Y. */
    private static void turnZ(double[][] f, double deg) {
        double c = Math.cos(Math.toRadians(deg)), s = Math.sin(Math.toRadians(deg));
        double[] x = f[1];
        f[1] = add(mul(x, c), mul(f[2], s));
        f[2] = sub(mul(f[2], c), mul(x, s));
    }

    // ---- vectors ----------------------------------------------------------------

    static double[] v(double x, double y, double z) {
        return new double[] {x, y, z};
    }

    static double[] add(double[] a, double[] b) {
        return v(a[0] + b[0], a[1] + b[1], a[2] + b[2]);
    }

    static double[] sub(double[] a, double[] b) {
        return v(a[0] - b[0], a[1] - b[1], a[2] - b[2]);
    }

    static double[] mul(double[] a, double k) {
        return v(a[0] * k, a[1] * k, a[2] * k);
    }

    static double len(double[] a) {
        return Math.sqrt(dot(a, a));
    }

    /** Unit vector along a; a zero vector is returned as it is. */
    static double[] norm(double[] a) {
        double l = len(a);
        return l < 1e-9 ? a : mul(a, 1 / l);
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    private static double[] cross(double[] a, double[] b) {
        return v(a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]);
    }
}
