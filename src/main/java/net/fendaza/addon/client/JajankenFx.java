/*
 * Keeps per-entity client state for a charged attack and turns it into player-model poses, fist
 * positions and shot and burst data. set is the single entry point: each incoming mode starts a
 * charge record, turns it into a timed strike (punch, slash or fire), launches a traveling shot,
 * logs an impact, or drops the record. applyArm reads a record, takes game time plus the partial
 * tick, and blends the model toward a pose built by rockPose. handPos and handDir reuse that pose
 * math so effects line up with the drawn fist. Nested hooks restrict local movement input during a
 * charge, replay a sound during vow charges, and wipe every map on logout.
 */
package net.fendaza.addon.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fendaza.addon.GonVow;
import net.fendaza.addon.HxHSounds;
import net.fendaza.addon.Jajanken;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * All client-side Jajanken state and pose math, driven by server packets. Charge/strike
 * animation is derived from the shared tick (gametime) plus the render partial tick, so it
 * interpolates smoothly.
 */

public final class JajankenFx {
    private JajankenFx() {}
    /**
     * Mode codes passed to set. Any other value, such as 0, falls into set's final branch and
     * removes the owner's record.
     */
    public static final int CHARGING = 1;
    public static final int PUNCH = 2;
    public static final int SLASH = 3;
    public static final int FIRE = 4;
    public static final int IMPACT = 5;

    /**
     * Strike lengths in game ticks. applyArm stops posing a record once its age since punchAt
     * passes the matching value.
     */
    public static final double PUNCH_TICKS = 10.0;
    public static final double SLASH_TICKS = 5.0;
    public static final double FIRE_TICKS = 12.0;

    /**
     * A traveling shot. The origin and the direction are fixed at firing, so a shot's position at
     * any time can be derived from t0 alone.
     */
    public static final class Shot {
        public final double x, y, z;
        public final double dx, dy, dz;
        public final double t0;
        public final double radius;
        Shot(double x, double y, double z, double dx, double dy, double dz, double t0, double radius) {
            this.x = x; this.y = y; this.z = z;
            this.dx = dx; this.dy = dy; this.dz = dz;
            this.t0 = t0; this.radius = radius;
        }
    }

    /**
     * Keyed by owner entity id, so each owner has at most one shot: a new FIRE replaces the old
     * one and IMPACT removes it.
     */
    private static final Map<Integer, Shot> SHOTS = new HashMap<>();
    /** (x, y, z, gameTime) impacts for the burst effect. */
    private static final List<double[]> BURSTS = new ArrayList<>();

    /**
     * Exposes the live map itself, not a copy, so callers see and can change the same state set
     * writes.
     */
    public static Map<Integer, Shot> shots() {
        return SHOTS;
    }

    public static List<double[]> bursts() {
        return BURSTS;
    }

    /**
     * One owner's charge or strike. It is created in set and mutated in place as modes arrive, so
     * later fields keep values from earlier modes unless overwritten.
     */
    public static final class Rec {
        public final int owner;
        /**
         * mode holds one of the mode codes; move is stored as sent and is used by set to decide
         * vow.
         */
        public int mode, move;
        public double t0;        // charge start (gameTime)
        public double punchAt = -1; // gametime the fist/beam shot, -1 while charging
        // strike geometry captured at release:
        public double px, py, pz, dist;
        public float yaw;
        public boolean vow;
        /**
         * Defaults to full charge, so a strike that arrives with no preceding charge record still
         * poses at full depth.
         */
        public double charge = 1.0;
        /**
         * Starts at -1 so the first vow cycle (cycle 0) counts as new and plays at once.
         */
        public int lastCycle = -1;
        /**
         * The currently playing vow sound, or null. stopSound nulls it after stopping it.
         */
        public SoundInstance snd;

        Rec(int owner, double t0) {
            this.owner = owner;
            this.t0 = t0;
        }
    }

    /**
     * Keyed by owner entity id, so a record only makes sense within the current world; clear
     * empties it on logout.
     */
    private static final Map<Integer, Rec> ACTIVE = new HashMap<>();
    /**
     * FOOT_Y is the model-space height where the feet must stay while rockPose moves the hips and
     * torso.
     */
    private static final float FOOT_Y = 24.2f, BACK = 3.0f;

    public static Map<Integer, Rec> all() {
        return ACTIVE;
    }

    /**
     * True only when no record, shot or burst remains.
     */
    public static boolean isEmpty() {
        return ACTIVE.isEmpty() && SHOTS.isEmpty() && BURSTS.isEmpty();
    }

    /**
     * Each mode is handled independently. Charging rebuilds the record; the three strikes reuse or
     * create one and stamp punchAt; IMPACT touches only shots and bursts.
     */
    public static void set(int owner, int mode, int move, double x, double y, double z,
            double dist, float yaw, float pitch) {
        // No client world means no game time to stamp records with, so the packet is ignored.
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        // Whole game ticks, unlike applyArm, which also adds the partial tick.
        double now = level.m_46467_();
        Rec r = ACTIVE.get(owner);
        if (mode == CHARGING) {
            // A restarted charge discards the old record, so its sound must be stopped here or it
            // would keep playing with no owner.
            if (r != null) stopSound(r);
            // x carries the buff tick count: recover the original charge-start time from it.
            Rec fresh = new Rec(owner, now - x + Jajanken.ROCK_FLARE_TICKS);
            fresh.mode = CHARGING;
            fresh.move = move;
            // Vow is decided once at charge start and only for move 0; later strikes keep this
            // flag unchanged.
            fresh.vow = (move == 0 && GonVow.clientHas(owner));
            ACTIVE.put(owner, fresh);
        } else if (mode == FIRE) {
            // A FIRE can arrive with no charge record, so one is created on the spot; its mode is
            // 0, not CHARGING, so charge keeps the default 1.0.
            if (r == null) {
                r = new Rec(owner, now);
                ACTIVE.put(owner, r);
            }
            // Freezes the charge reached at release so the strike pose keeps the same crouch
            // depth.
            if (r.mode == CHARGING) r.charge = chargeFraction(r, now);
            stopSound(r);
            r.mode = FIRE;
            r.move = move;
            r.punchAt = now;
            // x/y/z is the shot origin, yaw/pitch its direction; dist carries the charge
            // factor that sizes the shot.
            double yr = Math.toRadians(yaw), pr = Math.toRadians(pitch);
            // The charge factor is clamped to 0..1, so the radius spans 0.5..1.0. For example,
            // dist 0.5 gives 0.5 + 0.25 = 0.75.
            double radius = 0.5 + 0.5 * Mth.m_14008_(dist, 0.0, 1.0);
            // Yaw and pitch become a unit vector: yaw 0 and pitch 0 give (0, 0, 1), and yaw 90
            // with pitch 0 gives (-1, 0, 0). A positive pitch tips it downward.
            SHOTS.put(owner, new Shot(x, y, z, -Math.sin(yr) * Math.cos(pr), -Math.sin(pr), Math.cos(yr) * Math.cos(pr), now, radius));
        } else if (mode == IMPACT) {
            // Hide the traveling shot and record the impact for the burst effect.
            SHOTS.remove(owner);
            // Each entry is {x, y, z, gameTime}. Entries are added here and removed only by clear.
            BURSTS.add(new double[] { x, y, z, now });
        } else if (mode == SLASH) {
            // Switch to strike and capture the strike geometry at release.
            if (r == null) {
                r = new Rec(owner, now);
                ACTIVE.put(owner, r);
            } else if (r.mode == CHARGING) {
                r.charge = chargeFraction(r, now);
            }
            // Any vow sound from the charge stops when the strike begins.
            stopSound(r);
            r.mode = SLASH;
            r.move = move;
            r.punchAt = now;
            r.px = x;
            r.py = y;
            r.pz = z;
            r.dist = dist;
            r.yaw = yaw;
        } else if (mode == PUNCH) {
            if (r == null) {
                r = new Rec(owner, now);
                ACTIVE.put(owner, r);
            } else if (r.mode == CHARGING) {
                r.charge = chargeFraction(r, now);
            }
            stopSound(r);
            r.move = move;
            r.mode = PUNCH;
            r.punchAt = now;
            r.px = x;
            r.py = y;
            r.pz = z;
            // A zero or negative reach falls back to 1.0.
            r.dist = (dist > 0) ? dist : 1.0;
        } else {
            // The record is dropped, but any shot or burst for this owner stays in its own map.
            if (r != null) stopSound(r);
            ACTIVE.remove(owner);
        }
    }

    /**
     * Accepts a null record or a record with no sound, so set and clear can call it
     * unconditionally.
     */
    private static void stopSound(Rec r) {
        if (r != null && r.snd != null) {
            Minecraft.m_91087_().m_91106_().m_120399_(r.snd);
            r.snd = null;
        }
    }

    public static boolean localVowCharging() {
        Minecraft mc = Minecraft.m_91087_();
        // Looks up the record by the local player's entity id; the early return skips the lookup
        // when no record exists.
        if (mc.f_91074_ == null || ACTIVE.isEmpty()) return false;
        Rec r = ACTIVE.get(mc.f_91074_.m_19879_());
        return r != null && r.mode == CHARGING && r.vow;
    }

    public static boolean localCharging() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || ACTIVE.isEmpty()) return false;
        Rec r = ACTIVE.get(mc.f_91074_.m_19879_());
        return r != null && r.mode == CHARGING;
    }

    /** charge fraction 0..1 over the first 80 ticks, from real elapsed time. */
    public static double chargeFraction(Rec r, double time) {
        // Measured from t0, which set has already shifted back by the buff ticks. A charge that
        // resumes partway therefore reports the progress already made, not zero.
        return Mth.m_14008_((time - r.t0) / Jajanken.ROCK_CHARGE_TICKS, 0.0, 1.0);
    }

    /** aura fraction 0..1 over the first 80 ticks. */
    public static double auraFraction(Rec r, double time) {
        // Same shape as chargeFraction but over AURA_CONTRACT_TICKS, so the two fractions can fill
        // at different rates.
        return Mth.m_14008_((time - r.t0) / Jajanken.AURA_CONTRACT_TICKS, 0.0, 1.0);
    }

    /**
     * World position of the right hand for a charge or fire shot.
     * The rocked model always builds with the right hand, so move is ignored here.
     */
    public static Vec3 handPos(LivingEntity p, float pt, double charge) { return handPos(p, pt, charge, 1); }
    /**
     * Clamps charge before posing, so values outside 0..1 give the same fist position as the
     * nearest end.
     */
    public static Vec3 handPos(LivingEntity p, float pt, double charge, int move) {
        return rockFist(p, pt, (float) Mth.m_14008_(charge, 0.0, 1.0));
    }

    /** Visual-body horizontal facing for mapping local hand offsets to the world. */
    public static Vec3 facing(LivingEntity p, float pt) {
        // The yaw is blended by pt between the previous and current body yaw. Yaw 0 faces (0, 0,
        // 1) and yaw 90 faces (-1, 0, 0), matching the shot direction in set.
        double rad = Math.toRadians(Mth.m_14189_(pt, p.f_20884_, p.f_20883_));
        return new Vec3(-Math.sin(rad), 0.0, Math.cos(rad));
    }

    /**
     * Poses a player with an active record (charge or strike), then copies the pose onto
     * the overlays so sleeves follow. The local player in first person is left alone.
     */
    public static void applyArm(PlayerModel<?> model, LivingEntity entity) {
        // Only client players are posed; any other living entity returns with the model untouched.
        if (ACTIVE.isEmpty() || !(entity instanceof AbstractClientPlayer p)) return;
        Rec r = ACTIVE.get(p.m_19879_());
        if (r == null) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        if (p == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_()) return;
        // Adding the partial tick makes age and charge vary smoothly between ticks.
        double now = mc.f_91073_.m_46467_() + mc.m_91296_();
        if (r.mode == CHARGING) {
            chargePose(model, r, now);
        } else if (r.mode == SLASH) {
            double age = now - r.punchAt;
            // Outside the strike window the method returns before syncOverlays, so the model keeps
            // its normal animation.
            if (age < 0.0 || age > SLASH_TICKS) return;
            strikePose(model, r, age, SLASH_TICKS);
        } else if (r.mode == FIRE) {
            double age = now - r.punchAt;
            if (age < 0.0 || age > FIRE_TICKS) return;
            strikePose(model, r, age, FIRE_TICKS);
        } else if (r.mode == PUNCH) {
            double age = now - r.punchAt;
            if (age < 0.0 || age > PUNCH_TICKS) return;
            strikePose(model, r, age, PUNCH_TICKS);
        } else {
            return;
        }
        // Runs only after a pose was applied, so overlay parts copy the already-blended base
        // parts.
        syncOverlays(model);
    }

    /** Geometry for one pose, interpolated between the wound-up and strike extremes. */
    private static final class RockPose {
        /**
         * Angles are in radians and positions in model units, where 16 units make one block and y
         * grows downward.
         */
        float lean, thigh, twist, back, hipY, hipZ, bodyY, shoulderY;
        float rx, rz, lx, lz, rArmX, rArmY, rArmZ, lArmX, lArmY;
    }

    /**
     * Blend the wound-up pose to the strike pose. Pure - does not touch the model.
     * The strike rock: a forward crouch-lean. {@code charge} sets crouch depth;
     * {@code strike} (0..1) blends from the wound-up pose to the extended strike pose.
     * Each part is placed so the feet stay at FOOT_Y while the torso leans.
     */
    private static RockPose rockPose(float charge, float strike) {
        // The wound-up and strike values below are blended by strike. For example, at charge 1 the
        // lean goes from 0.56 (strike 0) to 0.58 (strike 1), and the twist goes from 0.85 to -0.5.
        RockPose p = new RockPose();
        p.lean = Mth.m_14179_(strike, 0.42f + 0.14f * charge, 0.58f);
        p.thigh = Mth.m_14179_(strike, 0.66f + 0.1f * charge, 0.82f);
        p.twist = Mth.m_14179_(strike, 0.85f, -0.5f);
        // Shifts the torso back by the lean's forward reach so the body stays over the feet.
        p.back = 1.0f - 12f * Mth.m_14031_(p.lean);
        // The feet sit at FOOT_Y, so the hip rises by the vertical span of a 12-unit thigh at
        // angle thigh.
        p.hipY = FOOT_Y - 12f * Mth.m_14089_(p.thigh);
        p.hipZ = 12f * Mth.m_14031_(p.lean) + p.back;
        p.bodyY = p.hipY - 12f * Mth.m_14089_(p.lean);
        p.shoulderY = p.bodyY + 2f * Mth.m_14089_(p.lean);
        // Both shoulders are placed around this depth, then offset 5 units sideways and turned by
        // twist.
        float sz = p.back + 2f * Mth.m_14031_(p.lean);
        p.rx = -5f * Mth.m_14089_(p.twist);
        p.rz = sz + 5f * Mth.m_14031_(p.twist);
        p.lx = 5f * Mth.m_14089_(p.twist);
        p.lz = sz - 5f * Mth.m_14031_(p.twist);

        // A fuller charge lowers the wound-up arm: charge 0 starts it at -0.45 and charge 1 at
        // -0.2, and both reach -1.62 at full strike.
        p.rArmX = Mth.m_14179_(strike, -0.45f + 0.25f * charge, -1.62f);
        p.rArmY = Mth.m_14179_(strike, -0.6f, -0.1f);
        p.rArmZ = Mth.m_14179_(strike, 0.1f, 0.0f);
        float aimX, aimY;
        // Exact comparison: only the pure wound-up pose computes the aim, and every other strike
        // value recurses exactly once with strike 0.
        if (strike == 0f) {
            // Charge: the left arm aims at the right fist.
            final float ARM = 10.5f;
            float fx = p.rx + ARM * Mth.m_14031_(p.rArmX) * Mth.m_14031_(p.rArmY);
            float fy = ARM * Mth.m_14089_(p.rArmX);
            float fz = p.rz + ARM * Mth.m_14031_(p.rArmX) * Mth.m_14089_(p.rArmY);
            // Vector from a point near the left shoulder to the right fist. Here fy leaves out
            // shoulderY because both ends share the shoulder height.
            float vx = fx - p.lx, vy = fy - 1.5f, vz = fz - 1.0f - p.lz;
            float h = Mth.m_14116_(vx * vx + vz * vz);
            float len = Mth.m_14116_(h * h + vy * vy);
            // The cosine is clamped to -1..1 so rounding error cannot push acos out of its domain
            // and return NaN.
            aimX = -(float) Math.acos(Mth.m_14036_(vy / len, -1f, 1f));
            // When the fist is almost straight above or below, the horizontal direction is
            // undefined, so the yaw falls back to 0.
            aimY = h < 1.0e-3f ? 0f : (float) Math.atan2(-vx, -vz);
        } else {
            // Release: blend from the exact charged aim to the strike pose.
            RockPose wound = rockPose(charge, 0f);
            // Reusing the wound pose's aim means that at a strike just above 0 the left arm starts
            // where the charge pose left it, with no jump.
            aimX = wound.lArmX;
            aimY = wound.lArmY;
        }
        // Blends the left arm from its aim at strike 0 to a fixed 0.55 pitch and 0 yaw at strike
        // 1.
        p.lArmX = Mth.m_14179_(strike, aimX, 0.55f);
        p.lArmY = Mth.m_14179_(strike, aimY, 0f);
        return p;
    }

    /** Drive one model's torso/limb cuboids to a RockPose. weight blends current pose to strike. */
    private static void applyRock(PlayerModel<?> model, float weight, RockPose p, float shake) {
        // Torso leans and twists; the head follows its height and depth.
        model.f_102810_.f_104203_ = Mth.m_14179_(weight, model.f_102810_.f_104203_, p.lean);
        // Every channel follows the same rule: weight 0 keeps the model's current value and 1 sets
        // the pose value. shake is added to the torso yaw and right-arm pitch and subtracted from
        // the left-arm pitch.
        model.f_102810_.f_104204_ = Mth.m_14179_(weight, model.f_102810_.f_104204_, p.twist + shake);
        model.f_102810_.f_104205_ = Mth.m_14179_(weight, model.f_102810_.f_104205_, 0f);
        model.f_102810_.f_104201_ = Mth.m_14179_(weight, model.f_102810_.f_104201_, p.bodyY);
        model.f_102810_.f_104202_ = Mth.m_14179_(weight, model.f_102810_.f_104202_, p.back);
        model.f_102808_.f_104201_ = Mth.m_14179_(weight, model.f_102808_.f_104201_, p.bodyY + 1f);
        model.f_102808_.f_104202_ = Mth.m_14179_(weight, model.f_102808_.f_104202_, p.back);

        // The legs take opposite pitches and ±3.4 sideways offsets, and both share the hip height
        // and depth so the feet stay planted.
        model.f_102813_.f_104203_ = Mth.m_14179_(weight, model.f_102813_.f_104203_, p.thigh);
        model.f_102814_.f_104203_ = Mth.m_14179_(weight, model.f_102814_.f_104203_, -p.thigh);
        model.f_102813_.f_104204_ = Mth.m_14179_(weight, model.f_102813_.f_104204_, 0f);
        model.f_102814_.f_104204_ = Mth.m_14179_(weight, model.f_102814_.f_104204_, 0f);
        model.f_102813_.f_104205_ = Mth.m_14179_(weight, model.f_102813_.f_104205_, 0f);
        model.f_102814_.f_104205_ = Mth.m_14179_(weight, model.f_102814_.f_104205_, 0f);
        model.f_102813_.f_104200_ = Mth.m_14179_(weight, model.f_102813_.f_104200_, -3.4f);
        model.f_102814_.f_104200_ = Mth.m_14179_(weight, model.f_102814_.f_104200_, 3.4f);
        model.f_102813_.f_104201_ = Mth.m_14179_(weight, model.f_102813_.f_104201_, p.hipY);
        model.f_102814_.f_104201_ = Mth.m_14179_(weight, model.f_102814_.f_104201_, p.hipY);
        model.f_102813_.f_104202_ = Mth.m_14179_(weight, model.f_102813_.f_104202_, p.hipZ);
        model.f_102814_.f_104202_ = Mth.m_14179_(weight, model.f_102814_.f_104202_, p.hipZ);

        model.f_102811_.f_104200_ = Mth.m_14179_(weight, model.f_102811_.f_104200_, p.rx);
        model.f_102811_.f_104201_ = Mth.m_14179_(weight, model.f_102811_.f_104201_, p.shoulderY);
        model.f_102811_.f_104202_ = Mth.m_14179_(weight, model.f_102811_.f_104202_, p.rz);
        // The arms follow the shoulder points computed in rockPose, so they stay attached to the
        // leaning, twisted torso.
        model.f_102811_.f_104203_ = Mth.m_14179_(weight, model.f_102811_.f_104203_, p.rArmX + shake);
        model.f_102811_.f_104204_ = Mth.m_14179_(weight, model.f_102811_.f_104204_, p.rArmY);
        model.f_102811_.f_104205_ = Mth.m_14179_(weight, model.f_102811_.f_104205_, p.rArmZ);

        model.f_102812_.f_104200_ = Mth.m_14179_(weight, model.f_102812_.f_104200_, p.lx);
        model.f_102812_.f_104201_ = Mth.m_14179_(weight, model.f_102812_.f_104201_, p.shoulderY);
        model.f_102812_.f_104202_ = Mth.m_14179_(weight, model.f_102812_.f_104202_, p.lz);
        model.f_102812_.f_104203_ = Mth.m_14179_(weight, model.f_102812_.f_104203_, p.lArmX - shake);
        model.f_102812_.f_104204_ = Mth.m_14179_(weight, model.f_102812_.f_104204_, p.lArmY);
        model.f_102812_.f_104205_ = Mth.m_14179_(weight, model.f_102812_.f_104205_, 0f);
    }

    /**
     * Visual world position of the RIGHT fist tip of the rocked model, scaled and turned
     * by the body facing. Use this for aiming/placing so the attack goes through the
     * rendered hand.
     */
    private static Vec3 rockFist(LivingEntity e, float pt, float charge) {
        // Always uses the wound-up pose, so the position matches the charge pose and not a
        // mid-strike arm.
        RockPose p = rockPose(charge, 0f);
        float arm = 10.5f;
        float fx = p.rx + arm * Mth.m_14031_(p.rArmX) * Mth.m_14031_(p.rArmY);
        float fy = p.shoulderY + arm * Mth.m_14089_(p.rArmX);
        float fz = p.rz + arm * Mth.m_14031_(p.rArmX) * Mth.m_14089_(p.rArmY);
        // The pose offsets are scaled by the owner's visual scale so the fist stays on a resized
        // model.
        double grow = GonVowClient.scale(e, pt);
        // Model y points down, so height above the feet is FOOT_Y - fy. Dividing by 16 turns model
        // units into blocks; a fist 16 units above the feet at scale 1 lies 1 block up.
        double up = grow * (FOOT_Y - fy) / 16.0;
        double fwd = grow * (-fz) / 16.0;
        double right = grow * (-fx) / 16.0;
        // Forward runs along facing and right along facing turned a quarter about the vertical
        // axis, which maps the local offsets into world x and z.
        Vec3 f = facing(e, pt);
        // The entity position is blended by pt between its previous and current values, like the
        // yaw in facing.
        double x = Mth.m_14139_(pt, e.f_19854_, e.m_20185_());
        double y = Mth.m_14139_(pt, e.f_19855_, e.m_20186_());
        double z = Mth.m_14139_(pt, e.f_19856_, e.m_20189_());
        // World x and z come from forward times facing plus right times its perpendicular; height
        // is added straight to y.
        return new Vec3(x + f.f_82479_ * fwd - f.f_82481_ * right, y + up, z + f.f_82481_ * fwd + f.f_82479_ * right);
    }

    /**
     * Unit WORLD direction the rocked right arm points, transformed from the model frame.
     */
    public static Vec3 handDir(LivingEntity e, float pt, double charge) {
        // Uses the same wound-up pose as rockFist, so the shot leaves along the drawn arm.
        RockPose p = rockPose((float) Mth.m_14008_(charge, 0.0, 1.0), 0f);
        float mx = Mth.m_14031_(p.rArmX) * Mth.m_14031_(p.rArmY);
        float my = Mth.m_14089_(p.rArmX);
        float mz = Mth.m_14031_(p.rArmX) * Mth.m_14089_(p.rArmY);
        // All three components are negated to turn model axes, which point backward, left and down
        // here, into forward, right and up.
        double right = -mx, fwd = -mz, up = -my;
        Vec3 f = facing(e, pt);
        // Normalized at the end; the visual scale is left out because it would change only the
        // length.
        return new Vec3(f.f_82479_ * fwd - f.f_82481_ * right, up, f.f_82481_ * fwd + f.f_82479_ * right).m_82541_();
    }

    /**
     * Blends toward the wound-up pose with a weight that eases in and a small tremor that grows
     * with charge.
     */
    private static void chargePose(PlayerModel<?> model, Rec r, double now) {
        // The ramp starts at t0 - ROCK_FLARE_TICKS, the real start that set recovered from the
        // buff ticks, and lasts 8 ticks. For example, 4 ticks in gives t = 0.5.
        float t = (float) Mth.m_14008_((now - (r.t0 - Jajanken.ROCK_FLARE_TICKS)) / 8.0, 0.0, 1.0);
        // Smoothstep easing: t = 0.5 gives 0.5 · 0.5 · (3 - 1) = 0.5, with zero slope at both ends
        // so the pose neither jumps in nor jolts at full weight.
        float weight = t * t * (3f - 2f * t);
        float charge = (float) chargeFraction(r, now);
        // The tremor amplitude grows from 0 at no charge to 0.03 rad at full charge.
        applyRock(model, weight, rockPose(charge, 0f),
                (float) Math.sin(now * 2.3) * 0.03f * charge);
    }

    /**
     * The arm snaps out over the first 2.5 ticks, and the whole pose fades back out over the last
     * 4 ticks of the strike.
     */
    private static void strikePose(PlayerModel<?> model, Rec r, double age, double duration) {
        // Cubic ease-out: at age 1.25, snap is 0.5 and strike is 1 - 0.125 = 0.875, so most of the
        // motion happens early.
        float snap = (float) Mth.m_14008_(age / 2.5, 0.0, 1.0);
        float strike = 1f - (1f - snap) * (1f - snap) * (1f - snap); // snap out, decelerate
        // Full weight until 4 ticks remain. For a 10-tick punch at age 8, weight is 0.5, and it
        // reaches 0 at age 10.
        float weight = (float) Mth.m_14008_((duration - age) / 4.0, 0.0, 1.0);
        applyRock(model, weight, rockPose((float) Mth.m_14008_(r.charge, 0.0, 1.0), strike), 0f);
    }

    private static void slashPose(PlayerModel<?> model, double age) {
        float p = (float) Mth.m_14008_(age / SLASH_TICKS, 0.0, 1.0);
        // Fade in over one tick, fade out over the last four.
        float w = (float) Mth.m_14008_(Math.min(age / 1.0, (SLASH_TICKS - age) / 4.0), 0.0, 1.0);
        float sweep = 1f - (1f - Mth.m_14036_(p / 0.55f, 0f, 1f)) * (1f - Mth.m_14036_(p / 0.55f, 0f, 1f));
        // Right arm: snap straight forward, then sweep across the body to the counter side.
        model.f_102811_.f_104203_ = Mth.m_14179_(w, model.f_102811_.f_104203_, -1.5707964f);
        model.f_102811_.f_104204_ = Mth.m_14179_(w, model.f_102811_.f_104204_, Mth.m_14179_(sweep, 0.95f, -1.0f));
        model.f_102811_.f_104205_ = Mth.m_14179_(w, model.f_102811_.f_104205_, 0f);
        // Left arm holds a wide guard; the legs set a wide, slash-ready stance.
        model.f_102812_.f_104203_ = Mth.m_14179_(w, model.f_102812_.f_104203_, 0.6f);
        model.f_102812_.f_104205_ = Mth.m_14179_(w, model.f_102812_.f_104205_, -0.35f);
        model.f_102813_.f_104203_ = Mth.m_14179_(w, model.f_102813_.f_104203_, -0.7f);
        model.f_102814_.f_104203_ = Mth.m_14179_(w, model.f_102814_.f_104203_, 0.7f);
    }

    private static void firePose(PlayerModel<?> model, double age) {
        // arms forward, the left one angled in toward the right.
        float w = (float) Mth.m_14008_(Math.min(age / 1.0, (FIRE_TICKS - age) / 4.0), 0.0, 1.0);
        model.f_102811_.f_104203_ = Mth.m_14179_(w, model.f_102811_.f_104203_, -1.5707964f);
        model.f_102811_.f_104204_ = Mth.m_14179_(w, model.f_102811_.f_104204_, -0.1f);
        model.f_102811_.f_104205_ = Mth.m_14179_(w, model.f_102811_.f_104205_, 0f);
        model.f_102812_.f_104203_ = Mth.m_14179_(w, model.f_102812_.f_104203_, -1.45f);
        model.f_102812_.f_104204_ = Mth.m_14179_(w, model.f_102812_.f_104204_, 0.85f);
        model.f_102812_.f_104205_ = Mth.m_14179_(w, model.f_102812_.f_104205_, 0f);
    }

    /**
     * Copies each base part's pose onto its matching overlay part; without this the sleeve and
     * pants layers would stay in the default pose.
     */
    private static void syncOverlays(PlayerModel<?> model) {
        model.f_102809_.m_104315_(model.f_102808_);
        model.f_103378_.m_104315_(model.f_102810_);
        model.f_103375_.m_104315_(model.f_102811_);
        model.f_103374_.m_104315_(model.f_102812_);
        model.f_103377_.m_104315_(model.f_102813_);
        model.f_103376_.m_104315_(model.f_102814_);
    }

    /**
     * Stops every record's sound before clearing, since the records hold the only references to
     * those sounds.
     */
    public static void clear() {
        for (Rec r : ACTIVE.values()) stopSound(r);
        ACTIVE.clear();
        SHOTS.clear();
        BURSTS.clear();
    }

    /**
     * Registered on the Forge event bus for the client only, so none of these hooks run on a
     * dedicated server.
     */
    @Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
    public static final class JajankenClientHooks {
        private JajankenClientHooks() {}

        @SubscribeEvent
        public static void onInput(MovementInputUpdateEvent e) {
            // Applies only to the local player's own charge record.
            if (!JajankenFx.localCharging()) return;

            // One input flag is cleared during any charge; the vow branch below also zeroes both
            // float fields and every other listed flag.
            e.getInput().f_108573_ = false;
            if (JajankenFx.localVowCharging()) {
                e.getInput().f_108567_ = 0f;
                e.getInput().f_108566_ = 0f;
                e.getInput().f_108568_ = false;
                e.getInput().f_108569_ = false;
                e.getInput().f_108570_ = false;
                e.getInput().f_108571_ = false;
                e.getInput().f_108572_ = false;
            }
        }

        @SubscribeEvent
        public static void onClientTick(TickEvent.ClientTickEvent e) {
            // Runs once per tick at the END phase and skips the loop entirely when there are no
            // records.
            if (e.phase != TickEvent.Phase.END || JajankenFx.ACTIVE.isEmpty()) return;
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91073_ == null) return;
            // Uses whole game ticks; cycles only need tick precision.
            long now = mc.f_91073_.m_46467_();

            // Replay the vow sound once every 72 ticks while a vow charge is held.
            for (Rec r : JajankenFx.ACTIVE.values()) {
                // A t0 in the future would give a negative cycle, so those records wait.
                if (!r.vow || r.mode != CHARGING || now < r.t0) continue;
                // For example, with a period of 72, 150 ticks after t0 gives cycle 2. A sound
                // plays only when this number grows past lastCycle.
                int cycle = (int) Math.floor((now - r.t0) / GonVow.CYCLE_PERIOD_TICKS);
                if (cycle <= r.lastCycle) continue;
                // Updated before the owner lookup, so a cycle missed while the owner is not loaded
                // is skipped, not retried.
                r.lastCycle = cycle;

                // The owner id may not match a loaded entity, in which case no sound is played
                // this cycle.
                Entity owner = mc.f_91073_.m_6815_(r.owner);
                if (owner == null) continue;
                JajankenFx.stopSound(r);
                // The previous sound is stopped first, so only one sound plays per record; it is
                // placed one block above the owner's position at volume 2.
                r.snd = new SimpleSoundInstance(HxHSounds.GON_VOW_ORB.get(), SoundSource.PLAYERS, 2.0f, 1.0f, RandomSource.m_216327_(), owner.m_20185_(), owner.m_20186_() + 1.0, owner.m_20189_());
                mc.m_91106_().m_120367_(r.snd);
            }
        }

        @SubscribeEvent
        public static void onLogout(ClientPlayerNetworkEvent.LoggingOut e) {
            // Entity ids from one session do not apply to the next world, so every record, sound,
            // shot and burst is dropped.
            clear();
        }
    }

}
