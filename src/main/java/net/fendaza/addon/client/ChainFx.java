package net.fendaza.addon.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Client cache of active chain effects. Dead simple — a flat list, no
 * interpolation needed.
 */
public final class ChainFx {
    /**
     * The ordinal of this enum is the byte read by add(), so the order of the constants must not
     * change.
     */
    public enum Kind { SWEEP, HOLY, JAIL, JAIL_END, HOLY_END }

    public static final class Fx {
        public final Kind kind;
        public final int caster;
        public final int target;
        /**
         * HOLY_END shortens a HOLY by rewriting its duration in place, so this field is left
         * mutable.
         */
        public int duration;       // mutable so HOLY_END can cap its hold
        public final long start;   // level game-time at creation
        public final float dx, dy, dz; // sweep direction
        public final float side;   // SWEEP: sign picks the swing side
        public final float range;  // SWEEP: throw length
        public ChainRope rope; // shared swept-rope model for SWEEP

        Fx(Kind k, int caster, int target, int duration, long start, float dx, float dy, float dz, float side, float range) {
            this.kind = k; this.caster = caster; this.target = target;
            this.duration = duration; this.start = start;
            this.dx = dx; this.dy = dy; this.dz = dz; this.side = side; this.range = range;
        }
    }

    public static final List<Fx> ACTIVE = new ArrayList<>();

    // ── SWEEP rope motion ──
    // The angle/length curve lives in ChainRope; these are thin delegates
    // for the renderers.

    /** ticks at the end of a sweep left out of the swing window */
    public static final int SWEEP_RETRACT_TICKS = 8;
    /** max out-and-back arc each side (rad) */
    public static final double SWEEP_HALF_ARC = ChainRope.HALF_ARC;

    /** visual swing window for this sweep (at least one tick) */
    public static double sweepSwing(Fx f) { return Math.max(1, f.duration - SWEEP_RETRACT_TICKS); }
    /** out-and-back angle about the side axis */
    public static double sweepAngle(double age, double swing, double u) { return ChainRope.angle(age, swing, u); }
    /** visual rope length */
    public static double sweepLength(double age, double swing) { return ChainRope.length(age, swing); }

    /** The sweep direction from the packet fields, normalised; degenerates → +Z. */
    public static double[] sweepForward(Fx f) {
        double l = Math.sqrt(f.dx * f.dx + f.dy * f.dy + f.dz * f.dz);
        if (l < 1e-6) return new double[] {0, 0, 1};
        return new double[] {f.dx / l, f.dy / l, f.dz / l};
    }

    /** The caster's current look direction, normalised. Falls back to the packet
     *  direction when there's no caster or the look is degenerate. */
    public static double[] liveForward(Fx f, Entity caster, float pt) {
        if (caster == null) return sweepForward(f);
        Vec3 v = caster.m_20252_(pt);
        double l = Math.sqrt(v.f_82479_ * v.f_82479_ + v.f_82480_ * v.f_82480_ + v.f_82481_ * v.f_82481_);
        if (l < 1e-6) return sweepForward(f);
        return new double[] {v.f_82479_ / l, v.f_82480_ / l, v.f_82481_ / l};
    }

    /** Unit swing axis perpendicular to {@code forward} (forward×world-up, so it
        lies in the horizontal plane; +X when forward is vertical), flipped by the
        sign of {@code side}. */
    public static double[] sweepSide(Fx f) { return sweepSide(f, sweepForward(f)); }

    /** {@link #sweepSide} about a caller-supplied (e.g. caster-current) {@code forward}. */
    public static double[] sweepSide(Fx f, double[] fw) {
        double h = Math.hypot(fw[0], fw[2]);
        // Side is forward × up projected onto the horizontal plane; when forward is nearly
        // vertical the horizontal part vanishes, so +X is used.
        double sx = h < 1e-6 ? 1 : -fw[2] / h, sz = h < 1e-6 ? 0 : fw[0] / h;
        double sg = f.side < 0 ? -1 : 1; // swing side
        return new double[] {sx * sg, 0, sz * sg};
    }

    private ChainFx() {}

    public static void add(byte kind, int caster, int target, int duration, float dx, float dy, float dz, float side, float range) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        // An out-of-range byte is clamped to the first or last kind rather than throwing.
        Kind k = Kind.values()[Math.max(0, Math.min(Kind.values().length - 1, kind))];
        if (k == Kind.HOLY_END) {
            // let the caster's holy chain run 8 more ticks instead of snapping off
            for (Fx f : ACTIVE) {
                if (f.kind == Kind.HOLY && f.caster == caster) {
                    // Rewrites the duration so the chain ends 8 ticks after now, measured from its
                    // original start.
                    f.duration = (int) (level.m_46467_() - f.start) + 8;
                }
            }
            return;
        }
        // only one holy chain per caster
        if (k == Kind.HOLY) ACTIVE.removeIf(f -> f.kind == Kind.HOLY && f.caster == caster);
        // a fresh JAIL replaces the caster's active one
        if (k == Kind.JAIL_END || k == Kind.JAIL) ACTIVE.removeIf(f -> f.kind == Kind.JAIL && f.caster == caster);
        // JAIL_END only removes entries and never adds one.
        if (k == Kind.JAIL_END) return;
        ACTIVE.add(new Fx(k, caster, target, duration, level.m_46467_(), dx, dy, dz, side, range));
    }

    public static void clear() { ACTIVE.clear(); }
}
