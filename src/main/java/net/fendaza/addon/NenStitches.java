/*
 * Runs the Nen Stitches hatsu kit for server players: a toggle that turns basic attack, strong and
 * barrage inputs into thread slashes, two-point thread traps, a bind that holds one target, and a
 * held heal. Per-player data lives in STATES keyed by UUID, cooldown deadlines in READY, and
 * held-Z flags in Z_DOWN. The entry points (toggle, interceptBasic, placeTrap, bind, sew,
 * setZHeld) only check, pay and set up state; tick, called per player, then advances charges,
 * barrage, traps, removal, bind and sewing in that order. Clients learn of every effect through
 * PacketStitchFx and animation packets, and clear drops a player's state and tells clients to
 * remove what was out.
 */
package net.fendaza.addon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.fendaza.abilities.Combat;
import net.fendaza.addon.network.AddonNetwork;
import net.fendaza.addon.network.PacketStitchFx;
import net.fendaza.networking.ModMessages;
import net.fendaza.networking.PacketSyncAnimation;
import net.fendaza.utils.AllianceUtils;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Static-only holder; the private constructor stops instances, and all state sits in the static
 * maps below.
 */
public final class NenStitches {

    /**
     * Kit number that Combat.getCurrentKit must equal for canUse to pass; every entry point and
     * tick goes through that check.
     */
    public static final int KIT = 25;
    /**
     * Ability ids: registerAll maps them to handlers, extend appends them, and displayName matches
     * on them. TRAP_ID and SEW_ID are also the keys given to Vows.power.
     */
    public static final String TRAP_ID = "nen_stitch_trap";
    public static final String BIND_ID = "nen_stitch_bind";
    public static final String SEW_ID = "nen_stitch_sew";

    /**
     * Display names double as cooldown keys: ready and cooldown join them to the player's UUID in
     * READY and pass them to ChainManager.
     */
    private static final String NAME = "Nen Stitches";
    private static final String NAME_TRAP = "Nen Thread Trap";
    private static final String NAME_BIND = "Thread Bind";
    private static final String NAME_SEW = "Wound Sewing";

    /**
     * Slash kinds passed to slash. STRONG picks the long, wide shape and the charge-scaled damage;
     * the other two alternate sides.
     */
    public static final int ATTACK = 0;
    public static final int STRONG = 1;
    public static final int BARRAGE = 2;

    private NenStitches() {}

    /**
     * One placed thread. pointA and pointB are the anchors nudged off the block faces, mid is the
     * centre used for sync range, blockA and blockB are the supporting blocks checked for support,
     * and box is the segment's bounds grown by 0.35 to find candidates. id comes from TRAP_IDS and
     * is what clients key threads by.
     */
    private static final class Trap {
        int id;
        ResourceKey<Level> dim;
        Vec3 pointA;
        Vec3 pointB;
        Vec3 mid;
        BlockPos blockA;
        BlockPos blockB;
        AABB box;
        long placed;
    }

    /**
     * Active bind: the target is stored by UUID and looked up again each tick, start is the level
     * time it began, and upkeepClock counts hold-phase ticks between energy charges.
     */
    private static final class Bind {
        UUID target;
        long start;
        int upkeepClock;
    }

    /**
     * Active sewing channel. target is the entity id last sent to clients, -1 for none, so a
     * change can be detected and resent; release is set once Z is let go and ends the channel on
     * the next tick.
     */
    private static final class Sew {
        long start;
        int target = -1;
        boolean release;
    }

    /**
     * Everything one player has going. Fields using -1 mean "not active"; the pending* fields hold
     * the first anchor of a trap until the second press or until it expires in tick.
     */
    private static final class State {
        boolean on;

        Vec3 pendingPos;
        BlockPos pendingBlock;
        ResourceKey<Level> pendingDim;
        long pendingAt;
        final List<Trap> traps = new ArrayList<>();

        Bind bind;
        Sew sew;

        /**
         * Which side the next ATTACK or BARRAGE slash comes from; it flips after each one, giving
         * left and right in turn.
         */
        boolean left;
        long slashReadyAt;

        /**
         * Strong charge: strongStart is the player counter when charging began, strongLast when
         * the last strong input arrived. A gap of more than 5 ticks between inputs cancels the
         * charge in tickBasics.
         */
        int strongStart = -1;
        int strongLast = -1;

        /**
         * Barrage: barrageLast is the counter of the latest barrage input, barrageTicks counts
         * ticks of the running barrage, and barrageCoolUntil is the level time before which a new
         * barrage is refused.
         */
        int barrageLast = -1;
        int barrageTicks;
        long barrageCoolUntil;

        int clearStart = -1;
    }

    /**
     * Created lazily by state() when an ability is used; tick does nothing beyond syncing for
     * players with no entry.
     */
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();
    /**
     * Keys are the UUID string followed by an ability name, values the level time when the ability
     * is ready again; clear drops every key starting with the UUID.
     */
    private static final Map<String, Long> READY = new ConcurrentHashMap<>();
    /**
     * Players currently holding Z, fed by setZHeld; read by the removal hold, the bind hold phase
     * and sewing.
     */
    private static final Set<UUID> Z_DOWN = ConcurrentHashMap.newKeySet();
    /**
     * Viewers whose last trap sync carried threads, so that a single empty sync goes out
     * afterwards to clear them and then stops.
     */
    private static final Set<UUID> SENT_THREADS = ConcurrentHashMap.newKeySet();

    /**
     * Shared by all players and starting at 1, so trap ids do not clash between owners.
     */
    private static final AtomicInteger TRAP_IDS = new AtomicInteger(1);

    /**
     * Null-safe; a null Combat counts as not using the kit.
     */
    public static boolean canUse(Combat c) {
        return c != null && c.getCurrentKit() == KIT;
    }

    /**
     * Null-safe check for whether thread slashes are toggled on; a player with no state is off.
     */
    public static boolean isOn(Player p) {
        State s = p == null ? null : STATES.get(p.m_20148_());
        return s != null && s.on;
    }

    /**
     * Returns base itself when the kit does not match; otherwise a new array with each unlocked id
     * appended in trap, bind, sew order. For example, with a level meeting the trap and bind
     * minimums but not sew's, two ids are added.
     */
    public static String[] extend(String[] base, Combat c) {
        if (!canUse(c)) return base;
        List<String> out = new ArrayList<>(Arrays.asList(base));
        int lvl = c.getHatsuLevel();
        if (lvl >= NenStitchesTuning.TRAP_MIN_LEVEL) out.add(TRAP_ID);
        if (lvl >= NenStitchesTuning.BIND_MIN_LEVEL) out.add(BIND_ID);
        if (lvl >= NenStitchesTuning.SEW_MIN_LEVEL) out.add(SEW_ID);
        return out.toArray(new String[0]);
    }

    /**
     * Hooks the three ability ids to their handlers in the caller's map; toggle and the
     * basic-attack interception are reached separately.
     */
    public static void registerAll(Map<String, Consumer<ServerPlayer>> m) {
        m.put(TRAP_ID, NenStitches::placeTrap);
        m.put(BIND_ID, NenStitches::bind);
        m.put(SEW_ID, NenStitches::sew);
    }

    /**
     * Gives the coloured label for this kit's ability ids and null for any other id, so callers
     * can fall back to their own naming.
     */
    public static String displayName(String id) {
        return switch (id) {
            case TRAP_ID -> "§f " + NAME_TRAP;
            case BIND_ID -> "§f " + NAME_BIND;
            case SEW_ID -> "§f " + NAME_SEW;
            default -> null;
        };
    }

    /**
     * Always returns a state, creating and storing an empty one on first use.
     */
    private static State state(ServerPlayer sp) {
        return STATES.computeIfAbsent(sp.m_20148_(), k -> new State());
    }

    /**
     * All player-facing messages in this class go through here.
     */
    private static void say(ServerPlayer sp, String text) {
        sp.m_5661_(Component.m_237113_(text), true);
    }

    /**
     * Remaining ticks are the stored deadline minus the current level time, clamped at 0; for
     * example a deadline of 1200 at time 1150 gives 50. ChainManager.onCooldown decides with that
     * value, and the result is its inverse.
     */
    private static boolean ready(ServerPlayer sp, String name) {
        long at = READY.getOrDefault(String.valueOf(sp.m_20148_()) + name, 0L);
        return !ChainManager.onCooldown(sp, name,
                (int) Math.max(0, at - sp.m_9236_().m_46467_()));
    }

    /**
     * Records the deadline both locally in READY and in ChainManager, so the two stay in step for
     * ready.
     */
    private static void cooldown(ServerPlayer sp, String name, int ticks) {
        READY.put(String.valueOf(sp.m_20148_()) + name, sp.m_9236_().m_46467_() + ticks);
        ChainManager.startCooldown(sp, name, ticks);
    }

    /**
     * Checks before consuming, so energy is never partly taken when short; the caller just stops
     * on false.
     */
    private static boolean pay(ServerPlayer sp, Combat c, float cost) {
        if (c.getCurrentEnergy() < cost) {
            say(sp, "§cNot enough energy");
            return false;
        }
        c.consumeEnergy(cost);
        return true;
    }

    /**
     * Sends to the player and to everyone tracking them, so the caster sees their own animation
     * too.
     */
    private static void anim(ServerPlayer sp, String name, boolean barrage) {
        ModMessages.sendToPlayersTrackingEntityAndSelf(
                new PacketSyncAnimation(sp.m_20148_(), name, barrage), sp);
    }

    /**
     * Shared gate for abilities. Missing Combat, a player failing m_6084_ and stun each return
     * null without a message; a wrong kit, too low a level and forced Zetsu return null with one.
     * A non-null result is the Combat to charge.
     */
    private static Combat gate(ServerPlayer sp, int minLevel, String name) {
        Combat c = Combat.get(sp);
        if (c == null || !sp.m_6084_()) return null;
        if (!canUse(c)) {
            say(sp, "§cYour Hatsu is not " + NAME);
            return null;
        }
        if (c.getHatsuLevel() < minLevel) {
            say(sp, "§c" + name + " unlocks at Level " + minLevel);
            return null;
        }
        if (ExtrasHooks.hatsuForced(sp)) {
            say(sp, "§5Forced Zetsu: your aura will not answer");
            return null;
        }
        if (HatsuEffects.isStunned(sp)) return null;
        return c;
    }

    /**
     * Target filter for slashes and lookTarget's hostile mode: living, not the caster, passing
     * m_6084_, not an armor stand, not a player for whom m_7500_ or m_5833_ is true, and not an
     * ally.
     */
    private static boolean hostile(ServerPlayer sp, Entity e) {
        if (!(e instanceof LivingEntity)) return false;
        if (e == sp || !e.m_6084_()) return false;
        if (e instanceof ArmorStand) return false;
        if (e instanceof Player p && (p.m_7500_() || p.m_5833_())) return false;
        return !AllianceUtils.isAlly(e, sp);
    }

    /**
     * Built from yaw only with pitch 0, so slashes stay level whatever the player's vertical aim.
     */
    private static Vec3 flatLook(ServerPlayer sp) {
        return Vec3.m_82498_(0.0f, sp.m_146908_());
    }

    /**
     * Rotates the horizontal look a quarter turn, (x, z) to (-z, x); for example (0, 0, 1) gives
     * (-1, 0, 0). It serves as the across axis for hits and the side offset for effects.
     */
    private static Vec3 rightOf(Vec3 flat) {
        return new Vec3(-flat.f_82481_, 0.0, flat.f_82479_);
    }

    /**
     * Flips the slash mode after the Threads level gate; switching off drops any charge or barrage
     * in progress so no stale charge survives to the next switch-on.
     */
    public static void toggle(ServerPlayer sp) {
        Combat c = gate(sp, NenStitchesTuning.THREADS_MIN_LEVEL, NAME);
        if (c == null) return;
        State s = state(sp);
        s.on = !s.on;
        if (!s.on) cancelCharges(sp, s);
        say(sp, s.on
                ? "§fNen Stitches: Threads on §7(Attack, Strong attack and Barrage are slashes)"
                : "§7Nen Stitches: Threads off");
        sp.m_9236_().m_5594_(null, sp.m_20183_(),
                s.on ? SoundEvents.f_144243_ : SoundEvents.f_11794_,
                SoundSource.PLAYERS, 0.9f, s.on ? 1.8f : 1.3f);
    }

    /**
     * The stop animation is sent only if a strong charge was actually running; every counter is
     * reset either way.
     */
    private static void cancelCharges(ServerPlayer sp, State s) {
        if (s.strongStart >= 0) anim(sp, "stop_anim", false);
        s.strongStart = -1;
        s.strongLast = -1;
        s.barrageLast = -1;
        s.barrageTicks = 0;
    }

    /**
     * Returns true when the input was taken over and the caller must not run its normal version.
     * Anything other than the four basic ids, or mode off, passes through. A kit change turns the
     * mode off quietly; forced Zetsu or stun turns it off with a message.
     */
    public static boolean interceptBasic(String id, ServerPlayer sp) {
        State s = STATES.get(sp.m_20148_());
        if (s == null || !s.on) return false;
        if (!"nen_attack".equals(id) && !"nen_strong".equals(id)
                && !"nen_strong_release".equals(id) && !"nen_barrage".equals(id)) return false;

        Combat c = Combat.get(sp);
        if (c == null || !canUse(c)) {
            s.on = false;
            return false;
        }
        if (ExtrasHooks.hatsuForced(sp) || HatsuEffects.isStunned(sp)) {
            s.on = false;
            cancelCharges(sp, s);
            say(sp, "§5Forced Zetsu: your aura will not answer");
            return false;
        }
        // Level time, used for the slash and barrage cooldowns; the player counter is used for
        // charge timing instead.
        long now = sp.m_9236_().m_46467_();

        switch (id) {
            case "nen_attack" -> {
                // Both refusals still return true, so the ordinary attack is swallowed while the
                // mode is on.
                if (now < s.slashReadyAt) return true;
                if (!pay(sp, c, NenStitchesTuning.ATTACK_COST)) return true;
                s.slashReadyAt = now + NenStitchesTuning.ATTACK_COOLDOWN_TICKS;
                slash(sp, c, s, ATTACK, 0.0f);
            }
            case "nen_strong" -> {
                // Every strong input refreshes strongLast to keep the charge alive; a new charge
                // only starts when none is running and the shared slash cooldown has passed.
                s.strongLast = sp.f_19797_;
                if (s.strongStart < 0 && now >= s.slashReadyAt) {
                    s.strongStart = sp.f_19797_;
                    s.barrageLast = -1;
                    anim(sp, "slash_charge", false);
                }
            }
            case "nen_strong_release" -> {
                if (s.strongStart < 0) return true;
                // Charge fraction capped at 1; if STRONG_CHARGE_TICKS were 20 and the hold lasted
                // 10 ticks, progress is 0.5. The charge is cleared before the cooldown and energy
                // checks, so a failed release still ends it.
                float progress = Math.min(1.0f, (sp.f_19797_ - s.strongStart) / (float) NenStitchesTuning.STRONG_CHARGE_TICKS);
                s.strongStart = -1;
                s.strongLast = -1;
                if (now < s.slashReadyAt || !pay(sp, c, NenStitchesTuning.STRONG_COST)) {
                    anim(sp, "stop_anim", false);
                    return true;
                }
                s.slashReadyAt = now + NenStitchesTuning.STRONG_COOLDOWN_TICKS;
                slash(sp, c, s, STRONG, progress);
            }
            case "nen_barrage" -> {
                // A barrage cancels any strong charge and only marks input as live; the slashes
                // themselves are fired from tickBasics while inputs keep arriving.
                if (now < s.barrageCoolUntil) return true;
                if (s.strongStart >= 0) {
                    s.strongStart = -1;
                    s.strongLast = -1;
                    anim(sp, "stop_anim", false);
                }
                s.barrageLast = sp.f_19797_;
                if (s.barrageTicks <= 0) s.barrageTicks = 0;
            }
        }
        return true;
    }

    /**
     * Runs each tick while the mode is on, timing out strong charges and driving barrages.
     */
    private static void tickBasics(ServerPlayer sp, Combat c, State s, ServerLevel level) {
        // More than 5 ticks without a strong input means the key was let go without a release, so
        // the charge is dropped.
        if (s.strongStart >= 0 && sp.f_19797_ - s.strongLast > 5) {
            s.strongStart = -1;
            s.strongLast = -1;
            anim(sp, "stop_anim", false);
        }
        if (s.barrageLast < 0) return;
        // A barrage ends when inputs stop for over 5 ticks or it reaches its maximum length, and
        // either way starts its cooldown.
        if (sp.f_19797_ - s.barrageLast > 5 || s.barrageTicks >= NenStitchesTuning.BARRAGE_MAX_TICKS) {
            s.barrageLast = -1;
            s.barrageTicks = 0;
            s.barrageCoolUntil = level.m_46467_() + NenStitchesTuning.BARRAGE_COOLDOWN_TICKS;
            return;
        }
        s.barrageTicks++;
        // The counter is raised first, so slashes land on counts 1, 1 + interval and so on; with
        // an interval of 4 that is ticks 1, 5, 9.
        if (s.barrageTicks % NenStitchesTuning.BARRAGE_INTERVAL_TICKS != 1) return;
        // Running dry mid-barrage ends it and starts the cooldown just as a normal end does.
        if (c.getCurrentEnergy() < NenStitchesTuning.BARRAGE_COST) {
            say(sp, "§cNot enough energy");
            s.barrageLast = -1;
            s.barrageTicks = 0;
            s.barrageCoolUntil = level.m_46467_() + NenStitchesTuning.BARRAGE_COOLDOWN_TICKS;
            return;
        }
        c.consumeEnergy(NenStitchesTuning.BARRAGE_COST);
        slash(sp, c, s, BARRAGE, 0.0f);
    }

    /**
     * Fires one slash of the given kind. STRONG values are blended by progress: with attack damage
     * 4, strong damage 10 and progress 0.5, base is 4 + 6 × 0.5 = 7. Damage is then scaled by the
     * spirit bonus and both Vows factors, and knockback is blended the same way.
     */
    private static void slash(ServerPlayer sp, Combat c, State s, int kind, float progress) {
        Level lvl = sp.m_9236_();
        if (!(lvl instanceof ServerLevel level)) return;

        double length = kind == STRONG ? NenStitchesTuning.STRONG_LENGTH : NenStitchesTuning.SLASH_LENGTH;
        double width = kind == STRONG ? NenStitchesTuning.STRONG_WIDTH : NenStitchesTuning.SLASH_WIDTH;
        float base = switch (kind) {
            case STRONG -> NenStitchesTuning.ATTACK_DAMAGE + (NenStitchesTuning.STRONG_DAMAGE - NenStitchesTuning.ATTACK_DAMAGE) * progress;
            case BARRAGE -> NenStitchesTuning.BARRAGE_DAMAGE;
            default -> NenStitchesTuning.ATTACK_DAMAGE;
        };
        double kb = switch (kind) {
            case STRONG -> NenStitchesTuning.ATTACK_KNOCKBACK + (NenStitchesTuning.STRONG_KNOCKBACK - NenStitchesTuning.ATTACK_KNOCKBACK) * progress;
            case BARRAGE -> NenStitchesTuning.BARRAGE_KNOCKBACK;
            default -> NenStitchesTuning.ATTACK_KNOCKBACK;
        };
        String abilityName = switch (kind) {
            case STRONG -> "nen_strong";
            case BARRAGE -> "nen_barrage";
            default -> "nen_attack";
        };
        float damage = base * c.getSpiritBonus() * Vows.power(sp, abilityName)
                * Vows.hatsuDamageMult(sp);

        Vec3 look = flatLook(sp);
        Vec3 right = rightOf(look);
        // The side is read before flipping; STRONG always uses the right side and leaves the
        // alternation untouched.
        boolean left = kind != STRONG && s.left;
        if (kind != STRONG) s.left = !s.left;

        // Hits are applied first because their count decides whether the impact sound plays.
        int hits = slashHit(sp, level, look, right, length, width, damage, kb);

        // Effect origin: raised by 0.72 of m_20192_, 0.4 forward along the flat look, and 0.35 to
        // the slash's side, negative for left.
        Vec3 hand = sp.m_20182_()
                .m_82520_(0.0, sp.m_20192_() * 0.72, 0.0)
                .m_82549_(look.m_82490_(0.4))
                .m_82549_(right.m_82490_(left ? -0.35 : 0.35));
        AddonNetwork.sendToTrackingAndSelf(PacketStitchFx.slash(sp.m_19879_(), hand,
                look.f_82479_, look.f_82481_, length, width, kind, left), sp);

        // Animation follows kind and side; barrage animations are sent with the barrage flag.
        String anim = kind == STRONG ? "slash_strong"
                : kind == BARRAGE
                ? (left ? "slash_fast_left" : "slash_fast_right")
                : (left ? "slash_left" : "slash_right");
        anim(sp, anim, kind == BARRAGE);
        sp.m_21011_(InteractionHand.MAIN_HAND, true);

        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12317_, SoundSource.PLAYERS,
                kind == STRONG ? 1.2f : 0.7f,
                kind == STRONG ? 0.8f : 1.5f + level.f_46441_.m_188501_() * 0.3f);
        if (kind == STRONG) {
            level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11794_, SoundSource.PLAYERS, 1.0f, 1.4f);
        }
        // The impact sound is skipped for barrage slashes, which fire in rapid succession.
        if (hits > 0 && kind != BARRAGE) {
            level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12313_, SoundSource.PLAYERS, 0.8f, 1.6f);
        }
    }

    /**
     * Finds candidates in a coarse box, then tests each in the slash's own frame: along is the
     * projection on look, across the projection on right. A target counts if along lies in [-0.3 -
     * hw, length + hw], |across| ≤ width/2 + hw, it overlaps the vertical band and no block stands
     * between the eye and its centre. Returns the number hit.
     */
    private static int slashHit(ServerPlayer sp, ServerLevel level, Vec3 look, Vec3 right,
                                double length, double width, float damage, double knockback) {
        Vec3 origin = sp.m_20182_();
        Vec3 eye = sp.m_146892_();
        // Half the length plus half the width plus a 2-block margin, around a centre half a length
        // ahead; with length 4 and width 2 that is 5 blocks around a point 2 ahead, covering the
        // whole rectangle.
        double reach = length * 0.5 + width * 0.5 + 2.0;
        Vec3 centre = origin.m_82549_(look.m_82490_(length * 0.5));
        AABB box = new AABB(centre.f_82479_ - reach, sp.m_20186_() - NenStitchesTuning.SLASH_BELOW - 3.0, centre.f_82481_ - reach,
                centre.f_82479_ + reach, sp.m_20186_() + NenStitchesTuning.SLASH_ABOVE + 3.0, centre.f_82481_ + reach);
        int hits = 0;
        for (LivingEntity e : level.m_6443_(LivingEntity.class, box, x -> hostile(sp, x))) {
            double ex = e.m_20185_() - origin.f_82479_;
            double ez = e.m_20189_() - origin.f_82481_;
            // Example with look (0, 0, 1): an entity 3 ahead and 1 to the side has along 3 and
            // |across| 1, which passes for width 2 and hw 0.3 since 1 ≤ 1.3.
            double along = ex * look.f_82479_ + ez * look.f_82481_;
            double across = ex * right.f_82479_ + ez * right.f_82481_;
            double hw = e.m_20205_() * 0.5;
            if (along < -0.3 - hw || along > length + hw) continue;
            if (Math.abs(across) > width * 0.5 + hw) continue;
            // The two vertical checks keep targets whose body overlaps the band from SLASH_BELOW
            // under the caster's feet to SLASH_ABOVE over them.
            if (e.m_20186_() > sp.m_20186_() + NenStitchesTuning.SLASH_ABOVE) continue;
            if (e.m_20186_() + e.m_20206_() < sp.m_20186_() - NenStitchesTuning.SLASH_BELOW) continue;
            Vec3 core = e.m_20182_().m_82520_(0.0, e.m_20206_() * 0.5, 0.0);
            // A block in the way from eye to body centre shields the target.
            if (level.m_45547_(new ClipContext(eye, core, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, sp)).m_6662_() != HitResult.Type.MISS) continue;
            e.f_19802_ = 0;
            Vows.hatsuHurt(e, level.m_269111_().m_269075_(sp), damage);
            e.m_147240_(knockback, sp.m_20185_() - e.m_20185_(), sp.m_20189_() - e.m_20189_());
            e.f_19864_ = true;
            level.m_8767_(ParticleTypes.f_123797_, core.f_82479_, core.f_82480_, core.f_82481_,
                    6, 0.3, 0.4, 0.3, 0.15);
            hits++;
        }
        return hits;
    }

    /**
     * Nearest living entity along the view ray within range, not beyond the first block hit.
     * Candidates come from the ray's box grown 1.5; each one's box, grown 0.3, must be crossed by
     * the ray or contain the eye, which counts as distance 0. hostileOnly adds the hostile filter;
     * otherwise anyone but the caster, failing m_6084_ or armor stands qualifies.
     */
    private static LivingEntity lookTarget(ServerPlayer sp, ServerLevel level,
                                           double range, boolean hostileOnly) {
        Vec3 eye = sp.m_146892_();
        Vec3 end = eye.m_82549_(sp.m_20154_().m_82541_().m_82490_(range));
        HitResult wall = level.m_45547_(new ClipContext(eye,
                end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, sp));
        // With no block hit the wall distance is set past the range, so it never rules out a
        // candidate.
        double wallDist = wall.m_6662_() == HitResult.Type.MISS ? range + 1 : wall.m_82450_().m_82554_(eye);
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (LivingEntity e : level.m_6443_(LivingEntity.class, new AABB(eye, end).m_82400_(1.5),
                x -> x != sp && x.m_6084_() && !(x instanceof ArmorStand)
                        && (!hostileOnly || hostile(sp, x)))) {
            AABB box = e.m_20191_().m_82400_(0.3);
            Optional<Vec3> hit = box.m_82371_(eye, end);
            if (hit.isEmpty() && !box.m_82390_(eye)) continue;
            double dist = hit.isPresent() ? eye.m_82554_(hit.get()) : 0.0;
            if (dist > wallDist || dist >= bestDist) continue;
            bestDist = dist;
            best = e;
        }
        return best;
    }

    /**
     * Distance from a point to the nearest point of a box, zero when inside. For example, x = 5
     * against a box spanning x 1 to 3, with y and z inside, gives 2.
     */
    private static double gap(Vec3 p, AABB box) {
        double dx = Math.max(Math.max(box.f_82288_ - p.f_82479_, 0.0), p.f_82479_ - box.f_82291_);
        double dy = Math.max(Math.max(box.f_82289_ - p.f_82480_, 0.0), p.f_82480_ - box.f_82292_);
        double dz = Math.max(Math.max(box.f_82290_ - p.f_82481_, 0.0), p.f_82481_ - box.f_82293_);
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Two-press placement. A sneaking press lets go of any anchor and starts the hold-to-remove
     * countdown. Otherwise the first press anchors a point on the looked-at block, and the second,
     * on another block, checks length and count, pays and creates the trap. The cooldown check
     * runs on both presses, but the cooldown only starts once a trap is made.
     */
    public static void placeTrap(ServerPlayer sp) {
        Combat c = gate(sp, NenStitchesTuning.TRAP_MIN_LEVEL, NAME_TRAP);
        if (c == null) return;
        Level lvl = sp.m_9236_();
        if (!(lvl instanceof ServerLevel level)) return;
        State s = state(sp);

        if (sp.m_6144_()) {
            boolean hadAnchor = s.pendingPos != null;
            if (hadAnchor) clearPending(sp, s);
            if (s.traps.isEmpty() && s.bind == null) {
                say(sp, hadAnchor ? "§7The anchored thread is let go" : "§7You have no threads out");
                return;
            }
            // Set only once, so repeated presses while holding do not restart the countdown.
            if (s.clearStart < 0) {
                s.clearStart = sp.f_19797_;
                say(sp, (hadAnchor ? "§7Anchor let go. " : "") + "§fKeep holding Shift+Z for 3s to remove every thread");
            }
            return;
        }

        if (!ready(sp, NAME_TRAP)) return;
        Vec3 eye = sp.m_146892_();
        Vec3 end = eye.m_82549_(sp.m_20154_().m_82541_().m_82490_(NenStitchesTuning.TRAP_PLACE_RANGE));
        BlockHitResult hit = level.m_45547_(new ClipContext(eye,
                end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, sp));
        if (hit.m_6662_() != HitResult.Type.BLOCK) {
            say(sp, "§cLook at a block to anchor a thread");
            return;
        }
        // Pushes the point 0.04 along the hit face's normal so the anchor sits just off the block
        // surface.
        Vec3 p = hit.m_82450_().m_82549_(Vec3.m_82528_(hit.m_82434_().m_122436_()).m_82490_(0.04));
        // The hit block is kept as support; the trap snaps if it is gone when checked.
        BlockPos support = hit.m_82425_();

        // An anchor left in another dimension is replaced rather than joined across dimensions.
        boolean fresh = s.pendingPos == null
                || !level.m_46472_().equals(s.pendingDim);
        if (fresh) {
            s.pendingPos = p;
            s.pendingDim = level.m_46472_();
            s.pendingAt = level.m_46467_();
            s.pendingBlock = support;
            AddonNetwork.sendToPlayer(PacketStitchFx.pending(p), sp);
            anim(sp, "thread_flick", false);
            say(sp, "§fThread anchored §7: look at another block and press Z again (Shift+Z to let go)");
            level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12522_, SoundSource.PLAYERS, 0.8f, 1.8f);
            return;
        }

        // Length is the straight distance between the two anchor points and must fall between
        // TRAP_MIN_LENGTH and TRAP_MAX_LENGTH.
        double len = s.pendingPos.m_82554_(p);
        if (len < NenStitchesTuning.TRAP_MIN_LENGTH) {
            say(sp, "§cToo short: pick a block further from the first anchor");
            return;
        }
        if (len > NenStitchesTuning.TRAP_MAX_LENGTH) {
            say(sp, String.format(Locale.ROOT, "§cThe thread would be %.0f blocks long (the most is %.0f)", len, NenStitchesTuning.TRAP_MAX_LENGTH));
            return;
        }
        if (s.traps.size() >= NenStitchesTuning.TRAP_MAX_ACTIVE) {
            say(sp, "§cYou already have 8 threads out");
            return;
        }
        // Payment comes after every check, so a refused placement costs nothing.
        if (!pay(sp, c, NenStitchesTuning.TRAP_COST)) return;

        Trap trap = new Trap();
        trap.id = TRAP_IDS.getAndIncrement();
        trap.dim = level.m_46472_();
        trap.pointA = s.pendingPos;
        trap.pointB = p;
        trap.mid = trap.pointA.m_82549_(trap.pointB).m_82490_(0.5);
        trap.blockA = s.pendingBlock;
        trap.blockB = support;
        // The 0.35 growth gives the collision query some slack around a thin segment.
        trap.box = new AABB(trap.pointA, trap.pointB).m_82400_(0.35);
        trap.placed = level.m_46467_();
        s.traps.add(trap);
        // The anchor is consumed, so the next press starts a new trap.
        clearPending(sp, s);

        cooldown(sp, NAME_TRAP, NenStitchesTuning.TRAP_COOLDOWN_TICKS);
        // Only players near the trap's centre get it now; others pick it up from syncViewer later.
        AddonNetwork.sendToNear(PacketStitchFx.trapAdd(new PacketStitchFx.TrapData(
                trap.id, sp.m_19879_(), trap.pointA, trap.pointB)), level, trap.mid, NenStitchesTuning.TRAP_SYNC_RANGE);
        anim(sp, "thread_flick", false);
        say(sp, "§fThread set §7(" + s.traps.size() + "/8)");
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12524_, SoundSource.PLAYERS, 0.8f, 1.9f);
    }

    /**
     * Counts down the Shift+Z hold started in placeTrap. After the first 4 ticks the player must
     * keep both Z held and sneaking or it cancels. At CLEAR_HOLD_TICKS every trap is removed in
     * its own dimension and any bind ends with its cooldown, counting as one removed thread.
     */
    private static void tickClear(ServerPlayer sp, State s, ServerLevel level) {
        if (s.clearStart < 0) return;
        int elapsed = sp.f_19797_ - s.clearStart;
        if (elapsed >= 4 && (!Z_DOWN.contains(sp.m_20148_()) || !sp.m_6144_())) {
            s.clearStart = -1;
            say(sp, "§7Thread removal cancelled");
            return;
        }
        if (s.traps.isEmpty() && s.bind == null) {
            s.clearStart = -1;
            return;
        }
        if (elapsed < NenStitchesTuning.CLEAR_HOLD_TICKS) {
            // Progress every 5 ticks; at elapsed 10 it reads 0.5s.
            if (elapsed % 5 == 0) {
                say(sp, String.format(Locale.ROOT, "§fRemoving threads... %.1fs §7of %.0fs",
                        elapsed / 20.0, 3.0));
            }
            return;
        }
        s.clearStart = -1;
        int removed = s.traps.size();
        MinecraftServer server = sp.m_20194_();
        // Traps are removed without the break effect, using the level of each trap's dimension,
        // which may differ from the player's.
        for (Trap t : s.traps) {
            ServerLevel dimLevel = server == null ? null : server.m_129880_(t.dim);
            if (dimLevel != null) snapped(dimLevel, t, null);
        }
        s.traps.clear();
        if (s.bind != null) {
            endBind(sp, s, level, true);
            removed++;
        }
        clearPending(sp, s);
        say(sp, "§fEvery thread removed §7(" + removed + ")");
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11794_,
                SoundSource.PLAYERS, 1.0f, 1.2f);
    }

    /**
     * No-op without an anchor, so the clear packet is only sent when the client shows one.
     */
    private static void clearPending(ServerPlayer sp, State s) {
        if (s.pendingPos == null) return;
        s.pendingPos = null;
        s.pendingDim = null;
        s.pendingBlock = null;
        AddonNetwork.sendToPlayer(PacketStitchFx.pendingClear(), sp);
    }

    /**
     * tickTraps snaps a trap as soon as this is false for either supporting block.
     */
    private static boolean supported(ServerLevel dimLevel, BlockPos pos) {
        return !dimLevel.m_46749_(pos) || !dimLevel.m_8055_(pos).m_60795_();
    }

    /**
     * The entity's box, grown 0.1, must contain an end point or be crossed by the segment; merely
     * sitting inside the trap's bounding box is not enough.
     */
    private static boolean crosses(LivingEntity e, Trap t) {
        AABB box = e.m_20191_().m_82400_(0.1);
        return box.m_82390_(t.pointA) || box.m_82390_(t.pointB)
                || box.m_82371_(t.pointA, t.pointB).isPresent();
    }

    /**
     * Same rule as hostile apart from the LivingEntity check, which the typed query in tickTraps
     * already covers.
     */
    private static boolean trapVictim(ServerPlayer owner, LivingEntity e) {
        if (e == owner || !e.m_6084_()) return false;
        if (e instanceof ArmorStand) return false;
        if (AllianceUtils.isAlly(e, owner)) return false;
        return !(e instanceof Player p && (p.m_7500_() || p.m_5833_()));
    }

    /**
     * Runs on the owner's tick for all their traps, wherever they are. Support is checked when the
     * owner's counter is a multiple of 20, collisions on even ticks. The first tick with any
     * victims removes the trap and hurts every victim for (TRAP_BASE_DAMAGE + level ×
     * TRAP_DAMAGE_PER_LEVEL) × Vows.power; with base 4, 1 per level and level 3 that is 7 before
     * the vow factor.
     */
    private static void tickTraps(ServerPlayer sp, State s) {
        if (s.traps.isEmpty()) return;
        MinecraftServer server = sp.m_20194_();
        if (server == null) return;
        Combat c = Combat.get(sp);
        // Without Combat data the damage formula falls back to level 1.
        int hatsuLevel = c == null ? 1 : c.getHatsuLevel();

        Iterator<Trap> it = s.traps.iterator();
        while (it.hasNext()) {
            Trap t = it.next();
            ServerLevel dimLevel = server.m_129880_(t.dim);
            // A trap whose dimension level cannot be fetched is kept untouched for this tick.
            if (dimLevel == null) continue;

            if (sp.f_19797_ % 20 == 0) {
                if (!supported(dimLevel, t.blockA) || !supported(dimLevel, t.blockB)) {
                    // Removal goes through the iterator because the list is being walked.
                    it.remove();
                    snapped(dimLevel, t, null);
                    continue;
                }
            }
            if (sp.f_19797_ % 2 != 0) continue;

            List<LivingEntity> hits = dimLevel.m_6443_(LivingEntity.class, t.box,
                    candidate -> trapVictim(sp, candidate) && crosses(candidate, t));
            if (hits.isEmpty()) continue;

            it.remove();
            float dmg = (NenStitchesTuning.TRAP_BASE_DAMAGE + hatsuLevel * NenStitchesTuning.TRAP_DAMAGE_PER_LEVEL) * Vows.power(sp, TRAP_ID);
            for (LivingEntity e : hits) {
                e.f_19802_ = 0;
                Vows.hatsuHurt(e, dimLevel.m_269111_().m_269075_(sp), dmg);
            }
            // Break effects centre on the first victim, and the owner's message names it.
            snapped(dimLevel, t, hits.get(0));
            say(sp, "§fA thread was cut by " + hits.get(0).m_7755_().getString());
        }
    }

    /**
     * With no entity, clients are only told to remove the thread; with one, they get a break
     * effect at its mid height along with sounds and particles.
     */
    private static void snapped(ServerLevel dimLevel, Trap t, LivingEntity by) {
        if (by == null) {
            AddonNetwork.sendToNear(PacketStitchFx.trapRemove(t.id), dimLevel, t.mid, NenStitchesTuning.TRAP_SYNC_RANGE);
            return;
        }
        Vec3 at = by.m_20182_().m_82520_(0.0, by.m_20206_() * 0.5, 0.0);
        AddonNetwork.sendToNear(PacketStitchFx.trapBreak(t.id, at), dimLevel, t.mid, NenStitchesTuning.TRAP_SYNC_RANGE);
        dimLevel.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                SoundEvents.f_11794_, SoundSource.PLAYERS, 1.0f, 1.6f);
        dimLevel.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                SoundEvents.f_12523_, SoundSource.PLAYERS, 1.0f, 1.5f);
        dimLevel.m_8767_(ParticleTypes.f_123797_, at.f_82479_, at.f_82480_, at.f_82481_,
                12, 0.3, 0.4, 0.3, 0.2);
    }

    /**
     * Fires for each viewer once every 100 ticks, on counter values ending at 17 in that cycle. It
     * gathers every player's traps in the viewer's dimension whose centre is within sync range and
     * sends them as one full list; an owner offline gets owner id -1.
     */
    private static void syncViewer(ServerPlayer viewer) {
        if (viewer.f_19797_ % 100 != 17) return;
        MinecraftServer server = viewer.m_20194_();
        if (server == null) return;
        List<PacketStitchFx.TrapData> list = new ArrayList<>();
        Vec3 pos = viewer.m_20182_();
        double radiusSq = NenStitchesTuning.TRAP_SYNC_RANGE * NenStitchesTuning.TRAP_SYNC_RANGE;
        for (Map.Entry<UUID, State> entry : STATES.entrySet()) {
            if (entry.getValue().traps.isEmpty()) continue;
            ServerPlayer owner = server.m_6846_().m_11259_(entry.getKey());
            int ownerId = owner == null ? -1 : owner.m_19879_();
            for (Trap t : entry.getValue().traps) {
                if (!t.dim.equals(viewer.m_9236_().m_46472_())) continue;
                if (t.mid.m_82557_(pos) > radiusSq) continue;
                list.add(new PacketStitchFx.TrapData(t.id, ownerId, t.pointA, t.pointB));
            }
        }
        // An empty list is sent only right after a non-empty one, so clients drop threads that
        // have gone and quiet viewers get no traffic.
        if (list.isEmpty() && !SENT_THREADS.contains(viewer.m_20148_())) return;
        if (list.isEmpty()) SENT_THREADS.remove(viewer.m_20148_());
        else SENT_THREADS.add(viewer.m_20148_());
        AddonNetwork.sendToPlayer(PacketStitchFx.trapSync(list), viewer);
    }

    /**
     * Starts a bind on the nearest hostile in view within BIND_RANGE. It does nothing, without a
     * message, if a bind is already out or the cooldown runs. The target is held at once so it
     * cannot step away before the first tick.
     */
    public static void bind(ServerPlayer sp) {
        Combat c = gate(sp, NenStitchesTuning.BIND_MIN_LEVEL, NAME_BIND);
        if (c == null) return;
        Level lvl = sp.m_9236_();
        if (!(lvl instanceof ServerLevel level)) return;
        State s = state(sp);
        if (s.bind != null || !ready(sp, NAME_BIND)) return;

        LivingEntity target = lookTarget(sp, level, NenStitchesTuning.BIND_RANGE, true);
        if (target == null) {
            say(sp, "§cNo one in sight to bind");
            return;
        }
        if (!pay(sp, c, NenStitchesTuning.BIND_COST)) return;

        Bind binding = new Bind();
        binding.target = target.m_20148_();
        binding.start = level.m_46467_();
        s.bind = binding;
        holdStill(target);

        AddonNetwork.sendToNear(PacketStitchFx.bind(sp.m_19879_(), target.m_19879_()),
                level, target.m_20182_(), 96.0);
        anim(sp, "thread_point", false);
        say(sp, "§fThread Bind §7(hold Z within 2 blocks to keep them)");
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_11745_, SoundSource.PLAYERS, 1.0f, 1.7f);
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_144243_, SoundSource.PLAYERS, 0.8f, 2.0f);
    }

    /**
     * Refreshes LIGHTNING_STUN for 12 ticks when it is absent or has under 8 left, so reapplying
     * every 4 ticks keeps it going without gaps. Horizontal speed is zeroed and vertical kept only
     * when downward: 0.4 becomes 0, -0.3 stays, so the target can fall but not rise.
     */
    private static void holdStill(LivingEntity t) {
        if (HatsuEffects.LIGHTNING_STUN == null) return;
        MobEffectInstance cur = t.m_21124_(HatsuEffects.LIGHTNING_STUN);
        if (cur == null || cur.m_19557_() < 8) {
            t.m_7292_(new MobEffectInstance(HatsuEffects.LIGHTNING_STUN, 12, 0,
                    false, false, true));
        }
        if (t instanceof Mob m) m.m_21573_().m_26573_();
        t.m_20334_(0.0, Math.min(0.0, t.m_20184_().f_82480_), 0.0);
    }

    /**
     * Ends the bind with its cooldown if the target no longer resolves to a living entity or fails
     * m_6084_. Past BIND_BASE_TICKS the caster must hold Z, keep their eye within BIND_HOLD_RANGE
     * of the target's box and aim within about 37 degrees of its centre (dot product at least
     * 0.8), paying upkeep, until BIND_MAX_TICKS.
     */
    private static void tickBind(ServerPlayer sp, State s, ServerLevel level) {
        Bind b = s.bind;
        if (b == null) return;
        Entity raw = level.m_8791_(b.target);
        if (!(raw instanceof LivingEntity t) || !t.m_6084_()) {
            endBind(sp, s, level, true);
            return;
        }

        long elapsed = level.m_46467_() - b.start;
        if (elapsed >= NenStitchesTuning.BIND_BASE_TICKS) {
            boolean holding = Z_DOWN.contains(sp.m_20148_())
                    && gap(sp.m_146892_(), t.m_20191_()) <= NenStitchesTuning.BIND_HOLD_RANGE
                    && sp.m_20154_().m_82541_().m_82526_(
                    t.m_20182_().m_82520_(0.0, t.m_20206_() * 0.5, 0.0)
                            .m_82546_(sp.m_146892_()).m_82541_()) >= 0.8;
            Combat c = Combat.get(sp);
            if (!holding || elapsed >= NenStitchesTuning.BIND_MAX_TICKS || c == null) {
                endBind(sp, s, level, true);
                return;
            }
            // The upkeep counter only advances in the hold phase, so the first charge comes 20
            // ticks after that phase begins.
            if (++b.upkeepClock >= 20) {
                b.upkeepClock = 0;
                if (c.getCurrentEnergy() < NenStitchesTuning.BIND_HOLD_UPKEEP) {
                    say(sp, "§cNot enough energy to keep holding them");
                    endBind(sp, s, level, true);
                    return;
                }
                c.consumeEnergy(NenStitchesTuning.BIND_HOLD_UPKEEP);
            }
            // Shows progress every 10 ticks of elapsed time.
            if (elapsed % 10 == 0) {
                say(sp, String.format(Locale.ROOT, "§fHolding: %.1fs §7of %.0fs",
                        elapsed / 20.0, 10.0));
            }
        }

        // holdStill runs every 4th tick; in between, any upward speed zeroes all speed so the
        // target cannot jump free.
        if (sp.f_19797_ % 4 == 0) holdStill(t);
        else if (t.m_20184_().f_82480_ > 0.0) t.m_20334_(0.0, 0.0, 0.0);

        // Resends the bind every 40 ticks so clients that start tracking late still draw it.
        if (elapsed % 40 == 0) {
            AddonNetwork.sendToNear(PacketStitchFx.bind(sp.m_19879_(), t.m_19879_()),
                    level, t.m_20182_(), 96.0);
        }
    }

    /**
     * Clears the field before anything else, so a second call does nothing. Stun removal and the
     * end packet only happen if the target still resolves in this level; the cooldown flag is
     * independent of that.
     */
    private static void endBind(ServerPlayer sp, State s, ServerLevel level, boolean withCooldown) {
        Bind b = s.bind;
        if (b == null) return;
        s.bind = null;
        Entity raw = level.m_8791_(b.target);
        if (raw instanceof LivingEntity t) {
            HatsuEffects.removeStun(t);
            AddonNetwork.sendToNear(PacketStitchFx.bindEnd(t.m_19879_()),
                    level, t.m_20182_(), 96.0);
            level.m_5594_(null, t.m_20183_(), SoundEvents.f_11794_, SoundSource.PLAYERS, 0.8f, 1.5f);
        }
        if (withCooldown) cooldown(sp, NAME_BIND, NenStitchesTuning.BIND_COOLDOWN_TICKS);
    }

    /**
     * Opens a sewing channel when none is running, the cooldown is over and energy reaches
     * SEW_MIN_ENERGY; nothing is paid until the first heal pulse.
     */
    public static void sew(ServerPlayer sp) {
        Combat c = gate(sp, NenStitchesTuning.SEW_MIN_LEVEL, NAME_SEW);
        if (c == null) return;
        State s = state(sp);
        if (s.sew != null || !ready(sp, NAME_SEW)) return;
        if (c.getCurrentEnergy() < NenStitchesTuning.SEW_MIN_ENERGY) {
            say(sp, "§cNot enough energy");
            return;
        }
        Sew sewing = new Sew();
        sewing.start = sp.m_9236_().m_46467_();
        s.sew = sewing;
        say(sp, "§fWound Sewing §7(hold Z at someone, Shift+Z for yourself)");
    }

    /**
     * Anything counted as an Enemy is excluded, as are spectating players, armor stands and
     * entities failing m_6084_.
     */
    private static boolean healable(LivingEntity e) {
        if (e == null || !e.m_6084_() || e instanceof ArmorStand) return false;
        if (e instanceof Player p && p.m_5833_()) return false;
        return !(e instanceof Enemy);
    }

    /**
     * Releasing Z ends the channel with its cooldown, though Z_DOWN is not checked during the
     * first 4 ticks. The target is the caster when sneaking, else whoever is in view within
     * SEW_RANGE. Every SEW_PULSE_TICKS a healable, hurt target gets (SEW_BASE_HEAL + level ×
     * SEW_HEAL_PER_LEVEL) × Vows.power health for SEW_PULSE_COST.
     */
    private static void tickSew(ServerPlayer sp, State s, ServerLevel level) {
        Sew sewing = s.sew;
        if (sewing == null) return;
        Combat c = Combat.get(sp);
        long elapsed = level.m_46467_() - sewing.start;

        if (!sewing.release && elapsed >= 4 && !Z_DOWN.contains(sp.m_20148_())) {
            sewing.release = true;
        }
        if (sewing.release || c == null) {
            endSew(sp, s, true);
            return;
        }

        LivingEntity target = sp.m_6144_() ? sp : lookTarget(sp, level, NenStitchesTuning.SEW_RANGE, false);
        if (!healable(target)) target = null;
        int id = target == null ? -1 : target.m_19879_();
        // Clients are told on a target change and also every 10 ticks, so newly tracking players
        // catch up.
        if (id != sewing.target || elapsed % 10 == 0) {
            sewing.target = id;
            AddonNetwork.sendToTrackingAndSelf(PacketStitchFx.sew(sp.m_19879_(), id), sp);
        }

        if (elapsed % NenStitchesTuning.SEW_PULSE_TICKS != 0 || target == null) return;
        // A target already at full health is skipped without charge and the channel stays open.
        if (target.m_21223_() >= target.m_21233_()) {
            say(sp, target == sp ? "§7You are already whole" : "§7Nothing to sew up");
            return;
        }
        if (c.getCurrentEnergy() < NenStitchesTuning.SEW_PULSE_COST) {
            say(sp, "§cNot enough energy");
            endSew(sp, s, true);
            return;
        }
        c.consumeEnergy(NenStitchesTuning.SEW_PULSE_COST);
        float heal = (NenStitchesTuning.SEW_BASE_HEAL + c.getHatsuLevel() * NenStitchesTuning.SEW_HEAL_PER_LEVEL) * Vows.power(sp, SEW_ID);
        float before = target.m_21223_();
        target.m_5634_(heal);
        // The gain is measured from health before and after, so the message reports what was
        // actually restored after any cap.
        float healed = target.m_21223_() - before;
        say(sp, String.format(Locale.ROOT, "§fWound Sewing: +%.1f HP §7(%s)",
                healed, target == sp ? "yourself" : target.m_7755_().getString()));
        Vec3 at = target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.55, 0.0);
        level.m_8767_(ParticleTypes.f_123810_, at.f_82479_, at.f_82480_, at.f_82481_,
                4, 0.25, 0.3, 0.25, 0.02);
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_144243_, SoundSource.PLAYERS,
                0.5f, 1.4f + level.f_46441_.m_188501_() * 0.6f);
    }

    /**
     * Does nothing if no channel is open; otherwise tells clients to stop drawing it and
     * optionally starts the cooldown.
     */
    private static void endSew(ServerPlayer sp, State s, boolean withCooldown) {
        if (s.sew == null) return;
        s.sew = null;
        AddonNetwork.sendToTrackingAndSelf(PacketStitchFx.sewEnd(sp.m_19879_()), sp);
        if (withCooldown) cooldown(sp, NAME_SEW, NenStitchesTuning.SEW_COOLDOWN_TICKS);
    }

    /**
     * Releasing Z flags the sewing channel at once, even inside the 4-tick window where tickSew
     * does not look at Z_DOWN.
     */
    public static void setZHeld(ServerPlayer sp, boolean held) {
        if (held) {
            Z_DOWN.add(sp.m_20148_());
            return;
        }
        Z_DOWN.remove(sp.m_20148_());
        State s = STATES.get(sp.m_20148_());
        if (s != null && s.sew != null) s.sew.release = true;
    }

    /**
     * syncViewer runs first for every player, since anyone may be a viewer. State is dropped if
     * the kit changed, Combat is missing or the player fails m_6084_. Forced Zetsu or stun turns
     * the mode off and ends sewing without a cooldown, but traps and the bind keep running. A
     * pending anchor expires on a dimension change or after TRAP_PENDING_TICKS.
     */
    public static void tick(ServerPlayer sp) {
        syncViewer(sp);
        State s = STATES.get(sp.m_20148_());
        if (s == null) return;
        Level lvl = sp.m_9236_();
        if (!(lvl instanceof ServerLevel level)) return;
        Combat c = Combat.get(sp);
        if (c == null || !canUse(c) || !sp.m_6084_()) {
            clear(sp);
            return;
        }

        if (ExtrasHooks.hatsuForced(sp) || HatsuEffects.isStunned(sp)) {
            if (s.on) {
                s.on = false;
                cancelCharges(sp, s);
            }
            endSew(sp, s, false);
        }

        if (s.pendingPos != null) {
            if (!level.m_46472_().equals(s.pendingDim)
                    || level.m_46467_() - s.pendingAt > NenStitchesTuning.TRAP_PENDING_TICKS) {
                clearPending(sp, s);
                say(sp, "§7The anchored thread went slack");
            }
        }

        if (s.on) tickBasics(sp, c, s, level);

        tickTraps(sp, s);

        tickClear(sp, s, level);

        tickBind(sp, s, level);

        tickSew(sp, s, level);
    }

    /**
     * Removes the held-Z flag, the state and every READY entry prefixed with the player's UUID;
     * for a server player it then tells clients to end the bind, sewing, charge animation, anchor
     * and each trap. No cooldowns are started.
     */
    public static void clear(Player p) {
        Z_DOWN.remove(p.m_20148_());
        State s = STATES.remove(p.m_20148_());
        READY.keySet().removeIf(k -> k.startsWith(p.m_20148_().toString()));
        if (s == null || !(p instanceof ServerPlayer sp)) return;

        if (s.bind != null) {
            Level lvl = sp.m_9236_();
            if (lvl instanceof ServerLevel level) {
                Entity raw = level.m_8791_(s.bind.target);
                if (raw instanceof LivingEntity t) {
                    HatsuEffects.removeStun(t);
                    AddonNetwork.sendToNear(PacketStitchFx.bindEnd(t.m_19879_()),
                            level, t.m_20182_(), 96.0);
                }
            }
        }

        if (s.sew != null) AddonNetwork.sendToTrackingAndSelf(PacketStitchFx.sewEnd(sp.m_19879_()), sp);
        if (s.strongStart >= 0) anim(sp, "stop_anim", false);

        if (s.pendingPos != null) AddonNetwork.sendToPlayer(PacketStitchFx.pendingClear(), sp);
        MinecraftServer server = sp.m_20194_();
        // Trap removal is sent per trap to the level of its own dimension, around its centre.
        for (Trap t : s.traps) {
            ServerLevel dimLevel = server == null ? null : server.m_129880_(t.dim);
            if (dimLevel != null) {
                AddonNetwork.sendToNear(PacketStitchFx.trapRemove(t.id), dimLevel, t.mid, NenStitchesTuning.TRAP_SYNC_RANGE);
            }
        }
    }
}
