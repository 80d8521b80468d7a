package net.fendaza.addon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.fendaza.abilities.Combat;
import net.fendaza.addon.network.AddonNetwork;
import net.fendaza.addon.network.PacketGuanyinFx;
import net.fendaza.utils.AllianceUtils;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * 100-Type Guanyin Bodhisattva (kit 17): a summoned statue that takes over
 * the basic attacks while it stands, plus the Aspect of Guanyin and the
 * First, Third, Ninety-ninth and Zero Hands. Usable only with the sworn
 * prayer Vow and 10000 gratitude, unless the GRATEFUL game rule waives it.
 */
public final class Guanyin {
    private Guanyin() {}

    public static final int KIT = 17;
    public static final String ASPECT_ID = "guanyin_aspect";
    public static final String SUMMON_ID = "guanyin_summon";
    public static final String FIRST_ID = "guanyin_first_hand";
    public static final String THIRD_ID = "guanyin_third_hand";
    public static final String NINETY_ID = "guanyin_ninety_ninth_hand";
    public static final String ZERO_ID = "guanyin_zero_hand";
    public static final String VOW_TEXT =
            "I cannot use Attack unless I pray first, and the prayer cannot be cut short";

    private static final String N_ASPECT = "Aspect of Guanyin";
    private static final String N_SUMMON = "100-Type Guanyin Bodhisattva";
    private static final String N_FIRST = "First Hand";
    private static final String N_THIRD = "Third Hand";
    private static final String N_NINETY = "Ninety-ninth Hand";
    private static final String N_ZERO = "Zero Hand";

    public static boolean canUse(Combat c) {
        return c != null && c.getCurrentKit() == KIT;
    }

    /** Server side: players whose statue is summoned. */
    private static final java.util.Set<UUID> SUMMONED = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /** Client side: entity ids whose statue is summoned. */
    private static final java.util.Set<Integer> CLIENT = java.util.concurrent.ConcurrentHashMap.newKeySet();

    public static boolean isSummoned(Player p) {
        if (p == null) return false;
        // The side decides which set is checked: clients mirror by entity id, and the server keeps
        // the UUID set.
        return p.m_9236_().f_46443_
                ? CLIENT.contains(p.m_19879_()) : SUMMONED.contains(p.m_20148_());
    }

    /** Client mirror (driven by {@link PacketGuanyinFx}). */
    public static boolean clientHas(int entityId) { return CLIENT.contains(entityId); }

    public static void setClient(int id, boolean on) {
        if (on) CLIENT.add(id); else CLIENT.remove(id);
    }

    public static void clearClient() { CLIENT.clear(); }

    /** The technique acts and the timed hands (ticking server-side). */
    private enum Kind { ASPECT, FIRST, THIRD, NINETY, ZERO }

    private static final class Act {
        final Kind kind;
        int ticks;
        Vec3 pos = Vec3.f_82478_;
        Vec3 dir = Vec3.f_82478_;
        UUID target;
        float used;
        final List<UUID> held = new ArrayList<>(); // Third Hand clasp
        Act(Kind k) { this.kind = k; }
    }

    private static final Map<UUID, Act> ACTS = new ConcurrentHashMap<>();
    private static final Map<String, Long> READY = new ConcurrentHashMap<>();
    /** Alternates which palm strikes. */
    private static final Map<UUID, Boolean> PALM_LEFT = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> PALM_READY = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> STRONG_START = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> STRONG_LAST = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> BARRAGE_LAST = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> BARRAGE_TICKS = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> BARRAGE_COOL = new ConcurrentHashMap<>();

    /** Appends the Guanyin abilities unlocked at the current level. */
    public static String[] extend(String[] base, Combat c) {
        if (!canUse(c)) return base;
        int lvl = c.getHatsuLevel();
        List<String> out = new ArrayList<>(Arrays.asList(base));
        if (lvl >= GuanyinTuning.ASPECT_MIN_LEVEL) out.add(ASPECT_ID);
        // The hands appear only while the statue is out, so the list changes when the statue is
        // summoned or dismissed.
        if (isSummoned(c.getPlayer())) {
            if (lvl >= GuanyinTuning.FIRST_MIN_LEVEL) out.add(FIRST_ID);
            if (lvl >= GuanyinTuning.THIRD_MIN_LEVEL) out.add(THIRD_ID);
            if (lvl >= GuanyinTuning.NINETY_NINTH_MIN_LEVEL) out.add(NINETY_ID);
            if (lvl >= GuanyinTuning.ZERO_MIN_LEVEL) out.add(ZERO_ID);
        }
        return out.toArray(new String[0]);
    }

    /** Registers the Guanyin abilities. */
    public static void registerAll(Map<String, Consumer<ServerPlayer>> abilities) {
        abilities.put(ASPECT_ID, Guanyin::aspect);
        abilities.put(SUMMON_ID, Guanyin::summon);
        abilities.put(FIRST_ID, Guanyin::firstHand);
        abilities.put(THIRD_ID, Guanyin::thirdHand);
        abilities.put(NINETY_ID, Guanyin::ninetyNinthHand);
        abilities.put(ZERO_ID, Guanyin::zeroHand);
    }

    public static String displayName(String ability) {
        return switch (ability) {
            case ASPECT_ID -> "\u00a76 " + N_ASPECT;
            case SUMMON_ID -> "\u00a76 " + N_SUMMON;
            case FIRST_ID -> "\u00a76 Guanyin: " + N_FIRST;
            case THIRD_ID -> "\u00a76 Guanyin: " + N_THIRD;
            case NINETY_ID -> "\u00a76 Guanyin: " + N_NINETY;
            case ZERO_ID -> "\u00a76 Guanyin: " + N_ZERO;
            default -> null;
        };
    }

    /** True when the GRATEFUL game rule waives the vow requirement. */
    private static boolean vowWaived(ServerPlayer sp) {
        return sp.m_9236_().m_46469_().m_46207_(NenGameRules.GRATEFUL);
    }

    /** Unlocked when waived, or with the sworn Vow and 10000 gratitude. */
    public static boolean unlocked(ServerPlayer sp) {
        NenAddonData d = NenAddonData.get(sp);
        return vowWaived(sp)
                || (d.vows.contains(Vows.prayVow("nen_attack")) && d.prayers >= GuanyinTuning.GRATITUDE_NEEDED);
    }

    /** The strike gate: Guanyin kit at the given level, not forced into
     *  Zetsu, Vow and gratitude met (unless waived), the statue summoned
     *  when required, and no act running. Returns the live Combat, or
     *  null (telling the player why). No cost is paid here. */
    private static Combat gate(ServerPlayer sp, int level, String name, boolean needStatue) {
        Combat c = Combat.get(sp);
        if (c == null) return null;
        if (!canUse(c)) {
            say(sp, "§cYour Hatsu is not the 100-Type Guanyin Bodhisattva");
            return null;
        }
        if (c.getHatsuLevel() < level) {
            say(sp, "§c" + name + " unlocks at Level " + level);
            return null;
        }
        if (ExtrasHooks.hatsuForced(sp)) {
            say(sp, "§5Forced Zetsu: your aura will not answer");
            return null;
        }
        NenAddonData d = NenAddonData.get(sp);
        if (!vowWaived(sp) && !d.vows.contains(Vows.prayVow("nen_attack"))) {
            say(sp, "§cGuanyin answers only a sworn Vow: \"" + VOW_TEXT + "\"");
            return null;
        }
        if (!vowWaived(sp) && d.prayers < GuanyinTuning.GRATITUDE_NEEDED) {
            say(sp, "§cGuanyin needs 10000 gratitude (you have " + d.prayers + ")");
            return null;
        }
        if (needStatue && !SUMMONED.contains(sp.m_20148_())) {
            say(sp, "§cSummon the 100-Type Guanyin Bodhisattva first");
            return null;
        }
        // Only one act may run per player. A second cast while one is live is dropped silently,
        // before any cooldown or cost, so nothing is spent.
        if (ACTS.containsKey(sp.m_20148_())) return null;
        return c;
    }

    private static void say(ServerPlayer sp, String msg) {
        sp.m_5661_(Component.m_237113_(msg), true);
    }

    private static boolean ready(ServerPlayer sp, String key) {
        // The local expiry time is passed to ChainManager as the remaining ticks, clamped at 0
        // once it is past. That call decides whether the ability is blocked.
        long at = READY.getOrDefault(sp.m_20148_() + key, 0L);
        if (ChainManager.onCooldown(sp, key,
                (int) Math.max(0, at - sp.m_9236_().m_46467_()))) return false;
        return true;
    }

    private static void cooldown(ServerPlayer sp, String key, int ticks) {
        // The expiry is kept locally as an absolute game time, and ChainManager is told the
        // duration.
        READY.put(sp.m_20148_() + key, sp.m_9236_().m_46467_() + ticks);
        ChainManager.startCooldown(sp, key, ticks);
    }

    private static boolean pay(ServerPlayer sp, Combat c, float cost) {
        if (c.getCurrentEnergy() < cost) {
            // The cost is taken only when the full amount is available. A shortfall leaves energy
            // untouched.
            say(sp, "§cNot enough energy");
            return false;
        }
        c.consumeEnergy(cost);
        return true;
    }

    private static boolean hostile(ServerPlayer sp, LivingEntity e) {
        // Armor stands, allies, the dead and the user themselves are never hit.
        return e != sp && e.m_6084_() && !(e instanceof ArmorStand)
                && !AllianceUtils.isAlly(e, sp);
    }

    private static void hurt(ServerPlayer sp, LivingEntity e, float amount) {
        // Resetting this field before every hit lets repeated hits in consecutive ticks (barrage,
        // palms) all land.
        e.f_19802_ = 0;
        Vows.hatsuHurt(e, sp.m_9236_().m_269111_().m_269075_(sp),
                amount * Vows.hatsuDamageMult(sp));
    }

    // ------------------------------------------------------------------ geometry

    private static void fx(ServerPlayer sp, int mode, Vec3 pos, Vec3 dir, int count) {
        AddonNetwork.sendToTrackingAndSelf(
                new PacketGuanyinFx(sp.m_19879_(), mode, pos, dir, count), sp);
    }

    private static Vec3 forward(ServerPlayer sp) {
        double yaw = Math.toRadians(sp.f_20883_); // the body (and the statue) face forward
        return new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
    }

    /** Head-look flattened to the ground plane (the palms follow the eyes). */
    private static Vec3 flatLook(ServerPlayer sp) {
        double yaw = Math.toRadians(sp.m_146908_());
        return new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
    }

    /** The statue's feet, planted 3.5 blocks behind the user. */
    private static Vec3 statueBase(ServerPlayer sp) {
        return sp.m_20182_().m_82546_(forward(sp).m_82490_(GuanyinTuning.STATUE_BACK));
    }

    /** The statue's mouth (face height). */
    private static Vec3 mouth(ServerPlayer sp) {
        return statueBase(sp).m_82520_(0, GuanyinTuning.STATUE_MOUTH_HEIGHT, 0)
                .m_82549_(forward(sp).m_82490_(GuanyinTuning.STATUE_MOUTH_FORWARD));
    }

    /** The hostile closest along the look ray within the given reach,
     *  favouring those near the centreline. */
    private static LivingEntity findTarget(ServerPlayer sp, double reach) {
        Vec3 eye = sp.m_146892_();
        Vec3 look = sp.m_20154_().m_82541_();
        // The box spans the ray from the eye to the reach point, grown by 3 blocks. The loop below
        // then enforces the real limits.
        AABB box = new AABB(eye, eye.m_82549_(look.m_82490_(reach))).m_82400_(3.0);
        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;
        for (LivingEntity e : sp.m_9236_().m_6443_(LivingEntity.class, box,
                e -> hostile(sp, e))) {
            Vec3 v = e.m_20182_().m_82520_(0, e.m_20206_() * 0.5, 0).m_82546_(eye);
            double proj = v.m_82526_(look);
            // Targets behind the eye or past the reach are skipped, even when they fall inside the
            // inflated box.
            if (proj < 0 || proj > reach) continue;
            double perp = v.m_82546_(look.m_82490_(proj)).m_82553_();
            if (perp > 2.0 + e.m_20205_()) continue;
            // Perpendicular distance is weighted three times. A target 10 blocks out but on the
            // line (score 10) beats one 4 blocks out and 2 off (score 10 is a tie; one 3 off
            // scores 13).
            double score = proj + perp * 3.0;
            if (score < bestScore) { bestScore = score; best = e; }
        }
        return best;
    }

    /** Where a far strike lands: the targeted hostile, else the first
     *  solid point along the gaze, projected down to the ground. */
    private static Vec3 aimPoint(ServerPlayer sp, double reach) {
        LivingEntity t = findTarget(sp, reach);
        if (t != null) return t.m_20182_();
        Vec3 eye = sp.m_146892_();
        Vec3 look = sp.m_20154_().m_82541_();
        HitResult hit = sp.m_9236_().m_45547_(new ClipContext(eye, eye.m_82549_(look.m_82490_(reach)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, sp));
        Vec3 p = hit.m_6662_() == HitResult.Type.MISS
                ? eye.m_82549_(look.m_82490_(Math.min(reach, 16.0))) : hit.m_82450_();
        // The point is dropped onto the ground below, scanning from 3 above to 14 below. If there
        // is no ground in that span, the point is kept as it is.
        HitResult down = sp.m_9236_().m_45547_(new ClipContext(p.m_82520_(0, 3, 0), p.m_82520_(0, -14, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, sp));
        return down.m_6662_() == HitResult.Type.MISS ? p : down.m_82450_();
    }

    // ------------------------------------------------------------------ statue abilities

    /** "Aspect of Guanyin" (LV.15) - a narrow beam of aura from beside
     *  the user. cost 200, cd 4s. */
    public static void aspect(ServerPlayer sp) {
        Combat c = gate(sp, GuanyinTuning.ASPECT_MIN_LEVEL, N_ASPECT, false);
        if (c == null || !ready(sp, N_ASPECT) || !pay(sp, c, GuanyinTuning.ASPECT_COST)) return;
        cooldown(sp, N_ASPECT, GuanyinTuning.ASPECT_COOLDOWN_TICKS);
        Vec3 dir = sp.m_20154_().m_82541_();
        double rad = Math.toRadians(sp.m_146908_());
        // This is perpendicular to the head yaw in the ground plane, so the beam starts 3 blocks
        // to the side of the eye, 1.5 ahead and 0.3 down.
        Vec3 left = new Vec3(Math.cos(rad), 0, Math.sin(rad)); // the off hand
        Vec3 origin = sp.m_146892_().m_82549_(left.m_82490_(GuanyinTuning.ASPECT_SIDE))
                .m_82549_(dir.m_82490_(1.5)).m_82520_(0, -0.3, 0);
        Act a = new Act(Kind.ASPECT);
        a.pos = origin;
        a.dir = dir;
        ACTS.put(sp.m_20148_(), a);
        fx(sp, 7, origin, dir, GuanyinTuning.ASPECT_FLASH_TICKS);
        sp.m_9236_().m_5594_(null, sp.m_20183_(), SoundEvents.f_11739_,
                SoundSource.PLAYERS, 1.2f, 0.5f);
    }

    /** Summons the statue (or dismisses it if already out). */
    public static void summon(ServerPlayer sp) {
        // Pressing summon while the statue is out always dismisses it, without going through the
        // gate, cooldown or cost.
        if (SUMMONED.contains(sp.m_20148_())) { dismiss(sp, true); return; }
        Combat c = gate(sp, GuanyinTuning.SUMMON_MIN_LEVEL, N_SUMMON, false);
        if (c == null || !ready(sp, N_SUMMON) || !pay(sp, c, GuanyinTuning.SUMMON_COST)) return;
        SUMMONED.add(sp.m_20148_());
        fx(sp, 1, Vec3.f_82478_, Vec3.f_82478_, 0);
        say(sp, "§6☯ 100-Type Guanyin Bodhisattva §7(your attacks are now the statue's)");
        if (sp.m_9236_() instanceof ServerLevel sl) {
            Vec3 b = statueBase(sp);
            sl.m_5594_(null, sp.m_20183_(), SoundEvents.f_11736_,
                    SoundSource.PLAYERS, 1.5f, 0.5f);
            sl.m_5594_(null, sp.m_20183_(), SoundEvents.f_11894_,
                    SoundSource.PLAYERS, 0.6f, 1.6f);
            sl.m_8767_(ParticleTypes.f_123810_, b.f_82479_, b.f_82480_ + 3, b.f_82481_, 80, 1.5, 3.0, 1.5, 0.15);
            sl.m_8767_(ParticleTypes.f_123747_, b.f_82479_, b.f_82480_ + 4, b.f_82481_, 1, 0, 0, 0, 0);
        }
    }

    /** Dismisses the statue (death, re-summon, or externally). */
    public static void dismiss(ServerPlayer sp, boolean message) {
        // Removal is the guard that makes dismiss idempotent. A second call, or a call when
        // nothing is summoned, does no cleanup, sends no fx and starts no cooldown.
        if (!SUMMONED.remove(sp.m_20148_())) return;
        // Ending acts releases any Third Hand clasp, so held hostiles are unstunned before the
        // statue vanishes.
        endActs(sp);
        STRONG_START.remove(sp.m_20148_());
        STRONG_LAST.remove(sp.m_20148_());
        BARRAGE_LAST.remove(sp.m_20148_());
        BARRAGE_TICKS.remove(sp.m_20148_());
        fx(sp, 0, Vec3.f_82478_, Vec3.f_82478_, 0);
        // Even a voluntary dismiss blocks re-summoning for 40 ticks (2s).
        cooldown(sp, N_SUMMON, GuanyinTuning.SUMMON_COOLDOWN_TICKS);
        if (message) say(sp, "§7The Guanyin fades");
        sp.m_9236_().m_5594_(null, sp.m_20183_(), SoundEvents.f_11738_,
                SoundSource.PLAYERS, 1.0f, 0.6f);
    }

    private static void endActs(ServerPlayer sp) {
        Act a = ACTS.remove(sp.m_20148_());
        if (a != null) release(sp, a);
    }

    /** Lets go of a clasp (the held hostiles are unstunned). */
    private static void release(ServerPlayer sp, Act a) {
        if (!(sp.m_9236_() instanceof ServerLevel sl)) return;
        for (UUID id : a.held) {
            if (sl.m_8791_(id) instanceof LivingEntity e) HatsuEffects.removeStun(e);
        }
        a.held.clear();
    }

    // ------------------------------------------------------------------ basic attacks (statue strikes)

    /** While the statue stands, the basic attacks become the statue's
     *  palms. Returns true when handled. */
    public static boolean interceptBasic(String id, ServerPlayer sp) {
        UUID u = sp.m_20148_();
        if (!SUMMONED.contains(u)) return false;
        if (!"nen_attack".equals(id) && !"nen_strong".equals(id)
                && !"nen_strong_release".equals(id) && !"nen_barrage".equals(id)) return false;
        Combat c = Combat.get(sp);
        // This still returns true while a hand is mid-act, so the basic attack is swallowed rather
        // than passed to the normal handler. Returning false here would let the user's own attack
        // fire during a hand.
        if (c == null || ACTS.containsKey(u)) return true; // a hand is mid-act
        long now = sp.m_9236_().m_46467_();
        switch (id) {
            case "nen_attack" -> {
                if (now < PALM_READY.getOrDefault(u, 0L)) return true;
                PALM_READY.put(u, now + GuanyinTuning.ATTACK_COOLDOWN_TICKS);
                palm(sp, c, GuanyinTuning.ATTACK_DAMAGE, GuanyinTuning.ATTACK_KNOCKBACK, 0);
            }
            case "nen_strong" -> {
                // Charging while held: the strike fires on release.
                STRONG_LAST.put(u, sp.f_19797_);
                // putIfAbsent keeps the first tick of the hold, while STRONG_LAST is refreshed on
                // every repeat. tickBasics drops the charge once the refreshes stop for more than
                // 5 ticks.
                STRONG_START.putIfAbsent(u, sp.f_19797_);
            }
            case "nen_strong_release" -> {
                Integer start = STRONG_START.remove(u);
                STRONG_LAST.remove(u);
                // A release with no recorded start, for example after a time-out or a dismiss,
                // does nothing. A release during the palm cooldown still consumes the charge.
                if (start == null || now < PALM_READY.getOrDefault(u, 0L)) return true;
                PALM_READY.put(u, now + GuanyinTuning.ATTACK_COOLDOWN_TICKS);
                // Progress is ticks held divided by 25, capped at 1. A 10-tick hold gives 0.4,
                // which means 13 damage and 1.34 knockback. Only a full 25-tick hold sends mode 1.
                float progress = Math.min(1f,
                        (sp.f_19797_ - start) / (float) GuanyinTuning.STRONG_CHARGE_TICKS); // full charge after 25 ticks
                float dmg = GuanyinTuning.ATTACK_DAMAGE + (GuanyinTuning.STRONG_DAMAGE - GuanyinTuning.ATTACK_DAMAGE) * progress;
                double kb = GuanyinTuning.ATTACK_KNOCKBACK
                        + (GuanyinTuning.STRONG_KNOCKBACK - GuanyinTuning.ATTACK_KNOCKBACK) * progress;
                palm(sp, c, dmg, kb, progress >= 1f ? 1 : 0);
            }
            case "nen_barrage" -> {
                if (now < BARRAGE_COOL.getOrDefault(u, 0L)) return true;
                BARRAGE_LAST.put(u, sp.f_19797_);
                BARRAGE_TICKS.putIfAbsent(u, 0); // counted up in tickBasics while held
            }
            default -> { }
        }
        return true;
    }

    /** The statue's palm strike: hits hostiles in a box just ahead of the
     *  user; the palm effect plays hit or miss. mode: 0 palm, 1 full
     *  strong palm. */
    private static void palm(ServerPlayer sp, Combat c, float power, double kb, int mode) {
        if (!(sp.m_9236_() instanceof ServerLevel sl)) return;
        Vec3 f = flatLook(sp);
        // Hit box centred just ahead of the user.
        final double half = 3.0;
        Vec3 centre = sp.m_20182_().m_82549_(f.m_82490_(half));
        // The box is 6 by 6 horizontally, from 1 below the feet to 5 above, with its near edge at
        // the player's position along the look.
        AABB box = new AABB(centre.f_82479_ - half, sp.m_20186_() - 1, centre.f_82481_ - half,
                centre.f_82479_ + half, sp.m_20186_() + 6 - 1, centre.f_82481_ + half);
        float total = power * c.getSpiritBonus();
        boolean any = false;
        for (LivingEntity e : sl.m_6443_(LivingEntity.class, box, e -> hostile(sp, e))) {
            hurt(sp, e, total);
            // Knockback is given as the vector from the target to the player, which pushes the
            // target away from the user.
            e.m_147240_(kb, sp.m_20185_() - e.m_20185_(), sp.m_20189_() - e.m_20189_());
            e.f_19864_ = true;
            any = true;
        }
        // Left and right palms alternate.
        boolean left = PALM_LEFT.merge(sp.m_20148_(), true, (was, x) -> !was);
        fx(sp, 2, centre.m_82520_(0, 1.5, 0), f, mode | (left ? 2 : 0));
        sl.m_5594_(null, sp.m_20183_(),
                mode > 0 ? SoundEvents.f_11913_ : SoundEvents.f_12316_,
                SoundSource.PLAYERS, mode > 0 ? 1.0f : 0.8f, 0.7f);
        // A burst when something was hit.
        if (any) sl.m_8767_(ParticleTypes.f_123797_, centre.f_82479_, centre.f_82480_ + 1.2, centre.f_82481_,
                12, half * 0.5, 0.8, half * 0.5, 0.2);
    }

    // ------------------------------------------------------------------ the five hands

    /** "Guanyin: First Hand" (LV.45) - a slam on the target or aimed
     *  ground: lands 0.5s later, hits within 5.5 blocks, throws up.
     *  cost 300, cd 5s. */
    public static void firstHand(ServerPlayer sp) {
        Combat c = gate(sp, GuanyinTuning.FIRST_MIN_LEVEL, N_FIRST, true);
        if (c == null || !ready(sp, N_FIRST) || !pay(sp, c, GuanyinTuning.FIRST_COST)) return;
        cooldown(sp, N_FIRST, GuanyinTuning.FIRST_COOLDOWN_TICKS);
        Act a = new Act(Kind.FIRST);
        a.pos = aimPoint(sp, GuanyinTuning.FIRST_THIRD_RANGE);
        a.dir = flatLook(sp);
        ACTS.put(sp.m_20148_(), a);
        fx(sp, 3, a.pos, a.dir, GuanyinTuning.FIRST_WINDUP_TICKS); // lands after 0.5s
        sp.m_9236_().m_5594_(null, sp.m_20183_(), SoundEvents.f_11739_,
                SoundSource.PLAYERS, 1.2f, 0.7f);
    }

    /** The First Hand lands: damage and knock up. */
    private static void landFirst(ServerPlayer sp, ServerLevel sl, Combat c, Act a) {
        // At level 100, this is 52 + 60 = 112 damage within 5.5 blocks plus the entity width.
        float dmg = GuanyinTuning.FIRST_BASE_DAMAGE + c.getHatsuLevel() * GuanyinTuning.FIRST_DAMAGE_PER_LEVEL;
        AABB box = new AABB(a.pos, a.pos).m_82377_(GuanyinTuning.FIRST_RADIUS, 3.0, GuanyinTuning.FIRST_RADIUS);
        for (LivingEntity e : sl.m_6443_(LivingEntity.class, box, e -> hostile(sp, e))) {
            double d = e.m_20182_().m_82554_(a.pos);
            if (d > GuanyinTuning.FIRST_RADIUS + e.m_20205_()) continue;
            hurt(sp, e, dmg);
            // The push is outward in proportion to the offset from the centre: 3 blocks off gives
            // 0.45, plus a fixed 0.6 upward.
            e.m_20256_(e.m_20184_().m_82520_((e.m_20185_() - a.pos.f_82479_) * 0.15, 0.6,
                    (e.m_20189_() - a.pos.f_82481_) * 0.15));
            e.f_19864_ = true;
        }
        impact(sl, a.pos, GuanyinTuning.FIRST_RADIUS);
    }

    private static void impact(ServerLevel sl, Vec3 p, double radius) {
        sl.m_8767_(ParticleTypes.f_123812_, p.f_82479_, p.f_82480_ + 0.5, p.f_82481_, 1, 0, 0, 0, 0);
        sl.m_8767_(ParticleTypes.f_123810_, p.f_82479_, p.f_82480_ + 1, p.f_82481_, 60,
                radius * 0.4, 0.6, radius * 0.4, 0.35);
        sl.m_8767_(ParticleTypes.f_123796_, p.f_82479_, p.f_82480_ + 0.3, p.f_82481_, 40,
                radius * 0.5, 0.2, radius * 0.5, 0.2);
        sl.m_5594_(null, BlockPos.m_274446_(p), SoundEvents.f_11913_,
                SoundSource.PLAYERS, 2.0f, 0.6f);
        sl.m_5594_(null, BlockPos.m_274446_(p), SoundEvents.f_12058_,
                SoundSource.PLAYERS, 2.0f, 0.5f);
    }

    /** "Guanyin: Third Hand" (LV.60) - the statue claps on the aimed
     *  point: everything within 4.5 blocks is damaged and held (stunned)
     *  for 3s. cost 500, cd 10s. */
    public static void thirdHand(ServerPlayer sp) {
        Combat c = gate(sp, GuanyinTuning.THIRD_MIN_LEVEL, N_THIRD, true);
        if (c == null || !ready(sp, N_THIRD) || !pay(sp, c, GuanyinTuning.THIRD_COST)) return;
        cooldown(sp, N_THIRD, GuanyinTuning.THIRD_COOLDOWN_TICKS);
        Act a = new Act(Kind.THIRD);
        a.pos = aimPoint(sp, GuanyinTuning.FIRST_THIRD_RANGE);
        a.dir = flatLook(sp);
        ACTS.put(sp.m_20148_(), a);
        fx(sp, 4, a.pos, a.dir, GuanyinTuning.THIRD_WINDUP_TICKS + GuanyinTuning.THIRD_HOLD_TICKS); // the act lasts 3.6s
        sp.m_9236_().m_5594_(null, sp.m_20183_(), SoundEvents.f_11739_,
                SoundSource.PLAYERS, 1.2f, 0.6f);
    }

    /** The clap lands (0.6s in): damage and hold. */
    private static void clap(ServerPlayer sp, ServerLevel sl, Combat c, Act a) {
        // At level 100, this is 184 damage. Every hostile hit is recorded in held, so release can
        // unstun it.
        float dmg = GuanyinTuning.THIRD_BASE_DAMAGE + c.getHatsuLevel() * GuanyinTuning.THIRD_DAMAGE_PER_LEVEL;
        AABB box = new AABB(a.pos, a.pos).m_82377_(GuanyinTuning.THIRD_RADIUS, 4.0, GuanyinTuning.THIRD_RADIUS);
        for (LivingEntity e : sl.m_6443_(LivingEntity.class, box, e -> hostile(sp, e))) {
            if (e.m_20182_().m_82554_(a.pos) > GuanyinTuning.THIRD_RADIUS + e.m_20205_()) continue;
            hurt(sp, e, dmg);
            a.held.add(e.m_20148_());
            HatsuEffects.stun(e, GuanyinTuning.THIRD_HOLD_TICKS);
        }
        impact(sl, a.pos, GuanyinTuning.THIRD_RADIUS);
    }

    /** "Guanyin: Ninety-ninth Hand" (LV.80) - a barrage of palms along
     *  the gaze line, striking every tick for 3s while the user is
     *  slowed. cost 900, cd 20s. */
    public static void ninetyNinthHand(ServerPlayer sp) {
        Combat c = gate(sp, GuanyinTuning.NINETY_NINTH_MIN_LEVEL, N_NINETY, true);
        if (c == null || !ready(sp, N_NINETY) || !pay(sp, c, GuanyinTuning.NINETY_COST)) return;
        cooldown(sp, N_NINETY, GuanyinTuning.NINETY_COOLDOWN_TICKS);
        Act a = new Act(Kind.NINETY);
        a.pos = sp.m_20182_();
        a.dir = flatLook(sp);
        ACTS.put(sp.m_20148_(), a);
        fx(sp, 5, a.pos, a.dir, GuanyinTuning.NINETY_DURATION_TICKS);
        sp.m_9236_().m_5594_(null, sp.m_20183_(), SoundEvents.f_11739_,
                SoundSource.PLAYERS, 1.2f, 0.9f);
    }

    /** One tick of the palm barrage along the line. */
    private static void barrageHit(ServerPlayer sp, ServerLevel sl, Combat c, Act a) {
        float dmg = GuanyinTuning.NINETY_HIT_DAMAGE + c.getHatsuLevel() * GuanyinTuning.NINETY_DAMAGE_PER_LEVEL;
        Vec3 f = a.dir;
        double half = GuanyinTuning.NINETY_HALF_WIDTH; // the line half-width
        Vec3 side = new Vec3(-f.f_82481_, 0, f.f_82479_);
        Vec3 centre = sp.m_20182_().m_82549_(f.m_82490_(7.0));
        AABB box = new AABB(centre, centre).m_82377_(8.0, 5.0, 8.0);
        for (LivingEntity e : sl.m_6443_(LivingEntity.class, box, e -> hostile(sp, e))) {
            Vec3 v = e.m_20182_().m_82546_(sp.m_20182_());
            double along = v.m_82526_(f);
            double across = Math.abs(v.m_82526_(side));
            // The line runs from 0.5 behind to 14 ahead, and to 5 blocks either side plus half the
            // entity width. The query box around a point 7 ahead is only 8 wide, which keeps the
            // query small.
            if (along < -0.5 || along > GuanyinTuning.NINETY_REACH || across > half + e.m_20205_() * 0.5) continue;
            hurt(sp, e, dmg);
            // Forward push is 0.12 along the cast direction. Vertical speed is kept, with a floor
            // of 0.04.
            e.m_20334_(f.f_82479_ * 0.12, Math.max(e.m_20184_().f_82480_, 0.04), f.f_82481_ * 0.12);
            e.f_19864_ = true;
        }
        // A flash at a random point along the line.
        Vec3 p = sp.m_20182_().m_82549_(f.m_82490_(2 + sl.f_46441_.m_188500_() * 12))
                .m_82549_(side.m_82490_((sl.f_46441_.m_188500_() - 0.5) * 2 * half))
                .m_82520_(0, 0.5 + sl.f_46441_.m_188500_() * 2.5, 0);
        sl.m_8767_(ParticleTypes.f_123810_, p.f_82479_, p.f_82480_, p.f_82481_, 4, 0.3, 0.3, 0.3, 0.05);
        if (a.ticks % 6 == 0) {
            sl.m_5594_(null, sp.m_20183_(), SoundEvents.f_12314_,
                    SoundSource.PLAYERS, 1.0f, 0.6f + sl.f_46441_.m_188501_() * 0.4f);
        }
    }

    /** "Guanyin: Zero Hand" (LV.100) - spends ALL of the user's energy.
     *  The statue holds the target for 2s, then fires a beam from its
     *  mouth ({@link AuraBlast#beam}), scaled by the energy spent (+1%
     *  per 1000) and the Vow power. Needs a target in sight and at least
     *  1000 energy; cd 120s. */
    public static void zeroHand(ServerPlayer sp) {
        // The gate comes before the target and energy checks, and no cooldown starts until energy
        // is taken. A failed cast therefore costs nothing and can be retried at once.
        Combat c = gate(sp, GuanyinTuning.ZERO_MIN_LEVEL, N_ZERO, true);
        if (c == null || !ready(sp, N_ZERO)) return;
        LivingEntity target = findTarget(sp, GuanyinTuning.ZERO_TARGET_RANGE);
        if (target == null) { say(sp, "§cZero Hand needs a target in sight"); return; }
        // All current energy is recorded before it is consumed. The damage scales from this
        // amount, so it must be read first. For example, 12000 energy gives 598 * 1.12 = 669.76
        // base damage.
        float used = c.getCurrentEnergy();
        if (used < GuanyinTuning.ZERO_MIN_ENERGY) {
            say(sp, "§cNot enough energy: Zero Hand spends ALL of it, and needs at least 1000");
            return;
        }
        c.consumeEnergy(used);
        cooldown(sp, N_ZERO, GuanyinTuning.ZERO_COOLDOWN_TICKS);
        Act a = new Act(Kind.ZERO);
        a.target = target.m_20148_();
        a.pos = target.m_20182_();
        a.dir = flatLook(sp);
        a.used = used;
        ACTS.put(sp.m_20148_(), a);
        fx(sp, 6, a.pos, a.dir, GuanyinTuning.ZERO_CHARGE_TICKS);
        say(sp, "§6Zero Hand: " + (int) used + " Nen");
        sp.m_9236_().m_5594_(null, sp.m_20183_(), SoundEvents.f_215772_,
                SoundSource.PLAYERS, 2.0f, 0.5f);
    }

    /** Zero Hand damage: 598 base, +1% per 1000 Nen spent. */
    public static float zeroDamage(float nenUsed) {
        // The bonus is linear and uncapped: 1000 Nen gives 1.01 times (603.98), and 50000 gives
        // 1.5 times (897).
        return GuanyinTuning.ZERO_BASE_DAMAGE
                * (1f + GuanyinTuning.ZERO_DAMAGE_PER_NEN_BLOCK * (nenUsed / GuanyinTuning.ZERO_NEN_BLOCK));
    }

    /** The eruption: the beam from the mouth toward the mark
     *  (following the held target). */
    private static void fireZero(ServerPlayer sp, ServerLevel sl, Act a) {
        Vec3 from = mouth(sp);
        Vec3 aim = a.pos.m_82520_(0, 1, 0);
        // The beam aims at the middle of the body of a living target.
        if (sl.m_8791_(a.target) instanceof LivingEntity t && t.m_6084_()) {
            aim = t.m_20182_().m_82520_(0, t.m_20206_() * 0.5, 0);
        }
        Vec3 dir = aim.m_82546_(from);
        // Guards against a zero-length direction when the target sits at the mouth, which cannot
        // be normalised. It falls back to the player's look.
        dir = dir.m_82556_() < 1e-4 ? sp.m_20154_() : dir.m_82541_();
        // Damage uses the energy stored at cast time, not the energy held now.
        float dmg = zeroDamage(a.used) * Vows.power(sp, ZERO_ID);
        AuraBlast.beam(sp, from, dir, GuanyinTuning.ZERO_RANGE, GuanyinTuning.ZERO_EXTRA_RADIUS, dmg, 0.0, 0.0, true);
        sp.m_5661_(
                Component.m_237113_("§6Zero Hand: +" + Math.round(1f * a.used / 1000f) + "% damage"), true);
    }

    // ------------------------------------------------------------------ tick

    /** Server tick: acts/hands advance; the statue stands until dismissed. */
    public static void tick(ServerPlayer sp) {
        UUID u = sp.m_20148_();
        if (!(sp.m_9236_() instanceof ServerLevel sl)) return;
        Combat c = Combat.get(sp);
        Act a = ACTS.get(u);
        // Acts advance before the summon check, so an act left running after the statue is gone
        // still finishes or is ended.
        if (a != null) tickAct(sp, sl, c, a);
        if (!SUMMONED.contains(u)) return;
        NenAddonData d = NenAddonData.peek(sp);
        if (c == null || !sp.m_6084_() || !canUse(c) || ExtrasHooks.hatsuForced(sp)
                || (d != null && d.zetsu)) {
            // The chat message is shown only when the player is still alive, so a death dismisses
            // the statue quietly.
            dismiss(sp, sp.m_6084_());
            return;
        }
        // Upkeep every second; the statue fades when the energy runs dry.
        if (sp.f_19797_ % 20 == 0) {
            float upkeep = GuanyinTuning.SUMMON_UPKEEP;
            if (c.getCurrentEnergy() < upkeep) {
                say(sp, "§cThe Guanyin fades: your aura is spent");
                dismiss(sp, false);
                return;
            }
            c.consumeEnergy(upkeep);
        }
        // A faint aura around the statue.
        if (sp.f_19797_ % 4 == 0) {
            Vec3 b = statueBase(sp);
            sl.m_8767_(ParticleTypes.f_123810_, b.f_82479_ + (sl.f_46441_.m_188500_() - 0.5) * 5.0,
                    b.f_82480_ + sl.f_46441_.m_188500_() * 9.0,
                    b.f_82481_ + (sl.f_46441_.m_188500_() - 0.5) * 3.0, 1, 0, 0.05, 0, 0.01);
        }
        tickBasics(sp, sl, c);
    }

    /** Times out a strong charge that is no longer held, and drives the
     *  barrage while it is held (with a 0.5s cooldown after it ends). */
    private static void tickBasics(ServerPlayer sp, ServerLevel sl, Combat c) {
        UUID u = sp.m_20148_();
        // A strong charge not refreshed for 5 ticks is dropped.
        Integer lastStrong = STRONG_LAST.get(u);
        if (lastStrong != null && sp.f_19797_ - lastStrong > 5) {
            STRONG_LAST.remove(u);
            STRONG_START.remove(u);
        }
        Integer lastB = BARRAGE_LAST.get(u);
        if (lastB == null) return;
        int n = BARRAGE_TICKS.getOrDefault(u, 0);
        // The barrage ends once it has not been refreshed for 5 ticks, or once it reaches 100
        // palms. Either way, the 10-tick cooldown starts from the game time.
        if (sp.f_19797_ - lastB > 5 || n >= GuanyinTuning.BARRAGE_MAX_TICKS) {
            BARRAGE_LAST.remove(u);
            BARRAGE_TICKS.remove(u);
            BARRAGE_COOL.put(u, sl.m_46467_() + GuanyinTuning.BARRAGE_COOLDOWN_TICKS); // 0.5s between barrages
            return;
        }
        // The continuing flurry: one weak palm per tick, up to 100.
        BARRAGE_TICKS.put(u, n + 1);
        // The count still advances while a hand act runs. Time spent in an act therefore uses up
        // the 100-palm budget without striking.
        if (!ACTS.containsKey(u)) palm(sp, c, GuanyinTuning.BARRAGE_HIT_DAMAGE, GuanyinTuning.BARRAGE_KNOCKBACK, 0);
    }

    /** Drives a technique act/hand, ending it if the user is dead or
     *  has no Combat. */
    private static void tickAct(ServerPlayer sp, ServerLevel sl, Combat c, Act a) {
        UUID u = sp.m_20148_();
        // A dead user or a missing Combat ends the act through endActs, so a Third Hand clasp is
        // still released.
        if (!sp.m_6084_() || c == null) { endActs(sp); return; }
        a.ticks++;
        switch (a.kind) {
            case ASPECT -> {
                // One beam from the origin set at cast.
                if (a.ticks >= GuanyinTuning.ASPECT_FLASH_TICKS) {
                    float base = GuanyinTuning.ASPECT_BASE_DAMAGE + c.getHatsuLevel() * GuanyinTuning.ASPECT_DAMAGE_PER_LEVEL;
                    base *= Vows.power(sp, ASPECT_ID);
                    AuraBlast.beam(sp, a.pos, a.dir, 66.0, GuanyinTuning.ASPECT_EXTRA_RADIUS, base, 0.0, 0.4, true,
                            GuanyinTuning.ASPECT_KNOCKBACK_MULT);
                    ACTS.remove(u);
                }
            }
            case FIRST -> {
                if (a.ticks >= GuanyinTuning.FIRST_WINDUP_TICKS) {
                    landFirst(sp, sl, c, a);
                    ACTS.remove(u);
                }
            }
            case THIRD -> {
                // The clap lands exactly once, on tick 12. The hold then runs through tick 71 and
                // opens on tick 72. That is 60 ticks of hold, matching the 60-tick stun set in
                // clap.
                if (a.ticks == GuanyinTuning.THIRD_WINDUP_TICKS) clap(sp, sl, c, a);     // the clap lands at 0.6s
                if (a.ticks > GuanyinTuning.THIRD_WINDUP_TICKS) {
                    // The held clasp: keep them in place.
                    for (UUID id : a.held) {
                        if (sl.m_8791_(id) instanceof LivingEntity e && e.m_6084_()) {
                            // Horizontal motion is zeroed and upward motion is clamped to 0, so
                            // held targets can fall but cannot move or rise.
                            e.m_20334_(0, Math.min(0, e.m_20184_().f_82480_), 0);
                            e.f_19864_ = true;
                        }
                    }
                }
                // Release ends the stun on all held targets even if they have left the area.
                if (a.ticks >= GuanyinTuning.THIRD_WINDUP_TICKS + GuanyinTuning.THIRD_HOLD_TICKS) { // 3.6s: the hand opens
                    release(sp, a);
                    ACTS.remove(u);
                }
            }
            case NINETY -> {
                if (a.ticks % GuanyinTuning.NINETY_HIT_EVERY_TICKS == 0) barrageHit(sp, sl, c, a);   // one barrage hit per tick
                if (a.ticks % 5 == 0) sp.m_7292_(                  // the user is slowed
                        new MobEffectInstance(MobEffects.f_19597_, 10, 3, false, false, false));
                // The barrage runs 60 ticks (3s). Slowness is applied every 5 ticks for 10 ticks,
                // so it never lapses.
                if (a.ticks >= GuanyinTuning.NINETY_DURATION_TICKS) ACTS.remove(u);
            }
            case ZERO -> {
                // 2s charge on the mark, the cast frame, the linger.
                if (a.ticks < GuanyinTuning.ZERO_CHARGE_TICKS) {
                    if (sl.m_8791_(a.target) instanceof LivingEntity t && t.m_6084_()) {
                        // The mark follows a living target. If the target dies or leaves, fireZero
                        // aims at the last recorded position, raised by 1 block.
                        a.pos = t.m_20182_();                 // the mark follows
                        t.m_20334_(0, Math.min(0, t.m_20184_().f_82480_), 0); // held in place
                        t.f_19864_ = true;
                        // The 20-tick stun is renewed on ticks 1, 11, 21 and 31, so it covers the
                        // whole charge without gaps.
                        if (a.ticks % 10 == 1) HatsuEffects.stun(t, 20);
                    }
                    sp.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 5, 4, false, false, false));
                    // The aura draws in, ever tighter.
                    Vec3 m = mouth(sp);
                    float p = a.ticks / (float) GuanyinTuning.ZERO_CHARGE_TICKS;
                    sl.m_8767_(ParticleTypes.f_123810_, m.f_82479_, m.f_82480_, m.f_82481_,
                            2 + (int) (p * 8), 0.8 * (1 - p) + 0.1, 0.8 * (1 - p) + 0.1,
                            0.8 * (1 - p) + 0.1, 0.02);
                } else if (a.ticks == GuanyinTuning.ZERO_CHARGE_TICKS) {
                    fireZero(sp, sl, a);
                } else if (a.ticks >= 55) {
                    ACTS.remove(u);
                }
            }
        }
    }

    /** Tells a viewer that the owner's statue is summoned. */
    public static void sendTo(ServerPlayer owner, ServerPlayer viewer) {
        if (SUMMONED.contains(owner.m_20148_())) {
            AddonNetwork.sendToPlayer(
                    new PacketGuanyinFx(owner.m_19879_(), 1), viewer);
        }
    }

    /** Clears all Guanyin state for a player. */
    public static void clear(Player p) {
        UUID u = p.m_20148_();
        // On the server side, a statue removal is also sent to clients. Otherwise only the server
        // maps are cleared.
        if (p instanceof ServerPlayer sp) {
            endActs(sp);
            // Tell clients to remove the statue.
            if (SUMMONED.remove(u)) {
                fx(sp, 0, Vec3.f_82478_, Vec3.f_82478_, 0);
            }
        } else {
            SUMMONED.remove(u);
            ACTS.remove(u);
        }
        PALM_READY.remove(u);
        STRONG_START.remove(u);
        STRONG_LAST.remove(u);
        BARRAGE_LAST.remove(u);
        BARRAGE_TICKS.remove(u);
        BARRAGE_COOL.remove(u);
        // Cooldown keys are the UUID string followed by the ability name, so removing by the UUID
        // prefix clears every cooldown this class has stored for the player.
        READY.keySet().removeIf(k -> k.startsWith(u.toString()));
    }
}
