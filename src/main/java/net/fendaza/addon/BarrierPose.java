package net.fendaza.addon;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fendaza.entity.custom.AuraEntity;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * The barrier's hand and blob choreography as a function of age in ticks, so server and client
 * compute the same pose.
 */
public final class BarrierPose {
    private BarrierPose() {}

    /** Client-side barrier aura per entity id. */
    public static final Map<Integer, AuraEntity> CLIENT =
            new ConcurrentHashMap<>();

    public static final int HAND_RIGHT = 1, HAND_LEFT = 2, DOUGH = 3;

    /** Ticks for the hands to drop into the stance. */
    public static final double STANCE_TICKS = 4.0;
    /** Ticks for the hands to reach forward. */
    public static final double MEET_TICKS = 5.0;
    /** The hands start parting at this age and finish {@link #PART_TICKS} later. */
    public static final double PART_START = 6.0;
    /**
     * Parting begins at tick 6 and finishes at tick 17.
     */
    public static final double PART_TICKS = 11.0;

    /** How far the hands drop in the stance. */
    public static final double STANCE_DROP = 0.176;
    /** Vertical distance between the hands once fully parted. */
    public static final double MAX_GAP = 0.75;
    /** How far in front of the body the hands sit. */
    public static final double REACH = 0.66;
    /** Hand height as a fraction of the entity's height. */
    public static final double HAND_HEIGHT = 0.69;
    /** Height of a unit blob, used to stretch the dough blob over the hand gap. */
    public static final double UNIT_HEIGHT = 1.4;

    /** Blob sizes for a single hand and for the dough between the hands. */
    public static final double HAND_FLAME = 0.32, DOUGH_FLAME = 0.5;

    /** Smoothstep of {@code x} clamped to [0, 1]. */
    public static double smooth(double x) {
        x = Mth.m_14008_(x, 0.0, 1.0);
        // Eases in and out: 0.5 maps to 0.5, 0.25 maps to about 0.16.
        return x * x * (3 - 2 * x);
    }

    /** Stance progress, 0 at rest to 1 settled. */
    public static double stance(double age) {
        return smooth(age / STANCE_TICKS);
    }

    /** Reach progress of the hands. */
    public static double gather(double age) {
        return smooth(age / MEET_TICKS);
    }

    /** Parting progress of the hands. */
    public static double part(double age) {
        return smooth((age - PART_START) / PART_TICKS);
    }

    /** Blob fade-in, starting once the stance is reached. */
    public static double appear(double age) {
        // Blobs fade in over 3 ticks, from tick 4 to tick 7.
        return smooth((age - STANCE_TICKS) / 3.0);
    }

    /** How far the hands have dropped. */
    public static double drop(double age) {
        return STANCE_DROP * stance(age);
    }

    /** Current vertical gap between the hands. */
    public static double gap(double age) {
        return MAX_GAP * part(age);
    }

    /** Hand position relative to the entity, in front of it along its body yaw. */
    public static Vec3 handPos(LivingEntity o, double age, boolean right) {
        double yaw = Math.toRadians(o.f_20883_);
        double r = REACH * gather(age);
        // The right hand rises and the left drops by half the gap each, keeping the midpoint at
        // the dropped hand height.
        double y = o.m_20206_() * HAND_HEIGHT - drop(age) + (right ? 0.5 : -0.5) * gap(age);
        // Uses body yaw, not head yaw, so the hands follow the torso.
        return new Vec3(-Math.sin(yaw) * r, y, Math.cos(yaw) * r);
    }

    /** Blob scale; the dough blob shrinks as the hands part. */
    public static float blobScale(int mode, double age) {
        double a = appear(age);
        double s = mode == DOUGH ? DOUGH_FLAME * (1 - 0.45 * part(age)) : HAND_FLAME;
        // Floored at 0.001 so the blob never has zero or negative scale before it appears.
        return (float) Math.max(0.001, s * a);
    }

    /** Vertical stretch of the dough blob so it spans the gap between the hands; 1 otherwise. */
    public static float blobStretch(int mode, double age) {
        if (mode != DOUGH) return 1f;
        double half = gap(age) + 0.55;
        double s = Math.max(0.05, blobScale(mode, age));
        // Never squashes below 1; the blob only stretches. Scale is floored at 0.05 to avoid
        // dividing by a near-zero size.
        return (float) Math.max(1.0, half / (UNIT_HEIGHT * s));
    }

    /** The blob's offset from the entity: between the hands for the dough, below the hand otherwise. */
    public static Vec3 blobOffset(LivingEntity o, double age, int mode) {
        Vec3 r = BarrierPose.handPos(o, age, true);
        Vec3 l = BarrierPose.handPos(o, age, false);
        if (mode == DOUGH) {
            double half = gap(age) + 0.55;
            // The dough's centre sits half the stretched height below the hands' midpoint.
            return new Vec3(r.f_82479_, (r.f_82480_ + l.f_82480_) * 0.5 - half * 0.5, r.f_82481_);
        }
        Vec3 h = mode == HAND_RIGHT ? r : l;
        return new Vec3(h.f_82479_, h.f_82480_ - 0.7 * blobScale(mode, age), h.f_82481_);
    }

}
