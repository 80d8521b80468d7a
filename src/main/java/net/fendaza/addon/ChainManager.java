/*
 * Server-side logic for a chain-based ability kit: a sweeping strike, a held healing tether, and a
 * jail that pins one target, plus marks that let the jail reach enemies the sweep has struck. The
 * public entry points (sweep, holyChain, chainJail, setZHeld, emperorTime) check kit, level,
 * cooldown and energy before starting an effect, and the per-player tick moves each running effect
 * forward and counts cooldowns down. Per-player progress sits in a State held in a weak map, while
 * JAILED and MARKED are shared by all players so any player's checks can see who is jailed or
 * marked. Visuals, cooldown bars and marks reach clients as network packets, and clear undoes a
 * player's tether, jail and marks.
 */
package net.fendaza.addon;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.fendaza.abilities.Combat;
import net.fendaza.addon.client.ChainFx;
import net.fendaza.utils.AllianceUtils;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ChainManager {

    /**
     * Kit id that Combat must report for any chain ability to pass the gate.
     */
    public static final int CHAINS_KIT = 8;

    public static final int SWEEP_MIN_LEVEL = 10;
    public static final int HOLY_MIN_LEVEL = 15;
    public static final int JAIL_MIN_LEVEL = 20;

    /**
     * Energy costs are charged once at cast; the jail also drains JAIL_UPKEEP every 20 ticks while
     * it holds.
     */
    private static final float SWEEP_COST = 100f;
    private static final float HOLY_COST = 150f;
    private static final float JAIL_COST = 300f;
    private static final float JAIL_UPKEEP = 15f;

    /**
     * Cooldowns in ticks, so SWEEP_CD of 30 shows as "1.5s" through formatSeconds.
     */
    private static final int SWEEP_CD = 30;
    private static final int HOLY_CD = 100;
    private static final int JAIL_CD = 400;

    private static final int JAIL_BASE_TICKS = 20;

    /**
     * The sweep deals damage over SWEEP_TICKS ticks; the retract ticks only lengthen the client
     * animation sent with the SWEEP effect.
     */
    private static final int SWEEP_TICKS = 6;
    private static final int SWEEP_RETRACT_TICKS = 8;

    private ChainManager() {
    }

    /**
     * Mutable per-player progress. A negative sweepTick means no sweep is running, and a non-null
     * jailTarget means a jail is being held.
     */
    private static final class State {
        int sweepCd, holyCd, jailCd;

        int sweepTick = -1;
        Vec3 sweepDir = Vec3.f_82478_;
        Vec3 sweepSide = Vec3.f_82478_;
        double sweepSign = 1;
        /**
         * Entity ids already struck in the current sweep, so each entity takes damage at most once
         * per swing.
         */
        final Set<Integer> sweepHit = new HashSet<>();

        UUID jailTarget;
        boolean holyOn;
        boolean zDown;
        UUID holyTarget;
        int holyTick;
        int jailTicks;
        boolean jailSecret;

        /**
         * Insertion-ordered, so the first element is always the oldest mark and is the one evicted
         * when MARK_MAX is passed.
         */
        final Set<UUID> marks = new java.util.LinkedHashSet<>();
    }

    /**
     * Keyed weakly by the player object, so an entry can be dropped once that player object is no
     * longer referenced; state creates one on first use.
     */
    private static final Map<Player, State> STATES = new WeakHashMap<>();
    private static State state(Player p) {
        return STATES.computeIfAbsent(p, k -> new State());
    }

    private static final double SWEEP_HALF_ARC = Math.toRadians(70.0);
    private static final int HOLY_FX_TICKS = 30;

    public static final double MARK_JAIL_RANGE = 15.0;
    private static final int MARK_MAX = 5;

    /**
     * Maps a jailed entity's UUID to the UUID of the player holding the jail.
     */
    private static final Map<UUID, UUID> JAILED = new ConcurrentHashMap<>();
    /**
     * Maps a marked entity's UUID to its Mark; a victim has at most one owner, and a later marker
     * takes it over.
     */
    private static final Map<UUID, Mark> MARKED = new ConcurrentHashMap<>();

    private static final float HOLY_HEAL = 1f;
    private static final int HOLY_PULSE = 20;
    private static final float HOLY_UPKEEP = 0f;
    private static final double HOLY_BREAK_RANGE = 20.0;
    private static final int HOLY_RELEASE_CD = 20;
    /**
     * 20 ticks per second for 60 seconds for 30 minutes, giving 36000 ticks; the tether effect is
     * sent with this length and ended explicitly by HOLY_END.
     */
    private static final int HOLY_FX_MAX = 20 * 60 * 30;

    public static boolean isJailed(net.minecraft.world.entity.Entity e) {
        return e != null && JAILED.containsKey(e.m_20148_());
    }

    public static boolean isJailing(Player p) {
        State s = p == null ? null : STATES.get(p);
        return s != null && s.jailTarget != null;
    }

    /**
     * Returns true, and tells the player why, while that player holds a jail; sweep and holyChain
     * refuse to start during that time.
     */
    private static boolean jailLock(ServerPlayer sp) {
        if (!isJailing(sp)) return false;
        sp.m_5661_(Component.m_237113_("§cChain Jail is active: release it first"), true);
        return true;
    }

    private static void castSwing(ServerPlayer sp) {
        sp.m_21011_(InteractionHand.MAIN_HAND, true);
    }

    public static boolean canUseChains(Combat c) {
        return c.getCurrentKit() == CHAINS_KIT;
    }

    /**
     * Checks the kit first, then the level, so a player on another kit gets the kit message even
     * when their level is also too low.
     */
    private static boolean gate(ServerPlayer sp, Combat c, int minLevel, String name) {
        if (!canUseChains(c)) {
            sp.m_5661_(Component.m_237113_("§cYour Hatsu is not the Chains"), true);
            return false;
        }
        if (c.getHatsuLevel() < minLevel) {
            sp.m_5661_(Component.m_237113_("§c" + name + " unlocks at Level " + minLevel), true);
            return false;
        }
        return true;
    }

    /**
     * Returns true and shows the remaining time when ticksLeft is positive; zero or negative means
     * ready.
     */
    public static boolean onCooldown(ServerPlayer sp, String name, int ticksLeft) {
        if (ticksLeft <= 0) return false;
        sp.m_5661_(Component.m_237113_("§c" + name + " is recovering (" + formatSeconds(ticksLeft) + ")"), true);
        return true;
    }

    /**
     * Sends the client a cooldown display; the server-side countdown lives in State and is
     * decremented in tick.
     */
    public static void startCooldown(ServerPlayer sp, String name, int ticks) {
        if (ticks <= 0) return;
        net.fendaza.addon.network.AddonNetwork.sendToPlayer(
                new net.fendaza.addon.network.PacketCooldown(name, ticks), sp);
    }

    public static void clearCooldowns(ServerPlayer sp) {
        net.fendaza.addon.network.AddonNetwork.sendToPlayer(
                net.fendaza.addon.network.PacketCooldown.clearAll(), sp);
    }

    /**
     * Uses the root locale so the decimal point is always a dot, e.g. 100 ticks becomes "5.0s".
     */
    public static String formatSeconds(int ticks) {
        return String.format(java.util.Locale.ROOT, "%.1fs", ticks / 20.0);
    }

    /**
     * Checks before consuming, so a refusal costs nothing.
     */
    private static boolean pay(ServerPlayer sp, Combat c, float cost) {
        if (c.getCurrentEnergy() < cost) {
            sp.m_5661_(Component.m_237113_("§cNot enough energy"), true);
            return false;
        }
        c.consumeEnergy(cost);
        return true;
    }

    /**
     * Dowsing Chain: a short, swift sideways sweep arcing out like a chain
     */
    public static void sweep(ServerPlayer sp) {
        Combat c = Combat.get(sp);
        if (c == null) return;
        // Energy is paid last, so any earlier refusal (locked, running, cooling down, jailed)
        // leaves energy untouched.
        if (!gate(sp, c, SWEEP_MIN_LEVEL, "Dowsing Chain")) return;
        if (jailLock(sp)) return;
        State s = state(sp);
        // A sweep already in progress blocks a new one even when the cooldown has expired.
        if (s.sweepTick >= 0) return;
        if (onCooldown(sp, "Dowsing Chain", s.sweepCd)) return;
        if (isJailed(sp)) return;
        if (!pay(sp, c, SWEEP_COST)) return;

        s.sweepCd = SWEEP_CD;
        startCooldown(sp, "Dowsing Chain", SWEEP_CD);
        castSwing(sp);

        s.sweepTick = 0;
        s.sweepHit.clear();
        s.sweepDir = sp.m_20154_().m_82541_();
        // (-z, 0, x) is the horizontal vector at a right angle to the look direction; looking
        // straight up or down makes it zero length, so a fixed axis stands in.
        Vec3 flat = new Vec3(-s.sweepDir.f_82481_, 0, s.sweepDir.f_82479_);
        if (flat.m_82556_() < 1.0E-6) flat = new Vec3(1, 0, 0);
        s.sweepSide = flat.m_82541_();
        // Randomly picks whether the arc swings from left to right or the reverse.
        s.sweepSign = sp.m_217043_().m_188499_() ? 1.0 : -1.0;

        fx(sp, ChainFx.Kind.SWEEP, 0, SWEEP_TICKS + SWEEP_RETRACT_TICKS, (float) s.sweepDir.f_82479_, (float) s.sweepDir.f_82480_, (float) s.sweepDir.f_82481_, (float) s.sweepSign, (float) sweepRange(c));
        playSound(sp, SoundEvents.f_11745_, 1.0F, 1.3F);
    }

    /**
     * Grows 0.1 block per level from 8 and caps at 14, e.g. level 30 gives 11 and any level from
     * 60 on gives 14.
     */
    private static double sweepRange(Combat c) {
        return Math.min(14, 8 + c.getHatsuLevel() * 0.1);
    }

    /**
     * Level 20 gives 6 + 5 = 11 before the emperor boost and vow multiplier are applied.
     */
    private static float sweepDamage(ServerPlayer sp, Combat c) {
        return (6f + c.getHatsuLevel() * 0.25f) * boost(sp) * Vows.power(sp, "chain_sweep");
    }

    /**
     * Cosine easing across the arc: tick 0 gives -70°, tick 3 gives 0.5 - 0.5·cos(π/2) = 0.5 so
     * 0°, and tick 6 or later is clamped to +70°.
     */
    private static double sweepAngleAt(double tick) {
        double x = Math.max(0, Math.min(1, tick / (double) SWEEP_TICKS));
        return -SWEEP_HALF_ARC + 2 * SWEEP_HALF_ARC * (0.5 - 0.5 * Math.cos(Math.PI * x));
    }

    /**
     * Each tick sweeps the wedge between the angles at sweepTick and sweepTick + 1, so over
     * SWEEP_TICKS ticks the whole 140° arc is covered without gaps.
     */
    private static void tickSweep(ServerPlayer sp, Combat c, State s) {
        if (s.sweepTick < 0 || !(sp.m_9236_() instanceof ServerLevel level)) return;
        double a0 = sweepAngleAt(s.sweepTick);
        double a1 = sweepAngleAt(s.sweepTick + 1);

        // The reach extends quickly: tick 0 gives out 0.55 and a range factor of 1 - 0.45² ≈ 0.80,
        // tick 1 gives 0.95 and ≈ 0.9975, and from tick 2 on the full range.
        double out = Math.min(1.0, 0.15 + (s.sweepTick + 1) / 2.5);
        double range = sweepRange(c) * (1.0 - (1.0 - out) * (1.0 - out));

        // The direction is re-read every tick so the arc follows the player's turning; when the
        // horizontal side is degenerate the previous side is kept.
        s.sweepDir = sp.m_20154_().m_82541_();
        Vec3 flat = new Vec3(-s.sweepDir.f_82481_, 0, s.sweepDir.f_82479_);
        s.sweepSide = (flat.m_82556_() < 1.0E-6) ? s.sweepSide : flat.m_82541_();
        double am = (a0 + a1) * 0.5;
        Vec3 side = s.sweepSide.m_82490_(s.sweepSign);
        Vec3 dir = s.sweepDir.m_82490_(Math.cos(am)).m_82549_(side.m_82490_(Math.sin(am)));
        Vec3 origin = sp.m_20182_().m_82520_(0, sp.m_20206_() * 0.6, 0);
        // Normal to the plane of the sweep, used to reject targets too far above or below the
        // swinging chain.
        Vec3 normal = s.sweepDir.m_82537_(side);

        AABB box = sp.m_20191_().m_82377_(range, range, range);
        for (LivingEntity e : level.m_45976_(LivingEntity.class, box)) {
            if (e == sp || !e.m_6084_() || s.sweepHit.contains(e.m_19879_())) continue;
            if (AllianceUtils.isAlly(e, sp)) continue;
            // Measures from the player's chest height to the target's mid-height and projects onto
            // the sweep plane to get a planar distance and angle.
            Vec3 to = e.m_20182_().m_82520_(0, e.m_20206_() * 0.5, 0).m_82546_(origin);
            double along = to.m_82526_(s.sweepDir);
            double across = to.m_82526_(side);
            double dist = Math.sqrt(along * along + across * across);
            if (dist > range) continue;
            if (Math.abs(to.m_82526_(normal)) > 1.3 + e.m_20206_() * 0.5) continue;
            double a = Math.atan2(across, along);
            // Widens the wedge by the target's apparent half-width, e.g. width 0.6 at distance 5
            // adds atan(0.3/5) ≈ 0.06 to the fixed 0.06 for about 0.12 radians; distance is
            // floored at 0.5 so a close target does not blow up the angle.
            double margin = 0.06 + Math.atan2(e.m_20205_() * 0.5, Math.max(dist, 0.5));
            if (a < a0 - margin || a > a1 + margin) continue;

            s.sweepHit.add(e.m_19879_());
            Vows.hatsuHurt(e, level.m_269111_().m_269075_(sp), sweepDamage(sp, c));
            // Marks only a target that survived the hit and only while the player's "in" flag is
            // set.
            if (e.m_6084_() && inActive(sp)) mark(sp, s, e);
            Vec3 push = dir.m_82490_(0.4).m_82520_(0, 0.15, 0);
            e.m_5997_(push.f_82479_, push.f_82480_, push.f_82481_);
            // Flags the entity as hurt so the knockback just applied is picked up as a motion
            // change.
            e.f_19864_ = true;
            level.m_8767_(ParticleTypes.f_123797_, e.m_20185_(), e.m_20186_() + e.m_20206_() * 0.5, e.m_20189_(), 8, 0.3, 0.3, 0.3, 0.1);
        }

        // The counter advances after the hit test, so tick values 0 to SWEEP_TICKS - 1 each sweep
        // one wedge before the sweep ends.
        if (++s.sweepTick >= SWEEP_TICKS) {
            s.sweepTick = -1;
            playSound(sp, SoundEvents.f_11744_, 0.9F, 1.5F);

            // Checked only when the sweep finishes, so hits on any tick count.
            if (s.sweepHit.isEmpty() && Vows.has(sp, "chain_sweep_v3")) {
                net.fendaza.addon.Vows.breakVow(sp, "Dowsing Chain hit no one");
            }
        }
    }

    /**
     * Holy Chain: hold Z to keep a healing chain on the ally you look at, or on yourself
     */
    public static void holyChain(ServerPlayer sp) {
        Combat c = Combat.get(sp);
        if (c == null) return;
        if (!gate(sp, c, HOLY_MIN_LEVEL, "Holy Chain")) return;
        if (jailLock(sp)) return;
        State s = state(sp);
        if (isJailed(sp)) return;
        if (!(sp.m_9236_() instanceof ServerLevel level)) return;
        if (s.holyOn) return;
        if (onCooldown(sp, "Holy Chain", s.holyCd)) return;

        // Defaults to the caster; an ally under the crosshair within 14 blocks replaces it.
        LivingEntity target = sp;
        Entity looked = rayEntity(sp, 14, e -> e instanceof LivingEntity le && le != sp && AllianceUtils.isAlly(le, sp));
        if (looked instanceof LivingEntity le) target = le;
        // Self-targeting is refused outright under one vow and breaks the other vow; with neither
        // vow it is allowed.
        if (target == sp) {
            if (Vows.has(sp, "holy_chain_l2")) {
                sp.m_5661_(Component.m_237113_("§cHoly Chain can never be used on myself: look at an ally"), true);
                return;
            }
            if (Vows.has(sp, "holy_chain_v3")) {
                Vows.breakVow(sp, "I used Holy Chain on myself");
                return;
            }
        }

        s.holyOn = true;
        s.holyTarget = target.m_20148_();
        s.holyTick = 0;
        // Marked held at cast so the tether survives until a release report arrives through
        // setZHeld.
        s.zDown = true;
        castSwing(sp);
        fx(sp, ChainFx.Kind.HOLY, target.m_19879_(), HOLY_FX_MAX, 0, 0, 0);
        playSound(sp, SoundEvents.f_144243_, 1.0F, 1.0F);
        sp.m_5661_(Component.m_237113_("§6Holy Chain: " + (target == sp ? "self" : target.m_7755_().getString()) + " (hold Z)"), true);
    }

    /**
     * Only records the key state; tickHoly ends the tether on the next tick once this is false.
     */
    public static void setZHeld(ServerPlayer sp, boolean held) {
        State s = state(sp);

        s.zDown = held;
    }

    private static void tickHoly(ServerPlayer sp, Combat c, State s) {
        if (!s.holyOn) return;
        if (!(sp.m_9236_() instanceof ServerLevel level)) {
            endHoly(sp, s, null);
            return;
        }
        Entity ent = level.m_8791_(s.holyTarget);

        // Checked before the target checks, so letting go of the key ends the tether silently,
        // while losing the target shows the released message.
        if (!s.zDown) {
            endHoly(sp, s, null);
            return;
        }

        // A self-tether is exempt from the 20-block limit; distances are compared squared to avoid
        // a square root.
        if (!(ent instanceof LivingEntity target) || !target.m_6084_() || target.m_9236_() != level || (target != sp && target.m_20280_(sp) > HOLY_BREAK_RANGE * HOLY_BREAK_RANGE) || isJailed(sp)) {
            endHoly(sp, s, "§7Holy Chain released");
            return;
        }

        // Heals once every HOLY_PULSE ticks, i.e. on holyTick 20, 40, 60 and so on.
        if (++s.holyTick % HOLY_PULSE == 0) {
            if (HOLY_HEAL > 0) target.m_5634_(HOLY_HEAL);
            level.m_8767_(ParticleTypes.f_123750_, target.m_20185_(), target.m_20186_() + target.m_20206_() + 0.3, target.m_20189_(), 1, 0.3, 0.2, 0.3, 0.0);
        }
    }

    /**
     * Safe to call when nothing is active; a release always applies only the short
     * HOLY_RELEASE_CD, not HOLY_CD.
     */
    private static void endHoly(ServerPlayer sp, State s, String msg) {
        if (!s.holyOn) return;
        s.holyOn = false;
        s.holyTarget = null;
        s.holyCd = HOLY_RELEASE_CD;
        startCooldown(sp, "Holy Chain", HOLY_RELEASE_CD);
        fx(sp, ChainFx.Kind.HOLY_END, 0, 0, 0, 0, 0);
        if (msg != null) sp.m_5661_(Component.m_237113_(msg), true);
    }

    /**
     * Chain Jail: one target in range
     */
    public static void chainJail(ServerPlayer sp) {
        Combat c = Combat.get(sp);
        if (c == null) return;
        if (!gate(sp, c, JAIL_MIN_LEVEL, "Chain Jail")) return;
        State s = state(sp);
        if (!(sp.m_9236_() instanceof ServerLevel level)) return;

        if (isJailed(sp)) return;

        // Casting again while a jail is held releases it, and this comes before the cooldown check
        // so release is possible at any time.
        if (s.jailTarget != null) {
            releaseJail(sp, s, "§7Chain Jail released");
            return;
        }

        if (onCooldown(sp, "Chain Jail", s.jailCd)) return;
        Entity hit = rayEntity(sp, 18, e -> e instanceof LivingEntity le && le != sp && !AllianceUtils.isAlly(le, sp));
        // When the crosshair finds no enemy within 18 blocks, falls back to the marked enemy
        // closest to the look direction.
        if (!(hit instanceof LivingEntity)) hit = markedTarget(sp, level, s);
        if (!(hit instanceof LivingEntity victim)) {
            sp.m_5661_(Component.m_237113_(s.marks.isEmpty() ? "§cNo target in range" : "§cNo target in range (marked enemies are beyond " + (int) MARK_JAIL_RANGE + " blocks)"), true);
            return;
        }

        // Both vow checks apply only to victims outside the troupe; with neither vow any enemy may
        // be jailed.
        if (!Vows.isTroupe(victim)) {
            if (Vows.has(sp, "chain_jail_v3")) {
                Vows.breakVow(sp, "I used Chain Jail on someone who is not in the Phantom Troupe");
                return;
            }

            if (Vows.has(sp, "chain_jail_c2")) {
                sp.m_5661_(Component.m_237113_("§cChain Jail can only be used on members of the Phantom Troupe"), true);
                return;
            }
        }

        if (!pay(sp, c, JAIL_COST)) return;

        castSwing(sp);
        s.jailTarget = victim.m_20148_();
        // 20 base ticks scaled by boost and vow power, never below 1; at multiplier 1 the jail
        // releases on the 20th tick.
        s.jailTicks = Math.max(1, (int) (JAIL_BASE_TICKS * boost(sp) * Vows.power(sp, "chain_jail")));

        JAILED.put(victim.m_20148_(), sp.m_20148_());

        // A victim carrying a chain mark is jailed quietly: the mark is consumed, the effects are
        // applied with their second flag false, sounds are skipped, and the client effect is sent
        // with side 2 instead of 1.
        boolean secret = MARKED.containsKey(victim.m_20148_());
        s.jailSecret = secret;
        unmark(victim.m_20148_());
        HatsuEffects.apply(victim, 40, !secret);

        fx(sp, ChainFx.Kind.JAIL, victim.m_19879_(), s.jailTicks, 0, 0, 0, secret ? 2f : 1f, 0f);
        if (!secret) {
            playSound(sp, SoundEvents.f_11745_, 1.2F, 0.7F);
            playSound(sp, SoundEvents.f_11668_, 0.5F, 1.6F);
        }
        sp.m_5661_(Component.m_237113_("§7Chain Jail: " + victim.m_7755_().getString()), true);

        // Only players with Nen unlocked have their aura sealed; the quiet form sends no chat line
        // to the victim.
        if (victim instanceof ServerPlayer vp) {
            Combat vc = Combat.get(vp);
            if (vc != null && vc.hasNenUnlocked()) {
                if (secret) NenAddonData.get(vp).setZetsuQuiet(vp);
                else {
                    NenAddonData.get(vp).setZetsu(vp, true, null);
                    vp.m_5661_(Component.m_237113_("§7Chain Jail: your aura is sealed (Zetsu)"), true);
                }
            }
        }
    }

    /**
     * Removes effects only if the victim is still found in the caster's level, but always clears
     * the JAILED entry and applies the full JAIL_CD.
     */
    private static void releaseJail(ServerPlayer sp, State s, String msg) {
        if (s.jailTarget == null) return;

        fx(sp, ChainFx.Kind.JAIL_END, 0, 0, 0, 0, 0);
        if (sp.m_9236_() instanceof ServerLevel l && l.m_8791_(s.jailTarget) instanceof LivingEntity v) HatsuEffects.remove(v);

        JAILED.remove(s.jailTarget);
        s.jailTarget = null;
        s.jailTicks = 0;
        s.jailCd = JAIL_CD;
        startCooldown(sp, "Chain Jail", JAIL_CD);
        if (msg != null) sp.m_5661_(Component.m_237113_(msg), true);
    }

    private static void tickJail(ServerPlayer sp, Combat c, State s) {
        if (s.jailTarget == null) return;
        if (!(sp.m_9236_() instanceof ServerLevel level)) return;
        Entity ent = level.m_8791_(s.jailTarget);
        // 900 is compared with the squared distance, so the jail breaks once the victim is more
        // than 30 blocks away.
        if (!(ent instanceof LivingEntity victim) || !victim.m_6084_() || victim.m_9236_() != level || victim.m_20280_(sp) > 900.0) {
            releaseJail(sp, s, "§7Chain Jail broken");
            return;
        }
        // Decremented before any upkeep, so the last tick releases the jail without charging
        // energy.
        if (--s.jailTicks <= 0) {
            releaseJail(sp, s, "§7Chain Jail broken");
            return;
        }

        // Upkeep and effect refresh use the player's tick counter, so their phase depends on that
        // counter rather than on when the jail began.
        if (sp.f_19797_ % 20 == 0) {
            if (c.getCurrentEnergy() < JAIL_UPKEEP) {
                releaseJail(sp, s, "§cEnergy depleted! Chain Jail released.");
                return;
            }
            c.consumeEnergy(JAIL_UPKEEP);
        }

        if (sp.f_19797_ % 10 == 0) HatsuEffects.apply(victim, 40, !s.jailSecret);
        // Both effects last only five ticks and are reapplied every tick, so they fade almost at
        // once after release.
        victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 5, 6, false, false, false));
        victim.m_7292_(new MobEffectInstance(MobEffects.f_19603_, 5, 128, false, false, false));
        // Clears a mob's target and stops its pathing every tick, so it cannot resume its chase
        // while jailed.
        if (victim instanceof Mob mob) {
            mob.m_6710_(null);
            mob.m_21573_().m_26573_();
        }
    }

    /**
     * Holds the owner and the victim's numeric entity id, which the mark packets need even after
     * the victim entity can no longer be looked up.
     */
    private static final class Mark {
        final ServerPlayer owner;
        final int victimId;

        Mark(ServerPlayer owner, int victimId) {
            this.owner = owner;
            this.victimId = victimId;
        }
    }

    private static boolean inActive(ServerPlayer sp) {
        var d = NenAddonData.peek(sp);
        return d != null && d.in;
    }

    /**
     * A victim already marked by this player is left unchanged; one marked by someone else is
     * taken over and dropped from that player's set.
     */
    private static void mark(ServerPlayer sp, State s, LivingEntity victim) {
        UUID id = victim.m_20148_();
        if (s.marks.contains(id)) return;
        Mark old = MARKED.put(id, new Mark(sp, victim.m_19879_()));
        if (old != null && old.owner != sp) state(old.owner).marks.remove(id);
        s.marks.add(id);
        while (s.marks.size() > MARK_MAX) unmark(s.marks.iterator().next());

        var msg = new net.fendaza.addon.network.PacketChainMark(victim.m_19879_(), sp.m_19879_(), true);
        net.fendaza.addon.network.AddonNetwork.sendToTracking(msg, victim);
        net.fendaza.addon.network.AddonNetwork.sendToPlayer(msg, sp);
        sp.m_5661_(Component.m_237113_("§7Chain wrapped round " + victim.m_7755_().getString() + " (Chain Jail reaches them within " + (int) MARK_JAIL_RANGE + " blocks)"), true);
    }

    /**
     * Does nothing for an unmarked id; otherwise removes the mark from both maps, tells the owner,
     * and tells players tracking the victim if it is still in the owner's level.
     */
    private static void unmark(UUID victimId) {
        Mark m = MARKED.remove(victimId);
        if (m == null) return;
        state(m.owner).marks.remove(victimId);
        var msg = new net.fendaza.addon.network.PacketChainMark(m.victimId, m.owner.m_19879_(), false);
        net.fendaza.addon.network.AddonNetwork.sendToPlayer(msg, m.owner);
        if (m.owner.m_9236_() instanceof ServerLevel lvl && lvl.m_8791_(victimId) != null) {
            net.fendaza.addon.network.AddonNetwork.sendToTracking(msg, lvl.m_8791_(victimId));
        }
    }

    /**
     * Sends the existing mark of target, if any, to a single viewer.
     */
    public static void sendMarkTo(net.minecraft.world.entity.Entity target, ServerPlayer viewer) {
        Mark m = target == null ? null : MARKED.get(target.m_20148_());
        if (m == null) return;
        net.fendaza.addon.network.AddonNetwork.sendToPlayer(
                new net.fendaza.addon.network.PacketChainMark(target.m_19879_(), m.owner.m_19879_(), true), viewer);
    }

    /**
     * Picks the live, non-allied marked entity within MARK_JAIL_RANGE whose mid-height lies
     * closest to the look direction; bestDot starts at -2 so any candidate beats it, and a target
     * at the eye itself counts as dead ahead.
     */
    private static LivingEntity markedTarget(ServerPlayer sp, ServerLevel level, State s) {
        Vec3 eye = sp.m_146892_();
        Vec3 look = sp.m_20154_();
        LivingEntity best = null;
        double bestDot = -2;
        for (UUID id : s.marks) {
            if (!(level.m_8791_(id) instanceof LivingEntity v)) continue;
            if (!v.m_6084_() || v == sp || AllianceUtils.isAlly(v, sp)) continue;
            if (v.m_20270_(sp) > MARK_JAIL_RANGE) continue;
            Vec3 to = v.m_20182_().m_82520_(0, v.m_20206_() * 0.5, 0).m_82546_(eye);
            double len = to.m_82553_();
            double dot = len < 1.0E-6 ? 1.0 : to.m_82490_(1.0 / len).m_82526_(look);
            if (dot > bestDot) {
                bestDot = dot;
                best = v;
            }
        }
        return best;
    }

    /**
     * Runs once a second and drops marks whose entity is gone from this level or dead; iterating a
     * copy lets unmark edit the set.
     */
    private static void tickMarks(ServerPlayer sp, State s) {
        if (s.marks.isEmpty() || sp.f_19797_ % 20 != 0 || !(sp.m_9236_() instanceof ServerLevel level)) return;
        for (UUID id : new HashSet<>(s.marks)) {
            if (!(level.m_8791_(id) instanceof LivingEntity v) || !v.m_6084_()) unmark(id);
        }
    }

    public static void emperorTime(ServerPlayer sp) {
        Combat c = Combat.get(sp);
        if (c == null) return;
        if (!gate(sp, c, Tuning.EMPEROR_MIN_LEVEL, "Emperor Time")) return;
        NenAddonData.get(sp).toggleEmperor(sp, c);
    }

    /**
     * Emperor mode multiplies sweep damage and jail length; otherwise the factor is 1.
     */
    private static float boost(ServerPlayer sp) {
        var d = NenAddonData.peek(sp);
        return d != null && d.emperor ? Tuning.EMPEROR_CHAIN_BOOST : 1f;
    }

    /**
     * Cooldowns tick down before the effects run, and the jail is processed before the tether, so
     * a jail held this tick still blocks the tether's isJailed check on the caster.
     */
    public static void tick(ServerPlayer sp) {
        Combat c = Combat.get(sp);
        if (c == null) return;
        State s = state(sp);
        if (s.sweepCd > 0) s.sweepCd--;
        if (s.holyCd > 0) s.holyCd--;
        if (s.jailCd > 0) s.jailCd--;
        tickSweep(sp, c, s);
        tickJail(sp, c, s);
        tickMarks(sp, s);
        tickHoly(sp, c, s);
    }

    /**
     * Ends this player's tether, drops the jail they hold, frees them from any jail held on them,
     * and removes all their marks; unlike releaseJail, no cooldown is started.
     */
    public static void clear(net.minecraft.world.entity.player.Player p) {
        State s = STATES.get(p);
        if (s != null && s.holyOn && p instanceof ServerPlayer hsp) endHoly(hsp, s, null);
        if (s != null && s.jailTarget != null) {
            if (p instanceof ServerPlayer sp) {
                fx(sp, ChainFx.Kind.JAIL_END, 0, 0, 0, 0, 0);
            }
            if (p.m_9236_() instanceof ServerLevel l && l.m_8791_(s.jailTarget) instanceof LivingEntity v) HatsuEffects.remove(v);
            JAILED.remove(s.jailTarget);
            s.jailTarget = null;
        }
        JAILED.remove(p.m_20148_());
        if (s != null) for (UUID id : new HashSet<>(s.marks)) unmark(id);
    }

    private static Vec3 rotateY(Vec3 v, double ang) {
        double cos = Math.cos(ang), sin = Math.sin(ang);
        return new Vec3(v.f_82479_ * cos - v.f_82481_ * sin, v.f_82480_, v.f_82479_ * sin + v.f_82481_ * cos);
    }

    /**
     * Clips the ray at the first solid block, then searches the entities near that shortened
     * segment inside the player's box stretched along it and grown by 1; returns null when no
     * entity passes the filter.
     */
    public static net.minecraft.world.entity.Entity rayEntity(ServerPlayer sp, double range, java.util.function.Predicate<net.minecraft.world.entity.Entity> filter) {
        Vec3 start = sp.m_146892_();
        Vec3 end = start.m_82549_(sp.m_20154_().m_82490_(range));
        HitResult block = sp.m_9236_().m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, sp));
        if (block.m_6662_() != HitResult.Type.MISS) end = block.m_82450_();
        AABB box = sp.m_20191_().m_82369_(end.m_82546_(start)).m_82400_(1.0);
        EntityHitResult hit = ProjectileUtil.m_37304_(sp.m_9236_(), sp, start, end, box, filter);
        return hit != null ? hit.m_82443_() : null;
    }

    /**
     * Short form for effects that need no vertical component, with side fixed at 1.
     */
    private static void fx(ServerPlayer sp, ChainFx.Kind kind, int target, int duration, float dx, float dz, float range) {
        fx(sp, kind, target, duration, dx, 0f, dz, 1f, range);
    }

    /**
     * Sends the effect to the caster and to every player tracking them.
     */
    private static void fx(ServerPlayer sp, ChainFx.Kind kind, int target, int duration, float dx, float dy, float dz, float side, float range) {
        net.fendaza.addon.network.AddonNetwork.sendToTrackingAndSelf(
                new net.fendaza.addon.network.PacketChainFx(kind, sp.m_19879_(), target, duration, dx, dy, dz, side, range), sp);
    }

    /**
     * The sound has no excluded player, so the caster hears it too.
     */
    private static void playSound(ServerPlayer sp, net.minecraft.sounds.SoundEvent ev, float vol, float pitch) {
        sp.m_9236_().m_5594_(null, sp.m_20183_(), ev, net.minecraft.sounds.SoundSource.PLAYERS, vol, pitch);
    }
}
