package net.fendaza.addon;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.fendaza.abilities.Combat;
import net.fendaza.addon.network.AddonNetwork;
import net.fendaza.addon.network.PacketPrayFx;
import net.fendaza.networking.PacketUseAbility;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Prayer and vow enforcement for sworn abilities: a prayer delays the technique
 * by a number of ticks that shrinks with the player's prayer count, and the
 * limits attached to a vow (root, KO, miss) are tracked and applied here.
 */
public final class Prayer {

    public static final int BASE_TICKS = 60;
    public static final int MIN_TICKS = 2;
    public static final double STEP = 1.03473;
    public static final int MAX_PRAYERS = 10000;
    public static final int LOTUS_FLASH_TICKS = 30;

    private Prayer() {}

    /** An active prayer: the ability it will run, the tick it completes, and whether it has. */
    private static final class State { String id; long endAt; boolean done; }

    /**
     * These maps are plain HashMaps keyed by player UUID. They assume all access comes from the
     * single server thread.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();

    /** Damage window after an attack: uuid -> [endsAt, halved, abilityId]. */
    private static final Map<UUID, Object[]> WINDOW = new HashMap<>();

    /**
     * Ticks a prayer lasts for a given prayer count. The delay drops one step per
     * hundred prayers and is at the floor once the count reaches the cap.
     */
    public static int prayerTicks(int prayers) {
        // Below the cap the floor can already be reached by rounding, so callers must compare
        // against MIN_TICKS rather than against the cap.
        if (prayers >= MAX_PRAYERS) return MIN_TICKS;
        // prayers / 100 is integer division, so the delay only changes every hundred prayers. For
        // example, 0 gives 60 ticks, 5000 gives 60 / 1.03473^50 ≈ 11, and from 9400 the result
        // rounds to the 2-tick floor.
        double t = BASE_TICKS / Math.pow(STEP, prayers / 100);
        return Math.max(MIN_TICKS, (int) Math.round(t));
    }

    /** Temporary roots: uuid -> untilTick. */
    private static final Map<UUID, Long> ROOT = new HashMap<>();
    private static final UUID ROOT_ID = UUID.fromString("a1000000-0000-4000-8000-0000000000a1");

    /** Aura lockdowns: uuid -> [untilTick, aura snapshot to restore]. */
    private static final Map<UUID, Object[]> KO = new HashMap<>();

    /** Pending miss checks: uuid -> abilityId -> [deadline, hitFlag]. */
    private static final Map<UUID, Map<String, long[]>> MISS = new HashMap<>();

    /** How long after using an ability the bearer has to land a hit before it counts as a miss. */
    private static int missWindow(String id) {
        // An attack's miss window is its damage window plus ten ticks of grace.
        if (Vows.isAttack(id)) return windowTicks(id) + 10;
        return switch (id) {
            case "jajanken_paper", "dragon_head" -> 100;
            case "gum_cards" -> 80;
            default -> 40;
        };
    }

    /** Called when the bearer lands a hit; every pending miss check is satisfied. */
    public static void noteHit(ServerPlayer sp) {
        Map<String, long[]> m = MISS.get(sp.m_20148_());
        if (m != null) for (long[] w : m.values()) w[1] = 1;
    }

    private static void tickMiss(ServerPlayer sp) {
        Map<String, long[]> m = MISS.get(sp.m_20148_());
        if (m == null) return;
        long now = sp.m_9236_().m_46467_();
        Iterator<Map.Entry<String, long[]>> it = m.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, long[]> e = it.next();
            // A dead bearer drops every pending check without breaking the vow.
            if (!sp.m_6084_()) { it.remove(); continue; }
            // A hit recorded for any ability satisfies every pending check, because noteHit marks
            // them all.
            if (e.getValue()[1] == 1) { it.remove(); continue; }
            if (now > e.getValue()[0]) {
                it.remove();
                Vows.breakVow(sp, Vows.label(e.getKey()) + " missed");
                // At most one vow break happens per tick. Any other expired checks are handled on
                // later ticks.
                break;
            }
        }
        if (m.isEmpty()) MISS.remove(sp.m_20148_());
    }

    /** How long a root or KO limit holds after a non-charged use. */
    private static int useTicks(String id) {
        return Vows.isAttack(id) ? windowTicks(id) : 15;
    }

    /** How long the damage window of an attack stays open. */
    private static int windowTicks(String id) {
        return "nen_strong".equals(id) ? 30 : "nen_barrage".equals(id) ? 60 : 14;
    }

    /**
     * Runs when a player uses an ability. Returns true when the use must not be
     * performed now, because a prayer has to run its course first.
     */
    static boolean gate(ServerPlayer sp, String id, NenAddonData d) {
        long now = sp.m_9236_().m_46467_();
        boolean attack = Vows.isAttack(id);
        if (attack) Vows.normalizePrayer(sp, d, id);
        boolean cond = attack && d.vows.contains(Vows.prayRule(id));
        boolean vow = d.vows.contains(Vows.prayVow(id));

        boolean halved = false;
        boolean root = d.vows.contains(Vows.rootLimit(id));

        if (cond || vow) {
            State st = STATES.get(sp.m_20148_());
            if (st == null) {
                int ticks = prayerTicks(d.prayers);
                // A delay at the floor means no prayer state is created. This can happen well
                // before MAX_PRAYERS, because of rounding.
                if (ticks > MIN_TICKS) {
                    State n = new State();
                    n.id = id;
                    n.endAt = now + ticks;
                    STATES.put(sp.m_20148_(), n);
                    // The player stays rooted for the whole prayer.
                    if (root) ROOT.put(sp.m_20148_(), n.endAt + 2);
                    // Mode 1 marks a prayer at the cap with Guanyin available.
                    Combat pc = Combat.get(sp);
                    AddonNetwork.sendToTrackingAndSelf(new PacketPrayFx(sp.m_19879_(), ticks,
                            d.prayers >= MAX_PRAYERS && Guanyin.canUse(pc) ? 1 : 0), sp);
                    return true;
                }
                // Prayer is already at the floor: the use goes through and still counts.
                d.prayers++;
                d.markSave();
                if (d.prayers >= MAX_PRAYERS && Guanyin.canUse(Combat.get(sp)))
                    AddonNetwork.sendToTrackingAndSelf(new PacketPrayFx(sp.m_19879_(), LOTUS_FLASH_TICKS, 2), sp);
            } else if (!st.done) {
                // A prayer vow always waits out the prayer. Only a prayer rule on an attack lets
                // an early use break through, at the cost of halved damage.
                if (vow || st.id == null) return true; // still praying
                // Using the attack before the prayer is over cancels it and halves the damage.
                STATES.remove(sp.m_20148_());
                AddonNetwork.sendToTrackingAndSelf(new PacketPrayFx(sp.m_19879_(), 0), sp);
                halved = true;
            } else {
                // The prayer has completed: clear it and let the use through.
                STATES.remove(sp.m_20148_());
                AddonNetwork.sendToTrackingAndSelf(new PacketPrayFx(sp.m_19879_(), 0), sp);
                // The count is capped here but not at the floor-level increment above, so it can
                // grow past MAX_PRAYERS through that path.
                if (d.prayers < MAX_PRAYERS) d.prayers++;
                d.markSave();
            }
        }

        boolean chargeUp = Vows.isChargeUp(id);

        // Charged abilities handle their limits in chargeBegan/tickHold instead.
        if (root && !chargeUp) ROOT.put(sp.m_20148_(), now + useTicks(id));

        if (!chargeUp && d.vows.contains(Vows.missVow(id)))
            MISS.computeIfAbsent(sp.m_20148_(), k -> new HashMap<>())
                    .put(id, new long[]{now + missWindow(id), 0});

        if (!chargeUp && d.vows.contains(Vows.koLimit(id))) {
            Combat c = Combat.get(sp);
            if (c != null) {
                // Keep the snapshot of an already running lockdown rather than
                // reading the suppressed aura.
                Object[] cur = KO.get(sp.m_20148_());
                NenAddonData.AuraSnapshot snap = cur != null
                        ? (NenAddonData.AuraSnapshot) cur[1]
                        : d.snapshotAura(c);
                // Each new use restarts the lockdown from now. The restore snapshot is kept from
                // the first use, so the aura reset at the end is the one from before any lockdown.
                KO.put(sp.m_20148_(), new Object[]{now + useTicks(id), snap});
                d.enforceKo(sp);
            }
        }

        if (attack) WINDOW.put(sp.m_20148_(), new Object[]{now + windowTicks(id), halved, id});
        return false;
    }

    /** Running channels: uuid -> [abilityId, aura snapshot to restore or null]. */
    private static final Map<UUID, Object[]> HOLD = new HashMap<>();

    /** A charged ability has started its channel; apply its KO and root limits for as long as it runs. */
    public static void chargeBegan(ServerPlayer sp, String id, NenAddonData.AuraSnapshot saved) {
        NenAddonData d = NenAddonData.peek(sp);
        if (d == null) return;
        boolean ko = d.vows.contains(Vows.koLimit(id));
        boolean root = d.vows.contains(Vows.rootLimit(id));
        if (!ko && !root) return;

        NenAddonData.AuraSnapshot own = null;
        Combat c = Combat.get(sp);
        // Only take a snapshot when the caller has not saved one already.
        if (ko && saved == null && c != null) own = d.snapshotAura(c);
        HOLD.put(sp.m_20148_(), new Object[]{id, own});

        long now = sp.m_9236_().m_46467_();
        // The root lasts only two ticks. tickHold renews it each tick while the channel is active,
        // so it lapses shortly after the channel ends.
        if (root) ROOT.put(sp.m_20148_(), now + 2);
        if (ko) d.enforceKo(sp);
    }

    /** Keeps a channel's limits in place while it charges and lifts them once it ends. */
    private static void tickHold(ServerPlayer sp) {
        Object[] h = HOLD.get(sp.m_20148_());
        if (h == null) return;
        String id = (String) h[0];
        NenAddonData d = NenAddonData.get(sp);
        if (sp.m_6084_() && Vows.chargeActive(sp, id)) {
            long now = sp.m_9236_().m_46467_();
            if (d.vows.contains(Vows.rootLimit(id))) ROOT.put(sp.m_20148_(), now + 2);
            if (d.vows.contains(Vows.koLimit(id))) d.enforceKo(sp);
        } else {
            HOLD.remove(sp.m_20148_());
            // This also clears a root set by some other use. Channel and use roots share one entry
            // per player.
            ROOT.remove(sp.m_20148_());
            if (h[1] != null && sp.m_6084_()) d.restoreAura(sp, (NenAddonData.AuraSnapshot) h[1]);
        }
    }

    /** Called when the bearer puts out a ranged effect; starts its miss check. */
    public static void attackOut(ServerPlayer sp, String id) {
        NenAddonData d = NenAddonData.peek(sp);
        if (d == null || !d.vows.contains(Vows.missVow(id))) return;
        MISS.computeIfAbsent(sp.m_20148_(), k -> new HashMap<>())
                .put(id, new long[]{sp.m_9236_().m_46467_() + missWindow(id), 0});
    }

    public static float damageMult(Player p) {
        Object[] w = WINDOW.get(p.m_20148_());
        if (w == null) return 1f;
        // The window closes once the game time passes its end tick. After that the multiplier is 1
        // and the entry is dropped lazily here.
        if (p.m_9236_().m_46467_() > (long) w[0]) { WINDOW.remove(p.m_20148_()); return 1f; }
        float m = Vows.power(p, (String) w[2]);
        // A halved window halves the vow's power multiplier, not the base damage.
        return (boolean) w[1] ? m * 0.5f : m;
    }

    private static void tickKo(ServerPlayer sp) {
        Object[] k = KO.get(sp.m_20148_());
        if (k == null) return;
        NenAddonData d = NenAddonData.get(sp);
        if (!sp.m_6084_()) {
            KO.remove(sp.m_20148_());
        } else if (sp.m_9236_().m_46467_() <= (long) k[0]) {
            d.enforceKo(sp);
        } else {
            KO.remove(sp.m_20148_());
            d.restoreAura(sp, (NenAddonData.AuraSnapshot) k[1]);
        }
    }

    private static void tickRoot(ServerPlayer sp) {
        Long until = ROOT.get(sp.m_20148_());
        AttributeInstance speed = sp.m_21051_(Attributes.f_22279_);
        // The root is applied as a -1.0 MULTIPLY_TOTAL speed modifier, which brings movement speed
        // to zero. ROOT_ID keeps it to a single instance.
        boolean rooted = until != null && sp.m_6084_() && sp.m_9236_().m_46467_() <= until;
        // The root entry is only cleaned up when the speed attribute exists.
        if (speed == null) return;
        if (rooted) {
            if (speed.m_22111_(ROOT_ID) == null)
                speed.m_22118_(new AttributeModifier(ROOT_ID, "hxh_root", -1.0,
                        AttributeModifier.Operation.MULTIPLY_TOTAL));
            // Cancel jumps while rooted.
            Vec3 v = sp.m_20184_();
            // Only upward velocity while on the ground is zeroed, which stops jump take-off
            // without touching falls.
            if (sp.m_20096_() && v.f_82480_ > 0.0) {
                sp.m_20334_(0.0, 0.0, 0.0);
                // The velocity change has to be sent to the client, or the client would keep
                // predicting the jump.
                sp.f_19864_ = true;
            }
        } else {
            if (until != null) ROOT.remove(sp.m_20148_());
            if (speed.m_22111_(ROOT_ID) != null) speed.m_22120_(ROOT_ID);
        }
    }

    public static void tick(ServerPlayer sp) {
        // Hold runs before root so that a renewed channel root is in place before tickRoot checks
        // it.
        tickHold(sp);
        tickRoot(sp);
        tickMiss(sp);
        tickKo(sp);
        State st = STATES.get(sp.m_20148_());
        if (st == null) return;
        long now = sp.m_9236_().m_46467_();
        if (!sp.m_6084_()) {
            STATES.remove(sp.m_20148_());
            AddonNetwork.sendToTrackingAndSelf(new PacketPrayFx(sp.m_19879_(), 0), sp);
            return;
        }
        // done is set before delivery, so a re-entrant gate call during deliver takes the
        // completed branch instead of starting a new prayer.
        if (!st.done && now >= st.endAt) {
            st.done = true;
            if (sp.m_9236_() instanceof ServerLevel sl) {
                Vec3 look = sp.m_20154_();
                sl.m_8767_(ParticleTypes.f_123810_, sp.m_20185_() + look.f_82479_ * 0.5, sp.m_20186_() + 1.2,
                        sp.m_20189_() + look.f_82481_ * 0.5, 4, 0.12, 0.1, 0.12, 0.01);
            }
            deliver(sp, st.id);
            // The delivered ability may already have replaced or cleared the state.
            if (STATES.get(sp.m_20148_()) == st) {
                STATES.remove(sp.m_20148_());
                AddonNetwork.sendToTrackingAndSelf(new PacketPrayFx(sp.m_19879_(), 0), sp);
            }
        }
    }

    /**
     * Runs the prayed ability the way a use does, so the gate sees the completed prayer: it counts
     * the prayer and opens the damage window.
     */
    private static void deliver(ServerPlayer sp, String id) {
        PacketUseAbility.use(sp, id);
    }

    /** Drops any prayer, window or limit whose vow the player no longer holds. */
    public static void releaseUnsworn(ServerPlayer sp) {
        NenAddonData d = NenAddonData.get(sp);
        UUID id = sp.m_20148_();
        State st = STATES.get(id);
        // A state with a null id stays in place, because it cannot be checked against a vow.
        if (st != null && st.id != null) {
            boolean stillSworn = d.vows.contains(Vows.prayVow(st.id))
                    || Vows.isAttack(st.id) && d.vows.contains(Vows.prayRule(st.id));
            if (!stillSworn) {
                STATES.remove(id);
                AddonNetwork.sendToTrackingAndSelf(new PacketPrayFx(sp.m_19879_(), 0), sp);
            }
        }
        Object[] w = WINDOW.get(id);
        // Only halved windows depend on the prayer rule. A normal window stays open even after
        // unswearing.
        if (w != null && (boolean) w[1] && !d.vows.contains(Vows.prayRule((String) w[2]))) WINDOW.remove(id);
        // The root is only lifted when no root limit of any ability remains.
        if (d.vows.stream().noneMatch(v -> v.endsWith("_lroot"))) ROOT.remove(id);
        Map<String, long[]> miss = MISS.get(id);
        if (miss != null) {
            miss.keySet().removeIf(k -> !d.vows.contains(Vows.missVow(k)));
            if (miss.isEmpty()) MISS.remove(id);
        }
        // The aura is restored only when no KO limit of any ability remains. A hold without a
        // snapshot of its own is left for tickHold to end.
        if (d.vows.stream().noneMatch(v -> v.endsWith("_lko"))) {
            Object[] ko = KO.remove(id);
            if (ko != null) d.restoreAura(sp, (NenAddonData.AuraSnapshot) ko[1]);
            Object[] h = HOLD.get(id);
            if (h != null && h[1] != null) {
                HOLD.remove(id);
                d.restoreAura(sp, (NenAddonData.AuraSnapshot) h[1]);
            }
        }
    }

    /**
     * This drops all per-player state without restoring aura or modifiers, so it fits only once
     * the player is gone.
     */
    public static void forget(UUID id) {
        STATES.remove(id);
        WINDOW.remove(id);
        ROOT.remove(id);
        MISS.remove(id);
        KO.remove(id);
        HOLD.remove(id);
    }
}
