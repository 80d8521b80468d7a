package net.fendaza.addon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.fendaza.addon.network.AddonNetwork;
import net.fendaza.addon.network.PacketCardFx;
import net.fendaza.addon.network.PacketGumFx;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Hisoka's Bungee Gum.
 *
 * Three systems live here:
 *
 *  1. THE ROPE — a single line shot from his hand. When it touches a foe it
 *     sticks (+20 gum buildup). Then, by distance:
 *       - distance &gt; 10 : HE is pulled to them; if he can't pay, they are reeled in.
 *       - distance ≤ 10 : THEY are reeled in, spun around him and slammed into
 *         the floor in front of him; if he can't pay and they're over 4 blocks
 *         away, he pulls himself to them instead.
 *
 *  2. THE YANK and THE CARDS — a gum-stuck target can be reeled in for one
 *     heavy hit; a fan of three cards is thrown at mid range.
 *
 *  3. THE GUM DEBUFF — melee hits and gum hits add buildup. Past
 *     {@link Tuning#GUM_STAGES} the victim gets the gum effect for its stage,
 *     a tether to Hisoka, and is leashed to within 50 blocks of him. The
 *     meter decays once they go 8 s without a hit.
 */
final class HisokaGum {

    enum Phase { FLYING, ATTACHED, REEL, SELF_PULL }

    /** Phases of reeling a grabbed victim in and slamming them. */
    enum Reel { PULL, SPIN, LIFT, SLAM }

    static final class Rope {
        Phase phase = Phase.FLYING;
        Vec3 tip = Vec3.f_82478_;
        Vec3 dir = Vec3.f_82478_;
        int age;
        UUID entity;

        // REEL (victim comes to him, then is slammed)
        Reel reel = Reel.PULL;
        int reelTicks;
        int pullTicks;
        double angle;
        Vec3 slamTop = Vec3.f_82478_;      // top of the lift before the slam
        Vec3 slamGround = Vec3.f_82478_;   // impact point on the floor
        final Map<Integer, Integer> sweptAt = new java.util.HashMap<>();
    }

    /** A gum yank — a stuck target is dragged to just in front of Hisoka and hit. */
    static final class Yank {
        UUID target;
        int ticks;
    }

    /** Per-victim gum buildup staged 0..4 ({@code stage} = -1 until the first threshold). */
    static final class Mark {
        float meter;
        long lastHit;
        int stage = -1;
    }

    /** A thrown card, simulated here and mirrored to clients. */
    private static final class Card {
        int id;
        Vec3 pos = Vec3.f_82478_;
        Vec3 vel = Vec3.f_82478_;
        int age;          // ticks airborne
    }

    // Gum's colour.
    static final DustParticleOptions PINK = new DustParticleOptions(new Vector3f(0.92f, 0.42f, 0.84f), 1.1f);
    /** Card sparks. */
    private static final DustParticleOptions SPARK = new DustParticleOptions(new Vector3f(0.91f, 0.55f, 0.83f), 0.8f);

    /** Ticks at the moment of attach where the tip is "stuck" but not yet winching. */
    private static final int ATTACH_DELAY_TICKS = 4;
    /** Attach-distance threshold: >this → HE travels; ≤this → THEY travel. */
    private static final double FAR = 10.0;

    /** Monotonic card id so clients can track projectiles across ticks. */
    private static int nextCardId = 1;

    private final HisokaEntity npc;

    private Rope rope;
    private Yank yank;          // yank in flight
    private long readyAt;       // next rope allowed
    private long yankReadyAt;   // next yank allowed
    private long cardsReadyAt;  // next card barrage

    private final Map<UUID, Mark> marks = new HashMap<>();
    private final Map<UUID, Long> lastMelee = new HashMap<>();
    private final List<Card> cards = new ArrayList<>();
    private boolean cardsSent;  // we've ever sent cards (so we can clear them)

    /** Suppress self-proc while Hisoka's OWN Bungee Gum hits register. */
    boolean selfHurt;

    HisokaGum(HisokaEntity npc) {
        this.npc = npc;
    }

    /** True while the gum is actively holding a victim (blocks other skills elsewhere). */
    boolean busy() {
        // Only REEL and SELF_PULL count as busy. A FLYING or ATTACHED rope does not block other
        // skills.
        return yank != null || (rope != null && (rope.phase == Phase.REEL || rope.phase == Phase.SELF_PULL));
    }

    // ===== tick ======================================================================

    void tick(@Nullable LivingEntity target) {
        // Rope, yank and cards are simulated only on the server. On a client level this returns at
        // once.
        if (!(npc.m_9236_() instanceof ServerLevel level)) return;

        // If nen is lost mid-skill, the rope and the yank are dropped right away. Cards and marks
        // still tick below, so thrown cards land and buildup keeps decaying. The endYank(0) call
        // leaves the yank cooldown untouched.
        boolean nenOk = npc.m_6084_() && npc.canUseNen();
        if (!nenOk) {
            if (rope != null) release();                 // sealing/stun drops the line at once
            if (yank != null) endYank(0);
        } else {
            tickYank(level);                             // yank (owns its own movement)
            if (rope != null) {
                switch (rope.phase) {
                    case FLYING -> tickFlying(level);
                    case ATTACHED -> tickAttached(level);
                    case REEL -> tickReel(level);
                    case SELF_PULL -> tickSelfPull(level);
                }
            }
        }
        tickCards(level);                                // thrown cards keep flying; buildup continues
        tickMarks(level);
        // A new skill is never started while nen is unavailable, but the cleanup above still ran
        // this tick.
        if (!nenOk) return;

        // Don't open a new gum skill while already deploying one.
        if (target != null && rope == null && yank == null) think(level, target);
    }

    // ===== brain =====================================================================

    private void think(ServerLevel level, LivingEntity target) {
        if (npc.isAttacking()) return;
        long now = level.m_46467_();
        double dist = npc.m_20270_(target);
        boolean los = npc.m_142582_(target);
        RandomSource rnd = npc.m_217043_();

        // Punish anyone already gum-stuck — reel them in and hit them.
        Mark m = marks.get(target.m_20148_());
        // A target only counts as gum-stuck once its meter has reached the first stage (stage >=
        // 0). Below 4.5 blocks a yank is skipped, since the victim is already about where the yank
        // would drag them. The 1-in-8 roll also throttles the aura cost when a stuck target stays
        // in range.
        if (m != null && m.stage >= 0 && now >= yankReadyAt
                && dist > 4.5 && dist <= 50.0
                && rnd.m_188503_(8) == 0
                && startYank(level, target)) return;

        // Rope is the reliable ranged weapon — keep it the workhorse.
        if (now >= readyAt && los && dist >= 2.5 && dist <= 30.0
                && rnd.m_188503_(dist < 4.0 ? 40 : 12) == 0) {
            fire(level, target);
            return;
        }
        // Card barrage.
        if (now >= cardsReadyAt && los && dist >= 5.0 && dist <= 24.0
                && rnd.m_188503_(14) == 0) {
            throwCards(level, target);
        }
    }

    // ===== firing ====================================================================

    private void fire(ServerLevel level, LivingEntity target) {
        // The aura is paid before anything is built. If he can't pay, no rope exists and readyAt
        // is left as it is, so a retry is possible on the next roll.
        if (!npc.payAura(Tuning.GUM_THROW_COST)) return;
        Rope r = new Rope();
        Vec3 eye = npc.m_146892_();
        r.dir = BungeeGum.centerOf(target).m_82546_(eye).m_82541_();
        // The tip starts 0.6 blocks in front of the eye so the first sweep doesn't begin inside
        // his own hitbox.
        r.tip = eye.m_82549_(r.dir.m_82490_(0.6));
        rope = r;
        npc.m_21011_(InteractionHand.MAIN_HAND, true);
        npc.triggerPunchAnim();
        level.m_5594_(null, npc.m_20183_(), SoundEvents.f_11941_, SoundSource.HOSTILE, 1.2f, 0.7f);
        level.m_5594_(null, npc.m_20183_(), SoundEvents.f_12392_, SoundSource.HOSTILE, 1.0f, 1.5f);
        sendThread(-1, r.tip);
    }

    // ===== flying out ================================================================

    private void tickFlying(ServerLevel level) {
        Rope r = rope;
        r.age++;
        Vec3 from = r.tip;
        // The tip moves 3 blocks per tick. With the 1024 cap below (32 blocks squared), the line
        // is dropped after about 11 ticks in open air.
        Vec3 to = from.m_82549_(r.dir.m_82490_(Tuning.GUM_SPEED));

        // Blocks are traced first and the entity sweep is clipped to the wall hit, so the rope
        // can't grab anything behind a wall.
        HitResult wall = level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, npc));
        Vec3 end = wall.m_6662_() == HitResult.Type.MISS ? to : wall.m_82450_();

        var eh = ProjectileUtil.m_37304_(level, npc, from, end,
                new AABB(from, end).m_82400_(0.6), this::grabbable);
        // An entity hit beats a wall hit on the same tick, because the sweep already ends at the
        // wall.
        if (eh != null) {
            attach(level, r, eh.m_82443_(), eh.m_82450_());
            return;
        }
        if (wall instanceof BlockHitResult && wall.m_6662_() == HitResult.Type.BLOCK) {
            stickFx(level, wall.m_82450_());
            finish(Tuning.GUM_MISS_COOLDOWN_TICKS);
            return;
        }
        r.tip = to;
        // 1024 is squared distance: the line gives up once the tip is more than 32 blocks from his
        // eyes.
        if (r.tip.m_82557_(npc.m_146892_()) > Tuning.GUM_RANGE * Tuning.GUM_RANGE) {
            finish(Tuning.GUM_MISS_COOLDOWN_TICKS);
            return;
        }
        sendThread(-1, r.tip);
    }

    /** Foes only; no multipart pieces, nothing unpickable. */
    private boolean grabbable(Entity e) {
        // PartEntity pieces are left out so the rope sticks to a whole entity whose UUID can be
        // looked up again later.
        return npc.isFoe(e) && !(e instanceof PartEntity<?>) && e.m_6087_();
    }

    // ===== attached ==================================================================

    private void attach(ServerLevel level, Rope r, Entity e, Vec3 at) {
        r.phase = Phase.ATTACHED;
        r.entity = e.m_20148_();
        // The age counter is reused from zero for the attach delay and the 200-tick hold limit.
        r.age = 0;
        sendThread(e.m_19879_(), at);
        stickFx(level, at);
        // Only living targets gain buildup. Others can still be stuck to and reeled.
        if (e instanceof LivingEntity le) addBuildup(le, Tuning.GUM_BUILDUP_THREAD);
    }

    private void stickFx(ServerLevel level, Vec3 at) {
        level.m_8767_(PINK, at.f_82479_, at.f_82480_, at.f_82481_, 14, 0.25, 0.25, 0.25, 0.03);
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                SoundEvents.f_12391_, SoundSource.HOSTILE, 1.2f, 1.1f);
    }

    private void tickAttached(ServerLevel level) {
        Rope r = rope;
        r.age++;
        Entity obj = r.entity == null ? null : level.m_8791_(r.entity);
        // The victim is looked up again by UUID every tick. If it has died, unloaded or changed
        // dimension, the line is dropped with a short cooldown.
        if (obj == null || !obj.m_6084_() || obj.m_9236_() != level) { finish(Tuning.GUM_MISS_COOLDOWN_TICKS); return; }
        Vec3 end = BungeeGum.centerOf(obj);
        // The hold ends after 200 ticks (10 s), or when the victim is more than 48 blocks from his
        // eyes (compared squared).
        if (r.age > Tuning.GUM_HOLD_TICKS
                || end.m_82557_(npc.m_146892_()) > Tuning.GUM_SNAP_LENGTH * Tuning.GUM_SNAP_LENGTH) {
            finish(Tuning.GUM_MISS_COOLDOWN_TICKS);
            return;
        }
        npc.m_21573_().m_26573_();
        // Give the tip a couple of ticks to "stick" before the winch engages.
        if (r.age < ATTACH_DELAY_TICKS) return;

        double d = npc.m_20270_(obj);
        boolean can = movable(obj);
        // Each branch tries its preferred move first, then the other one as a fallback. The aura
        // check inside each start method decides which one wins.
        if (d > FAR) {
            // Far side: launch HIM at them; if he can't pay, the mob comes instead.
            if (startSelfPull(level, r)) return;
            if (can && startReel(level, r, obj)) return;
        } else {
            // Near side: the mob comes to HIM; if he can't pay, he pulls himself to them.
            if (can && startReel(level, r, obj)) return;
            // The near-side self-pull fallback needs more than 4 blocks, since a shorter dash
            // would end almost at once.
            if (d > 4.0 && startSelfPull(level, r)) return;
        }
        // This is reached when neither move could start, either for lack of aura or because the
        // victim isn't movable.
        finish(Tuning.GUM_MISS_COOLDOWN_TICKS);
    }

    /** Bosses and multipart pieces don't get reeled. */
    static boolean movable(Entity e) {
        return !(e instanceof EnderDragon) && !(e instanceof WitherBoss) && !(e instanceof PartEntity<?>);
    }

    // ===== REEL — THEY travel to him =================================================

    /**
     * THEY come to him, get spun around him, lifted and slammed into the
     * floor in front of him. Costs 200 aura.
     */
    private boolean startReel(ServerLevel level, Rope r, Entity obj) {
        if (!npc.payAura(Tuning.GUM_REEL_COST)) return false;
        // The victim is dismounted first. Otherwise the steering velocity would apply to a ridden
        // entity and it would stay put.
        if (obj.m_20159_()) obj.m_8127_();
        r.phase = Phase.REEL;
        r.reel = Reel.PULL;
        r.reelTicks = 0;
        Vec3 rel = BungeeGum.centerOf(obj).m_82546_(npc.m_20182_());
        // The starting orbit angle is the victim's current bearing from him, so the PULL phase
        // heads for the nearest point on the ring.
        r.angle = Math.atan2(rel.f_82481_, rel.f_82479_);
        sendThread(obj.m_19879_(), BungeeGum.centerOf(obj));
        npc.m_21011_(InteractionHand.MAIN_HAND, true);
        level.m_5594_(null, npc.m_20183_(), SoundEvents.f_12393_, SoundSource.HOSTILE, 1.5f, 0.6f);
        return true;
    }

    private void tickReel(ServerLevel level) {
        int cooldown = reel(npc, level, rope, npc::isFoe, this::hurt, 23.0f, 36.0f);
        if (cooldown > 0) finish(cooldown);
    }

    /** A gum hit by one caster: damage, a shove and gum buildup. */
    interface Hit {
        void hurt(LivingEntity e, float damage, Vec3 push, float buildup);
    }

    /** The caster's sounds: a player's, or a hostile mob's. */
    private static SoundSource sounds(Entity caster) {
        return caster instanceof Player ? SoundSource.PLAYERS : SoundSource.HOSTILE;
    }

    /**
     * One tick of the reel of the caster's rope: its foes take {@code spinDamage} from the spin and
     * up to {@code slamDamage} from the slam. Returns the rope cooldown once the reel ends (10 when
     * the victim is lost, 60 after the slam), else 0.
     */
    static int reel(LivingEntity caster, ServerLevel level, Rope r, Predicate<Entity> foe, Hit hit,
            float spinDamage, float slamDamage) {
        Entity obj = r.entity == null ? null : level.m_8791_(r.entity);
        if (obj == null || !obj.m_6084_() || obj.m_9236_() != level) return Tuning.GUM_MISS_COOLDOWN_TICKS;
        if (caster instanceof Mob m) {
            m.m_21573_().m_26573_();
            m.m_21563_().m_24960_(obj, 60f, 60f);
        }

        r.reelTicks++;
        Vec3 center = BungeeGum.centerOf(caster);
        switch (r.reel) {
            case PULL -> {
                Vec3 want = orbit(center, r.angle);
                steer(obj, want, 3.0, 0.35);
                // 4.0 is squared: within 2 blocks of the ring point, or after 30 ticks, the reel
                // moves on to the spin.
                if (BungeeGum.centerOf(obj).m_82557_(want) < 4.0 || r.reelTicks > Tuning.GUM_PULL_IN_MAX_TICKS) {
                    r.reel = Reel.SPIN;
                    r.reelTicks = 0;
                    level.m_5594_(null, caster.m_20183_(), SoundEvents.f_12317_, sounds(caster), 1.2f, 0.6f);
                }
            }
            case SPIN -> {
                // 0.9 rad per tick is about one turn every 7 ticks. The 40-tick spin gives about
                // 5.7 turns.
                r.angle += Tuning.GUM_SPIN_SPEED;
                steer(obj, orbit(center, r.angle), Tuning.GUM_SPIN_FOLLOW_SPEED, 1.0);
                spinHits(caster, r, obj, level, foe, hit, spinDamage);
                if (r.reelTicks % 8 == 0) {
                    level.m_5594_(null, caster.m_20183_(), SoundEvents.f_12317_, sounds(caster), 0.8f, 0.5f);
                }
                if (r.reelTicks >= Tuning.GUM_SPIN_TICKS) {
                    planSlam(caster, r, level);
                    r.reel = Reel.LIFT;
                    r.reelTicks = 0;
                }
            }
            case LIFT -> {
                steer(obj, r.slamTop, 3.2, 0.6);
                // The lift ends after 6 ticks even if the top isn't reached, so a blocked victim
                // can't stall the slam.
                if (r.reelTicks >= Tuning.GUM_LIFT_TICKS || BungeeGum.centerOf(obj).m_82557_(r.slamTop) < 1.5 * 1.5) {
                    r.reel = Reel.SLAM;
                    r.reelTicks = 0;
                    level.m_5594_(null, caster.m_20183_(), SoundEvents.f_12390_, sounds(caster), 1.4f, 0.5f);
                }
            }
            case SLAM -> {
                // The target is the floor point raised by half the victim's height, because steer
                // aims at the victim's center.
                Vec3 down = r.slamGround.m_82520_(0, obj.m_20206_() * 0.5, 0);
                steer(obj, down, Tuning.GUM_SLAM_SPEED, 1.0);
                // The 25-tick limit makes the slam land even if the victim never gets close to the
                // floor point.
                if (BungeeGum.centerOf(obj).m_82557_(down) < 1.5 * 1.5 || r.reelTicks > 25) {
                    impact(caster, r, obj, level, foe, hit, slamDamage);
                    return Tuning.GUM_SLAM_COOLDOWN_TICKS;
                }
            }
        }
        return 0;
    }

    /** A point on the orbit ring in the XZ plane. */
    private static Vec3 orbit(Vec3 center, double angle) {
        // Radius 5.5, raised 0.3 above his mid-height. For example, angle 0 puts the victim 5.5
        // blocks along +X from him.
        return center.m_82520_(Math.cos(angle) * Tuning.GUM_ORBIT_RADIUS,
                0.3, Math.sin(angle) * Tuning.GUM_ORBIT_RADIUS);
    }

    /**
     * Where the victim gets slammed: 5 blocks out in front of him, lifted up to
     * 4.5 blocks (or just under a ceiling) and brought back down to the floor
     * under that spot.
     */
    private static void planSlam(LivingEntity caster, Rope r, ServerLevel level) {
        Vec3 look = caster.m_20154_();
        Vec3 flat = new Vec3(look.f_82479_, 0, look.f_82481_);
        // When he looks nearly straight up or down the horizontal look is near zero, so +Z is used
        // as the slam direction.
        flat = flat.m_82556_() < 1.0E-4 ? new Vec3(0, 0, 1) : flat.m_82541_();
        Vec3 base = caster.m_20182_().m_82549_(flat.m_82490_(Tuning.GUM_SLAM_DISTANCE));
        Vec3 low = new Vec3(base.f_82479_, caster.m_20186_() + 0.5, base.f_82481_);
        HitResult ceiling = level.m_45547_(new ClipContext(low, low.m_82520_(0, Tuning.GUM_SLAM_HEIGHT, 0),
                ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, caster));
        r.slamTop = ceiling.m_6662_() == HitResult.Type.MISS
                ? low.m_82520_(0, Tuning.GUM_SLAM_HEIGHT, 0)
                : ceiling.m_82450_().m_82520_(0, -0.8, 0);
        // The floor is searched up to 14.5 below the top, which is 10 below the 0.5-raised start
        // when there's no ceiling.
        HitResult floor = level.m_45547_(new ClipContext(r.slamTop, r.slamTop.m_82520_(0, -14.5, 0),
                ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, caster));
        // No floor found — fall back to his own height.
        r.slamGround = floor.m_6662_() == HitResult.Type.MISS
                ? new Vec3(base.f_82479_, caster.m_20186_(), base.f_82481_)
                : floor.m_82450_();
    }

    /** Hit anyone the spinning victim sweeps into, once per half second each. */
    private static void spinHits(LivingEntity caster, Rope r, Entity obj, ServerLevel level, Predicate<Entity> foe,
            Hit hit, float damage) {
        double reach = Tuning.GUM_SPIN_HIT_RADIUS + obj.m_20205_() * 0.5;
        Vec3 oc = BungeeGum.centerOf(obj);
        for (LivingEntity e : level.m_45976_(LivingEntity.class,
                new AABB(oc, oc).m_82400_(reach + 1.5))) {
            if (e == obj || !foe.test(e)) continue;
            double lim = reach + e.m_20205_() * 0.5;
            if (BungeeGum.centerOf(e).m_82557_(oc) > lim * lim) continue;
            Integer last = r.sweptAt.get(e.m_19879_());
            // Entity ids and tick counts key the sweep map. A 10-tick gap is the half-second
            // per-victim repeat limit.
            if (last != null && caster.f_19797_ - last < Tuning.GUM_SPIN_HIT_GAP) continue;
            r.sweptAt.put(e.m_19879_(), caster.f_19797_);
            Vec3 out = BungeeGum.centerOf(e).m_82546_(BungeeGum.centerOf(caster));
            // A target exactly at his center gets a +Z shove instead of NaN from normalizing a
            // zero vector.
            out = out.m_82556_() < 1.0E-4 ? new Vec3(0, 0, 1) : out.m_82541_();
            hit.hurt(e, damage,
                    new Vec3(out.f_82479_ * 0.9, 0.3, out.f_82481_ * 0.9), Tuning.GUM_BUILDUP_SPIN);
            level.m_8767_(PINK, e.m_20185_(), e.m_20186_() + e.m_20206_() * 0.5, e.m_20189_(),
                    8, 0.3, 0.3, 0.3, 0.02);
            level.m_5594_(null, e.m_20183_(), SoundEvents.f_12391_, sounds(caster), 1.0f, 0.8f);
        }
    }

    /**
     * The slam lands. Every foe near the impact point takes a hit that falls
     * off with distance from it, and is knocked outward and up.
     */
    private static void impact(LivingEntity caster, Rope r, Entity obj, ServerLevel level, Predicate<Entity> foe,
            Hit hit, float base) {
        Vec3 at = r.slamGround;
        double radius = Tuning.GUM_SLAM_RADIUS;
        for (LivingEntity e : level.m_45976_(LivingEntity.class,
                new AABB(at, at).m_82400_(radius + 2.0))) {
            if (!foe.test(e)) continue;
            double dist = e.m_20182_().m_82554_(at);
            if (dist > radius + e.m_20205_() * 0.5) continue;
            // Full force right where they land; down to half at the rim.
            float falloff = (float) (1.0 - 0.5 * Math.min(1.0, dist / radius));
            Vec3 out = e.m_20182_().m_82546_(at);
            out = new Vec3(out.f_82479_, 0, out.f_82481_);
            // A foe exactly on the impact point gets only the vertical lift, with no sideways
            // push.
            out = out.m_82556_() < 1.0E-4 ? Vec3.f_82478_ : out.m_82541_();
            double kb = Tuning.GUM_SLAM_KNOCKBACK * falloff;
            hit.hurt(e, base * falloff, new Vec3(out.f_82479_ * kb, 0.5 + 0.3 * falloff, out.f_82481_ * kb),
                    Tuning.GUM_BUILDUP_SLAM);
        }
        level.m_8767_(ParticleTypes.f_123813_, at.f_82479_, at.f_82480_ + 0.3, at.f_82481_, 4,
                radius * 0.3, 0.2, radius * 0.3, 0.0);
        level.m_8767_(PINK, at.f_82479_, at.f_82480_ + 0.4, at.f_82481_, 70,
                radius * 0.4, 0.3, radius * 0.4, 0.06);
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                SoundEvents.f_11913_, sounds(caster), 1.3f, 1.5f);
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                SoundEvents.f_11668_, sounds(caster), 1.0f, 0.6f);
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                SoundEvents.f_12389_, sounds(caster), 1.5f, 0.7f);
        // Zeroing the victim's motion keeps the leftover slam velocity from carrying them on
        // through the floor.
        obj.m_20256_(Vec3.f_82478_);           // drop them flat where they landed
        obj.f_19864_ = true;
    }

    // ===== SELF PULL — HE travels to them ============================================

    private boolean startSelfPull(ServerLevel level, Rope r) {
        if (!npc.payAura(Tuning.GUM_PULL_COST)) return false;
        r.phase = Phase.SELF_PULL;
        r.pullTicks = 0;
        level.m_5594_(null, npc.m_20183_(), SoundEvents.f_12393_, SoundSource.HOSTILE, 1.5f, 1.4f);
        return true;
    }

    private void tickSelfPull(ServerLevel level) {
        int cooldown = selfPull(npc, level, rope);
        if (cooldown > 0) finish(cooldown);
    }

    /** One tick of the caster's dash to what the rope is stuck to. Returns the rope cooldown (20) once it ends, else 0. */
    static int selfPull(LivingEntity caster, ServerLevel level, Rope r) {
        Entity stuckTo = r.entity == null ? null : level.m_8791_(r.entity);
        if (stuckTo == null || !stuckTo.m_6084_() || stuckTo.m_9236_() != level) return Tuning.GUM_PULL_COOLDOWN_TICKS;

        r.pullTicks++;
        if (caster instanceof Mob m) {
            m.m_21573_().m_26573_();
            m.m_21563_().m_24960_(stuckTo, 60f, 60f);
        }
        Vec3 d = BungeeGum.centerOf(stuckTo).m_82546_(BungeeGum.centerOf(caster));
        double dist = d.m_82553_();
        double stop = 1.8 + stuckTo.m_20205_() * 0.5;
        // The dash ends at a stop distance that grows with the target's width, or after 50 ticks,
        // so an unreachable target can't pin him in flight.
        boolean done = dist <= stop || r.pullTicks > Tuning.GUM_PULL_MAX_TICKS;
        if (done) {
            // Arrived (or gave up) — bleed off most of the speed.
            caster.m_20256_(caster.m_20184_().m_82490_(0.25));
        } else {
            // Accelerating dash toward them.
            double speed = Math.min(Tuning.GUM_PULL_SPEED,
                    Tuning.GUM_PULL_START_SPEED + r.pullTicks * Tuning.GUM_PULL_RAMP);
            Vec3 v = d.m_82490_(speed / dist);
            // The extra 0.04 upward offsets part of gravity so the dash doesn't sag into the ground.
            caster.m_20334_(v.f_82479_, v.f_82480_ + 0.04, v.f_82481_);
        }
        // Fall distance is reset on each tick of the dash and on arrival, so the dash never
        // causes fall damage.
        caster.f_19789_ = 0;
        caster.f_19864_ = true;
        if (caster instanceof ServerPlayer p) p.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(p));
        return done ? Tuning.GUM_PULL_COOLDOWN_TICKS : 0;
    }

    // ===== YANK ======================================================================

    /**
     * Reels an already gum-stuck target to just in front of Hisoka, then lands
     * one heavy hit and knocks them away. Costs 250 aura.
     */
    private boolean startYank(ServerLevel level, LivingEntity target) {
        if (!npc.payAura(Tuning.GUM_YANK_COST)) return false;
        Yank y = new Yank();
        y.target = target.m_20148_();
        yank = y;
        if (target.m_20159_()) target.m_8127_();
        sendThread(target.m_19879_(), BungeeGum.centerOf(target));
        npc.m_21011_(InteractionHand.MAIN_HAND, true);
        npc.triggerPunchAnim();
        level.m_5594_(null, npc.m_20183_(), SoundEvents.f_12393_, SoundSource.HOSTILE, 1.5f, 0.5f);
        return true;
    }

    private void tickYank(ServerLevel level) {
        if (yank == null) return;
        Entity t = level.m_8791_(yank.target);
        if (!(t instanceof LivingEntity victim) || !victim.m_6084_() || victim.m_9236_() != level) {
            endYank(10);
            return;
        }
        yank.ticks++;
        npc.m_21573_().m_26573_();
        npc.m_21563_().m_24960_(victim, 60f, 60f);
        // Drag them to a spot 2 blocks in front of him.
        Vec3 spot = BungeeGum.centerOf(npc).m_82549_(npc.m_20154_().m_82490_(2.0));
        steer(victim, spot, 3.4, 0.5);
        // 2.5 is squared: within about 1.58 blocks of the spot, or after 40 ticks, the hit lands.
        if (BungeeGum.centerOf(victim).m_82557_(spot) < 2.5 || yank.ticks > Tuning.GUM_YANK_MAX_TICKS) {
            // One heavy hit and a shove away.
            Vec3 dir = victim.m_20182_().m_82546_(npc.m_20182_());
            dir = new Vec3(dir.f_82479_, 0, dir.f_82481_);
            // If the victim is at his exact position, the shove follows his look direction
            // instead.
            dir = dir.m_82556_() < 1.0E-4 ? npc.m_20154_() : dir.m_82541_();
            float dmg = 54.0f;
            hurt(victim, dmg, new Vec3(dir.f_82479_ * Tuning.GUM_YANK_KNOCKBACK, 0.55,
                    dir.f_82481_ * Tuning.GUM_YANK_KNOCKBACK), Tuning.GUM_BUILDUP_YANK);
            Vec3 at = BungeeGum.centerOf(victim);
            level.m_8767_(ParticleTypes.f_123813_, at.f_82479_, at.f_82480_, at.f_82481_, 3, 0.3, 0.3, 0.3, 0.0);
            level.m_8767_(PINK, at.f_82479_, at.f_82480_, at.f_82481_, 40, 0.5, 0.5, 0.5, 0.08);
            level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                    SoundEvents.f_12316_, SoundSource.HOSTILE, 1.5f, 0.6f);
            level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                    SoundEvents.f_11913_, SoundSource.HOSTILE, 1.0f, 1.6f);
            // A landed yank gives a 160-tick cooldown. A lost target (endYank(10)) gives only 10.
            endYank(HisokaTuning.YANK_COOLDOWN_TICKS);
        }
    }

    private void endYank(int cooldownTicks) {
        yank = null;
        AddonNetwork.sendToTrackingAndSelf(PacketGumFx.threadOff(npc.m_19879_()), npc);
        // A zero cooldown leaves yankReadyAt as it is. The forced drops use this.
        if (cooldownTicks > 0) yankReadyAt = npc.m_9236_().m_46467_() + cooldownTicks;
    }

    // ===== CARDS =====================================================================

    /**
     * Throws a fan of three cards at the target. Each flies straight and stops
     * at the first foe or wall it hits; a foe takes 13 damage and gum buildup.
     */
    private void throwCards(ServerLevel level, LivingEntity target) {
        if (!npc.payAura(Tuning.CARD_COST)) return;
        Vec3 eye = npc.m_146892_();
        Vec3 look = BungeeGum.centerOf(target).m_82546_(eye).m_82541_();
        for (int i = -1; i <= 1; i++) {
            // The three cards go out at -5°, 0° and +5° around the aim line.
            Vec3 d = rotY(look, Math.toRadians(Tuning.CARD_SPREAD_DEG) * i);
            Card k = new Card();
            k.id = nextCardId++;
            // Spawned just in front of his eyes, slightly lowered.
            k.pos = eye.m_82549_(d.m_82490_(0.9)).m_82520_(0, -0.25, 0);
            // 2.2 blocks per tick with the 30-tick lifetime gives a range of about 66 blocks.
            k.vel = d.m_82490_(Tuning.CARD_SPEED);
            cards.add(k);
        }
        npc.m_21011_(InteractionHand.MAIN_HAND, true);
        npc.triggerPunchAnim();
        level.m_5594_(null, npc.m_20183_(), SoundEvents.f_11687_, SoundSource.HOSTILE, 0.8f, 1.9f);
        level.m_5594_(null, npc.m_20183_(), SoundEvents.f_12317_, SoundSource.HOSTILE, 0.8f, 1.6f);
        // The card cooldown is 25 ticks. It is set only after the aura is paid.
        cardsReadyAt = level.m_46467_() + Tuning.CARD_COOLDOWN_TICKS;
    }

    private void tickCards(ServerLevel level) {
        if (cards.isEmpty()) {
            // Nothing in flight — make sure the client isn't rendering ghosts.
            if (cardsSent) {
                cardsSent = false;
                AddonNetwork.sendToTrackingAndSelf(
                        new PacketCardFx(npc.m_19879_(), new int[0], new float[0]), npc);
            }
            return;
        }
        var it = cards.iterator();
        while (it.hasNext()) {
            Card k = it.next();
            k.age++;
            if (k.age > Tuning.CARD_LIFE) { it.remove(); continue; }
            Vec3 from = k.pos;
            Vec3 to = from.m_82549_(k.vel);

            // Blocks first, so a card never reaches entities behind a wall.
            HitResult wall = level.m_45547_(new ClipContext(from, to,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, npc));
            Vec3 end = wall.m_6662_() == HitResult.Type.MISS ? to : wall.m_82450_();

            EntityHitResult eh = ProjectileUtil.m_37304_(level, npc, from, end,
                    new AABB(from, end).m_82400_(0.5),
                    t -> t instanceof LivingEntity && npc.isFoe(t));
            if (eh != null && eh.m_82443_() instanceof LivingEntity victim) {
                hurt(victim, 13.0f, Vec3.f_82478_, Tuning.GUM_BUILDUP_CARD);
                sparks(level, eh.m_82450_());
                it.remove();
                continue;
            }

            // Hit a wall — the card is spent.
            if (wall.m_6662_() == HitResult.Type.BLOCK) {
                sparks(level, wall.m_82450_());
                it.remove();
                continue;
            }
            k.pos = to;
        }

        // Broadcast every card still airborne.
        int n = Math.min(cards.size(), 64);
        int[] ids = new int[n];
        float[] d = new float[n * 6];
        for (int i = 0; i < n; i++) {
            Card k = cards.get(i);
            ids[i] = k.id;
            d[i * 6] = (float) k.pos.f_82479_;
            d[i * 6 + 1] = (float) k.pos.f_82480_;
            d[i * 6 + 2] = (float) k.pos.f_82481_;
            // Six floats per card: position, then velocity.
            d[i * 6 + 3] = (float) k.vel.f_82479_;
            d[i * 6 + 4] = (float) k.vel.f_82480_;
            d[i * 6 + 5] = (float) k.vel.f_82481_;
        }
        // A packet is sent even when every card was removed this tick, so clients drop the spent
        // cards right away.
        cardsSent = true;
        AddonNetwork.sendToTrackingAndSelf(
                new PacketCardFx(npc.m_19879_(), ids, d), npc);
    }

    private static void sparks(ServerLevel level, Vec3 at) {
        level.m_8767_(SPARK, at.f_82479_, at.f_82480_, at.f_82481_, 4, 0.12, 0.12, 0.12, 0.02);
    }

    /** Horizontal-plane rotation about +Y (card fan). */
    private static Vec3 rotY(Vec3 v, double a) {
        double c = Math.cos(a);
        double s = Math.sin(a);
        return new Vec3(v.f_82479_ * c + v.f_82481_ * s, v.f_82480_, -v.f_82479_ * s + v.f_82481_ * c);
    }

    // ===== MARKS + gum-debuff tethers ================================================

    /** Every melee hit on a victim lands Bungee Gum on them (free; at most once per 10 ticks each). */
    void onMeleeHit(LivingEntity victim) {
        // Gum hits run through hurt(), which sets selfHurt, so they don't also count as melee
        // buildup here.
        if (selfHurt || !npc.canUseNen()) return;
        long now = victim.m_9236_().m_46467_();
        Long last = lastMelee.get(victim.m_20148_());
        // The gap is measured in the victim's level game time, so 10 ticks is half a second.
        if (last != null && now - last < 10L) return;
        lastMelee.put(victim.m_20148_(), now);
        addBuildup(victim, Tuning.GUM_BUILDUP_MELEE);
    }

    /** Adds gum buildup to a living foe, capped at 100. */
    private void addBuildup(LivingEntity victim, float amount) {
        // The victim must still be a living foe. Hisoka, dead entities and armor stands never gain
        // a mark.
        if (victim == npc || !victim.m_6084_() || victim instanceof ArmorStand || !npc.isFoe(victim)) return;
        Mark m = marks.computeIfAbsent(victim.m_20148_(), k -> new Mark());
        // The meter is capped at 100, so for example 90 + 20 gives 100.
        m.meter = Math.min(Tuning.GUM_BUILDUP_MAX, m.meter + amount);
        m.lastHit = victim.m_9236_().m_46467_();
    }

    /** Highest gum stage reached by a meter total ({@code -1} = none). */
    static int stageOf(float meter) {
        // The search runs from the highest threshold down, so this returns the highest stage
        // reached. It assumes GUM_STAGES is ascending.
        for (int i = Tuning.GUM_STAGES.length - 1; i >= 0; i--) {
            if (meter >= Tuning.GUM_STAGES[i]) return i;
        }
        return -1;
    }

    /**
     * Decays each victim's meter once they've gone 8 s without a hit, keeps the
     * gum effect and the tether visuals refreshed for their stage, and leashes
     * them to within 50 blocks of Hisoka.
     */
    private void tickMarks(ServerLevel level) {
        if (marks.isEmpty()) {
            // With no marks, the melee throttle map is cleared every 200 ticks so it can't grow
            // without bound.
            if (!lastMelee.isEmpty() && npc.f_19797_ % 200 == 0) lastMelee.clear();
            return;
        }
        tickMarks(npc, level, marks);
    }

    /** The same for the marks of any caster: a player's gum is leashed to him in the same way. */
    static void tickMarks(LivingEntity caster, ServerLevel level, Map<UUID, Mark> marks) {
        var it = marks.entrySet().iterator();
        while (it.hasNext()) {
            var en = it.next();
            Mark m = en.getValue();
            Entity ve = level.m_8791_(en.getKey());
            // If Hisoka himself dies, every mark is lifted. An entity that can't be found is just
            // removed, since it can't be reached.
            if (!(ve instanceof LivingEntity victim) || !victim.m_6084_() || !caster.m_6084_()) {
                if (ve instanceof LivingEntity gone) lift(gone);
                it.remove();
                continue;
            }
            long t = level.m_46467_();
            // Without a hit for 8 s the meter drains 2 per second.
            if (t - m.lastHit > Tuning.GUM_DECAY_DELAY_TICKS && t % 20 == 0) {
                m.meter -= Tuning.GUM_DECAY_PER_SECOND;
            }
            if (m.meter <= 0f) {
                lift(victim);
                it.remove();
                continue;
            }
            int stage = stageOf(m.meter);
            if (stage != m.stage) {
                // The "sticky" message is sent only on the first stage reached, not on later stage
                // changes.
                boolean first = m.stage < 0;
                m.stage = stage;
                if (stage < 0) {
                    lift(victim);   // dropped back below the first threshold — tether off
                    // The mark stays in the map at stage -1, so buildup goes on from its current
                    // meter.
                    continue;
                }
                HatsuEffects.applyGum(victim, 60, stage, true);
                AddonNetwork.sendToTrackingAndSelf(PacketGumFx.tether(victim.m_19879_(), caster.m_19879_(), stage), victim);
                if (first && caster instanceof ServerPlayer sp) {
                    sp.m_5661_(Component.m_237113_("§dBungee Gum: §f" + victim.m_7755_().getString()
                            + " §dis tethered"), true);
                }
                if (first && victim instanceof ServerPlayer vp) {
                    vp.m_5661_(Component.m_237113_("§dSomething sticky is clinging to you..."), true);
                }
            }
            if (stage < 0) continue;
            // The effect is reapplied every 10 ticks with a 60-tick duration, so it never runs out
            // while the stage holds.
            if (t % 10 == 0) HatsuEffects.applyGum(victim, 60, stage, true);
            if (t % 100 == 0) {
                AddonNetwork.sendToTrackingAndSelf(PacketGumFx.tether(victim.m_19879_(), caster.m_19879_(), stage), victim);
            }

            // Leash: past 50 blocks they're pulled back; more than 10 blocks past
            // that, they're put straight back at 49 blocks.
            Vec3 cv = BungeeGum.centerOf(caster);
            Vec3 out = BungeeGum.centerOf(victim).m_82546_(cv);
            double dist = out.m_82553_();
            double range = Tuning.GUM_TETHER_RANGE;
            // The 1.0E-4 check guards the divide below, though it can't matter once dist is over
            // 50.
            if (dist <= range || dist < 1.0E-4) continue;
            Vec3 outDir = out.m_82490_(1.0 / dist);
            double over = dist - range;
            if (over > Tuning.GUM_TETHER_SNAP_OVER) {
                // Pinned at 49 blocks (1-block safety margin), at his height.
                Vec3 to = caster.m_20182_().m_82520_(outDir.f_82479_ * (range - 1.0), 0,
                        outDir.f_82481_ * (range - 1.0));
                if (victim instanceof ServerPlayer vp) {
                    // Players are moved through their connection so the client accepts the
                    // teleport. Other entities are just repositioned.
                    vp.f_8906_.m_9774_(to.f_82479_, caster.m_20186_(), to.f_82481_, vp.m_146908_(), vp.m_146909_());
                } else {
                    victim.m_7678_(to.f_82479_, caster.m_20186_(), to.f_82481_, victim.m_146908_(), victim.m_146909_());
                }
                continue;
            }
            // Just past 50: strip the outward velocity and add an inward pull that
            // grows with how far past the line they are.
            Vec3 v = victim.m_20184_();
            double outward = v.m_82526_(outDir);
            // Only the outward part of their velocity is removed. Sideways and inward motion are
            // kept.
            if (outward > 0) v = v.m_82546_(outDir.m_82490_(outward));
            // The inward pull is 0.12 plus 0.2 per block past the line, capped at 1.5. For
            // example, 5 blocks over gives a pull of 1.12.
            v = v.m_82546_(outDir.m_82490_(Math.min(1.5, 0.12 + over * 0.20)));
            victim.m_20256_(v);
            victim.f_19864_ = true;
            if (victim instanceof ServerPlayer vp) {
                // Players simulate their own movement, so their new velocity has to be pushed to
                // the client to take effect.
                vp.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(vp));
            }
            if (victim instanceof Mob mob) mob.m_21573_().m_26573_();
        }
    }

    static void lift(LivingEntity victim) {
        HatsuEffects.removeGum(victim);
        AddonNetwork.sendToTrackingAndSelf(PacketGumFx.tetherOff(victim.m_19879_()), victim);
    }

    static Entity find(MinecraftServer server, UUID id) {
        for (ServerLevel l : server.m_129785_()) {
            Entity e = l.m_8791_(id);
            if (e != null) return e;
        }
        return null;
    }

    // ===== engine ====================================================================

    /** Velocity-steer an entity to {@code target}. */
    static void steer(Entity e, Vec3 target, double maxSpeed, double gain) {
        // Flag living entities as being dragged by the gum.
        if (e instanceof LivingEntity) BungeeGum.markDrawn(e);
        Vec3 d = target.m_82546_(BungeeGum.centerOf(e));
        double len = d.m_82553_();
        // Speed is gain times distance, capped at maxSpeed. For example, 10 blocks away with gain
        // 0.35 and max 3.0 gives 3.0. At 2 blocks it gives 0.7. Near zero the entity is held
        // still.
        Vec3 v = len < 1.0E-4 ? Vec3.f_82478_ : d.m_82490_(Math.min(maxSpeed, len * gain) / len);
        e.m_20256_(v);
        e.f_19864_ = true;
        // Fall distance is reset so being dragged or slammed never adds fall damage.
        e.f_19789_ = 0;
        if (e instanceof ServerPlayer p) {
            p.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(p));
        }
        // The mob's pathing is stopped so its own navigation doesn't fight the steering velocity.
        if (e instanceof Mob m) m.m_21573_().m_26573_();
    }

    /** A gum hit: damage through Vows, a shove, and gum buildup. */
    private void hurt(LivingEntity e, float damage, Vec3 push, float buildup) {
        // selfHurt is raised around the damage call so the melee hook doesn't add a second dose of
        // buildup. The finally block clears it even if the damage call throws.
        selfHurt = true;
        try {
            Vows.hatsuHurt(e, npc.m_269291_().m_269333_(npc), damage);
        } finally {
            selfHurt = false;
        }
        e.m_5997_(push.f_82479_, push.f_82480_, push.f_82481_);
        e.f_19864_ = true;
        addBuildup(e, buildup);
    }

    private void sendThread(int targetEntity, Vec3 point) {
        AddonNetwork.sendToTrackingAndSelf(PacketGumFx.thread(npc.m_19879_(), targetEntity, point), npc);
    }

    private void finish(int cooldownTicks) {
        release();
        // As with yanks, a zero cooldown leaves the rope timer as it is.
        if (cooldownTicks > 0) readyAt = npc.m_9236_().m_46467_() + cooldownTicks;
    }

    void release() {
        if (rope == null) return;
        rope = null;
        AddonNetwork.sendToTrackingAndSelf(PacketGumFx.threadOff(npc.m_19879_()), npc);
    }

    /** Drops the rope, the yank, all cards and every gum mark. */
    void clear() {
        if (rope != null) release();
        if (yank != null) endYank(0);
        if (!cards.isEmpty() || cardsSent) {
            // Tell clients to drop any cards still shown.
            cards.clear();
            cardsSent = false;
            AddonNetwork.sendToTrackingAndSelf(
                    new PacketCardFx(npc.m_19879_(), new int[0], new float[0]), npc);
        }
        MinecraftServer server = npc.m_20194_();
        for (UUID id : marks.keySet()) {
            // Without a server the victims can't be looked up, so their effects aren't lifted, but
            // the marks are still cleared.
            if (server == null) break;
            Entity ve = find(server, id);
            if (ve instanceof LivingEntity victim) lift(victim);
        }
        marks.clear();
        lastMelee.clear();
    }
}
