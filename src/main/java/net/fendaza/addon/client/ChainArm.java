package net.fendaza.addon.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Arm pose that reaches along the caster's newest active chain fx — the sweep
 * direction, or toward the chained target — instead of straight ahead.
 *
 * Applied to the third-person {@link PlayerModel}; the first-person hand checks
 * {@link #holySelf} through the same resolution, so the two views agree.
 *
 * A short ramp blends in on cast and out on retract so the arm doesn't snap.
 */
public final class ChainArm {
    private ChainArm() {}

    /** A resolved, render-ready arm aim. */
    public static final class Pose {
        /** world-space unit direction the arm should point along */
        public final Vec3 dir;
        /** world-space shoulder the direction emanates from */
        public final Vec3 shoulder;
        /** second, left-hand direction when holy-chained to oneself; else null */
        public final Vec3 leftDir;
        /** world-space left shoulder point */
        public final Vec3 leftShoulder;
        /** yaw about world +Y: 0 = +Z, -90 = -X (matches {@code entity.m_146908_()}) */
        public final float yawDeg;
        /** pitch in radians, positive downward (Minecraft arm x-rotation convention) */
        public final float pitchRad;
        public final float leftYawDeg;
        public final float leftPitchRad;
        /** body yaw in degrees, so the caller can re-project into body-local axes */
        public final float bodyYawDeg;
        /** 0..1 blend weight (fades on cast / retract) */
        public final float weight;
        /** true for a Jail binding: the arm gets a slight braced tremor */
        public final boolean jail;

        Pose(Vec3 dir, Vec3 shoulder, Vec3 leftDir, Vec3 leftShoulder, float bodyYawDeg, float weight, boolean jail) {
            this.dir = dir;
            this.shoulder = shoulder;
            this.leftDir = leftDir;
            this.leftShoulder = leftShoulder;
            this.yawDeg = yawOf(dir);
            this.pitchRad = pitchOf(dir);
            this.leftYawDeg = leftDir == null ? 0f : yawOf(leftDir);
            this.leftPitchRad = leftDir == null ? 0f : pitchOf(leftDir);
            this.bodyYawDeg = bodyYawDeg;
            this.weight = weight;
            this.jail = jail;
        }

        /** world point the outstretched hand rests at (shoulder + dir * reach) */
        public Vec3 hand() {
            // Hand point is shoulder + dir * 0.68; dir is unit after of(), so the reach is always
            // 0.68 blocks.
            return shoulder.m_82549_(dir.m_82490_(ARM_REACH));
        }

        /** world point the left outstretched hand rests at, or null */
        public Vec3 leftHand() {
            return leftDir == null ? null : leftShoulder.m_82549_(leftDir.m_82490_(ARM_REACH));
        }
    }

    /// how far past the shoulder the outstretched hand rests
    private static final double ARM_REACH = 0.68;

    private static float yawOf(Vec3 d) {
        // Yaw from the direction's horizontal part: atan2(-x, z) in degrees, so +Z gives 0 and -X
        // gives -90, matching the entity yaw convention.
        return (float) (Mth.m_14136_(-d.f_82479_, d.f_82481_) * (180.0 / Math.PI));
    }

    private static float pitchOf(Vec3 d) {
        // Clamped because floating error can push a unit vector's y just past ±1, where asin
        // returns NaN; the sign is flipped so looking down is positive.
        return (float) -Math.asin(Mth.m_14008_(d.f_82480_, -1.0, 1.0));
    }

    /// ticks over which the pose eases in (on cast) and out (on retract)
    private static final float BLEND_TICKS = 1.5f;

    /** Pose for {@code caster}'s active fx at partial-tick {@code pt}, or null. */
    public static Pose of(Entity caster, float pt) {
        if (ChainFx.ACTIVE.isEmpty()) return null;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return null;

        // the newest fx cast by this entity (JAIL_END entries are skipped)
        ChainFx.Fx fx = null;
        // Scans from the end, so the most recently added matching fx wins when a caster has
        // several.
        for (int i = ChainFx.ACTIVE.size() - 1; i >= 0; i--) {
            ChainFx.Fx f = ChainFx.ACTIVE.get(i);
            if (f.caster == caster.m_19879_() && f.kind != ChainFx.Kind.JAIL_END) { fx = f; break; }
        }
        if (fx == null) return null;

        // Clamped at 0 so a freshly added fx whose start is ahead of the interpolated time does
        // not give a negative age.
        float age = Math.max(0f, level.m_46467_() - fx.start + pt);
        // Once the fx has run its duration the arm is released, even if the list entry still
        // exists.
        if (age >= fx.duration) return null;

        // body-local frame: the shoulder sits off-centre on the arm side,
        // and the arm yaw is re-projected off the body (not the camera).
        float bodyYaw = caster instanceof LivingEntity le
                ? Mth.m_14189_(pt, le.f_20884_, le.f_20883_) : caster.m_146908_();
        double rad = Math.toRadians(bodyYaw);
        // body-local forward/right, recomputed from bodyYaw directly
        Vec3 forward = new Vec3(-Math.sin(rad), 0.0, Math.cos(rad));
        // Right is forward rotated a quarter turn about +Y; at bodyYaw 0 forward is +Z and right
        // is -X.
        Vec3 right = new Vec3(-Math.cos(rad), 0.0, -Math.sin(rad));
        // Shoulder is 0.30 to the arm side and 1.38 up, or 1.15 when sneaking, because the
        // crouched body sits lower.
        Vec3 shoulder = caster.m_20318_(pt).m_82549_(right.m_82490_(0.30))
                .m_82520_(0.0, caster.m_6047_() ? 1.15 : 1.38, 0.0);
        Vec3 leftDir = null;
        Vec3 leftShoulder = null;

        Vec3 dir;
        switch (fx.kind) {
            case SWEEP -> {
                // same swing angle as the rope model, judged against the caster's live aim
                double ang = ChainFx.sweepAngle(age, ChainFx.sweepSwing(fx), 0.0);
                double cos = Math.cos(ang), sin = Math.sin(ang);
                double[] f = ChainFx.liveForward(fx, caster, pt);
                // side axis taken about the live aim
                double[] sd = ChainFx.sweepSide(fx, f);
                // f is already unit; sd is unit and ⟂ f, so f·cos+sd·sin is unit too.
                dir = new Vec3(f[0] * cos + sd[0] * sin,
                               f[1] * cos + sd[1] * sin,
                               f[2] * cos + sd[2] * sin);
            }
            // JAIL and HOLY aim at the target; a target that is no longer loaded drops the pose.
            case JAIL, HOLY -> {
                Entity t = level.m_6815_(fx.target);
                if (t == null) return null;
                if (t == caster && fx.kind == ChainFx.Kind.HOLY) {
                    // HOLY self-chain: both arms reach forward, the right hand
                    // aiming at the hold point derived from the left arm's frame.
                    Vec3 left = right.m_82490_(-1.0);
                    leftShoulder = caster.m_20318_(pt).m_82549_(left.m_82490_(0.30))
                            .m_82520_(0.0, caster.m_6047_() ? 1.15 : 1.38, 0.0);
                    // left arm points nearly dead-ahead, spread slightly outward
                    final double SPREAD = 0.08;
                    leftDir = forward.m_82549_(left.m_82490_(SPREAD)).m_82541_();
                    var fr = HolyWrap.frame(leftShoulder, leftDir, bodyYaw);
                    Vec3 anchorP = HolyWrap.holdPoint(fr, shoulder);
                    // Not normalised here; the shared length check and normalise below handle both
                    // branches.
                    dir = anchorP.m_82546_(shoulder);
                    break;
                }
                // Only HOLY has a self pose; a JAIL on oneself has no direction to aim, so no
                // pose.
                if (t == caster) return null;
                // Aims at the target's mid-height rather than its feet.
                dir = t.m_20318_(pt).m_82520_(0.0, t.m_20206_() * 0.5, 0.0).m_82546_(shoulder);
            }
            default -> { return null; }
        }
        // A zero-length aim cannot be normalised into a direction, so no pose.
        if (dir.m_82556_() < 1.0e-6) return null;
        dir = dir.m_82541_();

        // ease in on cast, out on retract so the arm doesn't snap either way
        float w = Mth.m_14036_(Math.min(age / BLEND_TICKS, (fx.duration - age) / BLEND_TICKS), 0f, 1f);
        w = w * w * (3f - 2f * w); // smoothstep
        return new Pose(dir, shoulder, leftDir, leftShoulder, bodyYaw, w, fx.kind == ChainFx.Kind.JAIL);
    }

    /**
     * The holy self-chain pose for {@code caster} (a pose that carries a
     * left-hand direction), or null.
     */
    public static Pose holySelf(Entity caster, float pt) {
        // Goes through the same resolution as the third-person pose, so both views agree on when
        // the self-chain is active.
        Pose p = ChainArm.of(caster, pt);
        return (p != null && p.leftDir != null) ? p : null;
    }

    /**
     * Apply the chain arm pose to {@code model}'s right arm (and left arm for a
     * holy self-chain). No-op unless {@code entity} is a player with an active
     * chain fx and is not sleeping, fall-flying, visually swimming or spectating.
     */
    public static void apply(PlayerModel<?> model, LivingEntity entity, float ageInTicks) {
        if (!(entity instanceof AbstractClientPlayer) || ChainFx.ACTIVE.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        // the local player's first-person hand is drawn by ChainHandClientEvents
        if (entity == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_()) return;
        if (entity.m_5803_() || entity.m_21255_() || entity.m_6067_() || entity.m_5833_()) return;
        Pose pose = ChainArm.of(entity, mc.m_91296_());
        if (pose == null || pose.weight <= 0f) return;

        float w = pose.weight;
        // an outstretched arm sits at x-rotation -π/2, so the aim pitch is added as an offset
        float targetX = -1.5707964f + pose.pitchRad + (entity.m_6047_() ? 0.4f : 0f); // sneak parity
        // Arm yaw is relative to the body, wrapped to -180..180 so a crossing at ±180 does not
        // swing the arm the long way round.
        float targetY = Mth.m_14177_(pose.yawDeg - pose.bodyYawDeg) * 0.017453292f;   // body-local, wrapped
        if (pose.jail) targetX += Mth.m_14031_(ageInTicks * 0.6f) * 0.025f; // taut braced tremor
        // Blends from whatever pose vanilla set toward the target by weight, so weight 0 leaves
        // the vanilla arm unchanged.
        model.f_102811_.f_104203_ = Mth.m_14179_(w, model.f_102811_.f_104203_, targetX);
        model.f_102811_.f_104204_ = Mth.m_14179_(w, model.f_102811_.f_104204_, targetY);
        model.f_102811_.f_104205_ = Mth.m_14179_(w, model.f_102811_.f_104205_, 0f);
        // Sleeve copies the arm after blending; without it the sleeve stays in the vanilla pose.
        model.f_103375_.m_104315_(model.f_102811_); // sleeve mirrors

        if (pose.leftDir != null) {
            float leftX = -1.5707964f + pose.leftPitchRad + (entity.m_6047_() ? 0.4f : 0f);
            float leftY = Mth.m_14177_(pose.leftYawDeg - pose.bodyYawDeg) * 0.017453292f;
            model.f_102812_.f_104203_ = Mth.m_14179_(w, model.f_102812_.f_104203_, leftX);
            model.f_102812_.f_104204_ = Mth.m_14179_(w, model.f_102812_.f_104204_, leftY);
            model.f_102812_.f_104205_ = Mth.m_14179_(w, model.f_102812_.f_104205_, 0f);
            model.f_103374_.m_104315_(model.f_102812_);
        }
    }
}
