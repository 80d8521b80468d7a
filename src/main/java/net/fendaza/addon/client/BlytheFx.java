package net.fendaza.addon.client;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;

/**
 * Client-side state for active Blythe effects: one record per owner, whose
 * fingers extend toward target entities and retract when a target changes
 * or leaves the level.
 */
public final class BlytheFx {
    /** Number of fingers, each serving one target at a time. */
    public static final int FINGERS = 10;
    /** Lengths of the appear and vanish animations, in ticks. */
    public static final double BORN_TICKS = 12.0;
    public static final double DIE_TICKS = 10.0;
    /** Extend/retract rates: a finger reaches out fully in GROW_TICKS and
     *  pulls back in RETRACT_TICKS. */
    private static final double GROW_TICKS = 7.0;
    private static final double RETRACT_TICKS = 4.0;

    private BlytheFx() {}

    public static final class Rec {
        public final int owner;
        public double x, y, z;
        public float yawDeg;
        /** Entity ids the fingers aim at. */
        public int[] targets = new int[0];
        public double born;
        public double ended = -1;
        /** Per finger: the eid it currently serves (-1 = curled), and how
         *  far that shot extends 0..1. */
        public final int[] fTarget = new int[FINGERS];
        public final float[] ext = new float[FINGERS];
        private double last = Double.NaN;

        Rec(int owner, double born) {
            this.owner = owner;
            this.born = born;
            Arrays.fill(fTarget, -1);
        }

        /** Advances the finger animation to the given time; each step is
         *  clamped to at most 5 ticks. */
        public void step(double time, ClientLevel level) {
            // The first step after creation advances nothing. Negative time steps count as zero,
            // and long gaps are limited to 5 ticks so a finger does not jump.
            double dt = Double.isNaN(last) ? 0 : Math.min(5.0, Math.max(0, time - last));
            last = time;
            int n = targets.length;
            for (int f = 0; f < FINGERS; f++) {
                // f + f/5 shifts the second group of five fingers by one target. With 2 targets,
                // fingers 0..4 alternate starting on target 0 and fingers 5..9 alternate starting
                // on target 1.
                int want = (ended >= 0 || n == 0) ? -1 : targets[(f + f / 5) % n];
                if (want >= 0 && level.m_6815_(want) == null) want = -1; // target gone: retract
                if (want == fTarget[f]) {
                    if (want >= 0) ext[f] = (float) Math.min(1, ext[f] + dt / GROW_TICKS);
                    continue;
                }
                // A curled finger takes its new target at once, growing from zero. A finger that
                // is already out must fully retract before it switches.
                if (fTarget[f] < 0) {
                    fTarget[f] = want;
                    ext[f] = 0;
                } else {
                    ext[f] -= (float) (dt / RETRACT_TICKS);
                    if (ext[f] <= 0) {
                        ext[f] = 0;
                        fTarget[f] = want;
                    }
                }
            }
        }
    }

    private static final Map<Integer, Rec> ACTIVE = new HashMap<>();

    public static Map<Integer, Rec> all() {
        return ACTIVE;
    }

    public static boolean isEmpty() {
        return ACTIVE.isEmpty();
    }

    /**
     * Starts a new record (with a particle burst) when the owner becomes
     * active or its previous record has ended, updates position and targets
     * while active, and marks the record ended when deactivated.
     */
    public static void set(int owner, boolean active, double x, double y, double z,
                           float yaw, int[] targets) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        double now = level.m_46467_();
        Rec r = ACTIVE.get(owner);
        if (active) {
            // An ended record is replaced instead of revived, so its vanish animation restarts
            // with a new birth time and burst.
            if (r == null || r.ended >= 0) {
                r = new Rec(owner, now);
                ACTIVE.put(owner, r);
                burst(level, x, y, z);
            }
            r.x = x;
            r.y = y;
            r.z = z;
            r.yawDeg = yaw;
            r.targets = targets;
        } else if (r != null && r.ended < 0) {
            r.ended = now;
            r.targets = new int[0];
        }
    }

    private static void burst(ClientLevel level, double x, double y, double z) {
        for (int i = 0; i < 24; i++) {
            double a = level.f_46441_.m_188500_() * Math.PI * 2;
            // Particles spawn in a ring between 0.4 and 1.8 blocks from the centre, drifting
            // slowly upward.
            double rad = 0.4 + level.f_46441_.m_188500_() * 1.4;
            // Every third particle uses the first particle type, the rest the second.
            level.m_7106_(i % 3 == 0 ? ParticleTypes.f_123759_ : ParticleTypes.f_123746_,
                    x + Math.cos(a) * rad, y + 0.1, z + Math.sin(a) * rad,
                    0, 0.03 + level.f_46441_.m_188500_() * 0.05, 0);
        }
    }

    public static void clear() {
        ACTIVE.clear();
    }
}
