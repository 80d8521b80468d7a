package net.fendaza.addon.client;

/**
 * Beheaded Blythe's body pose as a pure function of time and target points.
 */
public final class BlythePose {

    public record V(double x, double y, double z) {
        public static final V ZERO = new V(0, 0, 0);

        public V add(V o) { return new V(x + o.x, y + o.y, z + o.z); }
        public V sub(V o) { return new V(x - o.x, y - o.y, z - o.z); }
        public V mul(double s) { return new V(x * s, y * s, z * s); }
        public double dot(V o) { return x * o.x + y * o.y + z * o.z; }
        public V cross(V o) {
            return new V(
                    y * o.z - z * o.y,
                    z * o.x - x * o.z,
                    x * o.y - y * o.x);
        }
        public double len() { return Math.sqrt(x * x + y * y + z * z); }
        /**
         * Vectors shorter than 1e-9 normalize to ZERO instead of dividing by zero, so callers may
         * receive a zero vector rather than a unit one.
         */
        public V norm() { double l = len(); return l < 1e-9 ? ZERO : mul(1.0 / l); }
        public V lerp(V o, double t) { return add(o.sub(this).mul(t)); }

        /** Rodrigues rotation about unit axis k. */
        public V rot(V k, double a) {
            double c = Math.cos(a), s = Math.sin(a);
            // k must be unit length for this formula to be a pure rotation; a non-unit axis also
            // scales the result.
            return this.mul(c).add(k.cross(this).mul(s)).add(k.mul(k.dot(this) * (1 - c)));
        }
    }

    // --- Rig constants -----------------------------------------------------

    public static final int FINGERS = 10; // [0..4] right (+x), [5..9] left (-x)
    public static final V HIP = new V(0.0, 1.9, -0.3);
    public static final double TORSO_LEN = 2.25;
    public static final double UPPER_ARM = 1.55;
    public static final double FOREARM = 1.65;
    /** Per-finger segment lengths root→mid→tip; index 0 is the thumb. */
    private static final double[][] FINGER_LEN = {
            {0.30, 0.24, 0.20},
            {0.40, 0.28, 0.22},
            {0.46, 0.32, 0.25},
            {0.42, 0.29, 0.22},
            {0.32, 0.22, 0.18},
    };
    /** Fan offsets of the fingers along the across-axis. */
    private static final double[] FINGER_OFF = {-0.17, -0.09, -0.01, 0.07, 0.14};

    public static final class Pose {
        public double torsoPitch;
        public double headPitch, headYaw;
        public V hip, neck, chin;
        public V torsoAxis, torsoNormal;
        public final V[] shoulder = new V[2], elbow = new V[2], wrist = new V[2];
        /** Unit axis along the knuckle line (flipped per hand). */
        public final V[] across = new V[2];
        public final V[] palmFace = new V[2]; // unit palm normal
        public final V[] handDir = new V[2];  // unit hand axis
        public final V[][] finger = new V[FINGERS][4]; // root..tip
    }

    /**
     * Solve the posed rig for time {@code t} and per-finger reach targets
     * (a null or near-zero-extension finger curls at rest). Pure.
     */
    public static Pose compute(double t, V[] contact, float[] ext) {
        Pose p = new Pose();
        double breath = Math.sin(t * 0.07);
        p.torsoPitch = 0.87 + 0.03 * breath;
        p.torsoAxis = new V(0, Math.cos(p.torsoPitch), Math.sin(p.torsoPitch));
        p.torsoNormal = new V(0, -Math.sin(p.torsoPitch), Math.cos(p.torsoPitch));
        p.hip = HIP;
        p.neck = p.hip.add(p.torsoAxis.mul(TORSO_LEN));

        // Head: turn toward the weighted centroid of the reach targets; ambient sway otherwise.
        V look = centroid(contact, ext, 0.2);
        // Yaw is measured in the x–z plane from the neck and held within ±0.7 rad before the 0.8
        // damping, so the head turns at most about 0.56 rad plus sway.
        double yaw = look == null ? 0.0 : clamp(Math.atan2(look.x - p.neck.x, look.z - p.neck.z), -0.7, 0.7);
        p.headYaw = yaw * 0.8 + 0.07 * Math.sin(t * 0.031);
        p.headPitch = 0.45 + 0.04 * Math.sin(t * 0.047 + 1.0) + 0.02 * breath;
        p.chin = p.neck.add(new V(0, -0.65, 0.55));

        // Arms: rest pose pulled toward the hand's reach targets.
        for (int h = 0; h < 2; h++) {
            double sx = h == 0 ? 1.0 : -1.0;
            V sh = p.neck.add(new V(sx * 0.95, -0.20, -0.05));
            p.shoulder[h] = sh;

            // Rest: a seated arm offering the hand, drifting slowly.
            V rest = h == 0
                    ? new V(1.25 + 0.08 * Math.sin(t * 0.045), 1.05 + 0.06 * Math.sin(t * 0.060), 2.55 + 0.08 * Math.cos(t * 0.050))
                    : new V(-1.05, 1.10 + 0.03 * Math.sin(t * 0.060 + 2.0), 1.15);
            // Weighted target centroid as a soft pull, capped in length and scaled per hand.
            V sum = V.ZERO;
            double w = 0;
            for (int k = 0; k < 5; k++) {
                int f = h * 5 + k;
                // Fingers of hand h are indices h*5 .. h*5+4; contact and ext must hold at least
                // FINGERS entries.
                if (contact[f] != null && ext[f] > 0.01f) {
                    sum = sum.add(contact[f].mul(ext[f]));
                    w += ext[f];
                }
            }
            V goal = rest;
            // Below total weight 0.01 the hand stays at its rest pose, which also avoids dividing
            // by a near-zero weight.
            if (w > 0.01) {
                V d = sum.mul(1.0 / w).sub(rest);
                double dl = d.len();
                if (dl > 1.8) d = d.mul(1.8 / dl); // cap the pull
                // The pull reaches full strength only once summed extension hits 3; the right hand
                // (h == 0) follows targets more strongly (0.6) than the left (0.25).
                goal = rest.add(d.mul((h == 0 ? 0.6 : 0.25) * Math.min(1.0, w / 3.0)));
            }
            // Pole: outward, up and back.
            V[] arm = ik(sh, goal, new V(sx * 0.7, 0.45, -0.5));
            p.elbow[h] = arm[0];
            p.wrist[h] = arm[1];

            // Hand frame: hand axis biased from the forearm direction, palm facing mostly
            // down, fingers curl about pd × pf.
            V fd = p.wrist[h].sub(p.elbow[h]).norm();
            V pd = fd.lerp(new V(0, -0.55, 0.83).norm(), 0.35).norm();
            V pf = new V(0, -1.0, 0.0).add(new V(-sx, 0, 0).mul(0.35));           // mostly down
            // Gram–Schmidt step: remove the pd component so the palm normal stays perpendicular to
            // the hand axis and curlAxis is a true unit vector.
            pf = pf.sub(pd.mul(pf.dot(pd))).norm();                               // ⟂ pd
            V curlAxis = pd.cross(pf).norm();
            V across = curlAxis.mul(sx);      // mirrored per hand
            p.across[h] = across;
            p.handDir[h] = pd;
            p.palmFace[h] = pf;
            V palm = p.wrist[h].add(pd.mul(0.22));

            for (int k = 0; k < 5; k++) {
                int f = h * 5 + k;
                V base = k == 0
                        ? palm.add(across.mul(FINGER_OFF[0])).sub(pd.mul(0.10)) // thumb sets back
                        : palm.add(across.mul(FINGER_OFF[k])).add(pd.mul(0.14));
                p.finger[f][0] = base;
                // A finger needs only extension above 0.001 to steer, which is a lower bar than
                // the arm pull (0.01) or the head look (0.2).
                V tdir = contact[f] != null && ext[f] > 0.001f
                        ? contact[f].sub(base).norm() : null;
                double sway = Math.sin(t * 0.05 + f * 0.9);
                double cum = 0;
                V pos = base;
                for (int j = 0; j < 3; j++) {
                    // Bend angles accumulate per joint: with no sway the segment angles are 0.30,
                    // 0.95 and 1.55 rad from the hand axis.
                    cum += (j == 0 ? 0.30 : j == 1 ? 0.65 : 0.60) + 0.04 * sway * (j + 1);
                    V d = pd.rot(curlAxis, cum).add(across.mul(FINGER_OFF[k] * 1.6)).norm();
                    // Extension 1 or more points the segment straight at the target; smaller
                    // values blend between the curl and the target direction.
                    if (tdir != null) d = d.lerp(tdir, Math.min(1.0, ext[f])).norm();
                    pos = pos.add(d.mul(FINGER_LEN[k][j]));
                    p.finger[f][j + 1] = pos;
                }
            }
        }
        return p;
    }

    /** Solve a two-bone IK: returns {elbow, wrist} with segments locked to
     *  UPPER_ARM/FOREARM, reach clamped so the joint never locks straight. */
    static V[] ik(V s, V goal, V pole) {
        V d = goal.sub(s);
        // Reach is clamped to [0.2, 3.18]; 3.18 is UPPER_ARM + FOREARM (3.20) less a margin, so h
        // stays just above zero and the elbow never lines up straight. A goal closer than 0.2
        // still gets a positive distance to divide by.
        double dist = Math.min(Math.max(d.len(), 0.2), 3.18);
        V dn = d.norm();
        // Law of cosines: a is the distance along the shoulder-to-goal line to the elbow's foot.
        // Example: dist 2.0 gives a = (2.4025 - 2.7225 + 4) / 4 = 0.92, h ≈ 1.25.
        double a = (UPPER_ARM * UPPER_ARM - FOREARM * FOREARM + dist * dist) / (2 * dist);
        double h = Math.sqrt(Math.max(0, UPPER_ARM * UPPER_ARM - a * a));
        // Keep only the pole component perpendicular to the reach line so the elbow bends sideways
        // toward it; if the pole is parallel to the reach line, world up is used instead.
        V pp = pole.sub(dn.mul(pole.dot(dn)));
        pp = pp.len() < 1e-6 ? new V(0, 1, 0) : pp.norm();
        // The returned wrist sits at the clamped distance, so it falls short of goals beyond reach
        // rather than stretching the segments.
        return new V[]{ s.add(dn.mul(a)).add(pp.mul(h)), s.add(dn.mul(dist)) };
    }

    private static V centroid(V[] contact, float[] ext, double minExt) {
        V sum = V.ZERO;
        double w = 0;
        for (int f = 0; f < FINGERS; f++) {
            if (contact[f] != null && ext[f] > minExt) {
                sum = sum.add(contact[f].mul(ext[f]));
                w += ext[f];
            }
        }
        // Returns null when no finger passes minExt; the caller then keeps yaw at zero.
        return w > 1e-6 ? sum.mul(1.0 / w) : null;
    }

    private static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    private BlythePose() {}
}
