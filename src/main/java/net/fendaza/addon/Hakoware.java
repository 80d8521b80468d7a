/*
 * Runs a toggleable ability that turns the user's hits into loans and a debtor's hits on them into
 * repayments, by cancelling LivingHurtEvents. Each player's State in STATES holds an on flag, a
 * cooldown and a capped set of Contracts keyed by the debtor's UUID. APRS mirrors the ids of the
 * A.P.R. entities those contracts spawn. onHurt opens and feeds contracts, and serverTick counts
 * down cooldowns and interest timers and checks worth every fifth tick. bankrupt hands the debtor
 * to an I.R.S. whose end time sits in player NBT and is enforced once a second by curseTick, while
 * clear, wipe and reset drop state when players leave or the server stops.
 */
package net.fendaza.addon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.fendaza.abilities.Combat;
import net.fendaza.utils.AllianceUtils;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

/**
 * Hakoware (kit 19, unlocks at Hatsu level 10).
 *
 * While on, hitting a hostile lends them aura instead of dealing damage and
 * opens a contract watched by an A.P.R. Being hit by a debtor counts as a
 * repayment instead of damage. Every 10 seconds the debt grows by 10%. When
 * the debt exceeds the debtor's worth they go bankrupt: an I.R.S. follows
 * them and Zetsu is forced on them for 30 days.
 */
public final class Hakoware {

    /**
     * canUse compares this kit number with Combat.getCurrentKit. ID is both the entry extend
     * appends and the key registerAll maps to toggle.
     */
    public static final int KIT = 19;
    public static final String ID = "hakoware";
    /**
     * Label passed to ChainManager.onCooldown together with State.cd.
     */
    private static final String NAME = "Hakoware";

    /** Persisted-NBT key holding the game time at which a player's curse ends. */
    public static final String CURSE_KEY = "HxHExtras_IrsUntil";

    private Hakoware() {
    }

    /** One contract: your victim and what they owe. */
    private static final class Contract {
        /**
         * Key of this contract in State.contracts. It stays fixed while apr changes each time a
         * new A.P.R. is spawned.
         */
        final UUID target;
        UUID apr;            // the chaperon's entity id
        float debt;          // aura they owe you, measured in their worth
        float principal;     // what you lent, minus repayments
        /**
         * tick() lowers this once per tick, and at zero resets it and runs interest(), so each
         * contract compounds on its own schedule from when it opened.
         */
        int timer = HakowareTuning.INTEREST_TICKS;     // ticks until the interest compounds (10 s)

        Contract(UUID target) {
            this.target = target;
        }
    }

    /**
     * Per-creditor state. cd counts down in tick() whether or not the ability is on. contracts
     * keeps insertion order, so tick() walks the oldest debts first.
     */
    private static final class State {
        boolean on;
        int cd;
        final Map<UUID, Contract> contracts = new LinkedHashMap<>();
    }

    /**
     * Keyed by the player's UUID. Entries appear only through state(), which only toggle calls,
     * and leave through wipe, clear or reset.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();
    /** Live A.P.R. entity ids. */
    private static final Set<UUID> APRS = new HashSet<>();

    // ------------------------------------------------------------------
    // Wiring
    // ------------------------------------------------------------------

    public static boolean canUse(Combat c) {
        // A null Combat means the ability is unavailable.
        return c != null && c.getCurrentKit() == KIT;
    }

    public static String[] extend(String[] base, Combat c) {
        // The kit and the Hatsu level must both pass, or the caller's array comes back unchanged.
        // A base of three entries yields four, with ID last.
        if (!canUse(c) || c.getHatsuLevel() < HakowareTuning.MIN_LEVEL) {
            return base;
        }
        String[] out = Arrays.copyOf(base, base.length + 1);
        out[out.length - 1] = ID;
        return out;
    }

    public static void registerAll(Map<String, Consumer<ServerPlayer>> m) {
        m.put(ID, Hakoware::toggle);
    }

    /** Whether the given entity id is a live A.P.R. */
    public static boolean isTracked(UUID aprId) {
        return APRS.contains(aprId);
    }

    public static boolean isOn(Player p) {
        // A null player or one with no State counts as off.
        State s = p == null ? null : STATES.get(p.m_20148_());
        return s != null && s.on;
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    private static State state(ServerPlayer sp) {
        return STATES.computeIfAbsent(sp.m_20148_(), k -> new State());
    }

    private static void msg(ServerPlayer sp, String s) {
        sp.m_5661_(Component.m_237113_(s), true);
    }

    private static void chat(ServerPlayer sp, String s) {
        sp.m_213846_(Component.m_237113_(s));
    }

    private static void sound(ServerLevel level, Entity at, SoundEvent ev, float vol, float pitch) {
        level.m_5594_(null, at.m_20183_(), ev, SoundSource.PLAYERS, vol, pitch);
    }

    private static String num(float v) {
        // Math.round on a float gives an int, so 12.5 shows as 13 and 12.4 as 12. Values are
        // stored as floats and only shown whole.
        return String.valueOf(Math.round(v));
    }

    /** A lend-able client: any living non-ally that isn't yourself, an armor stand, or a creative/spectator player. */
    private static boolean hostile(ServerPlayer sp, Entity e) {
        if (!(e instanceof LivingEntity le) || le == sp || !le.m_6084_() || e instanceof ArmorStand) {
            return false;
        }
        if (e instanceof Player p && (p.m_7500_() || p.m_5833_())) {
            return false;
        }
        return !AllianceUtils.isAlly(e, sp);
    }

    // ------------------------------------------------------------------
    // Worth
    // ------------------------------------------------------------------

    /**
     * Aura worth of an entity: a Nen-unlocked player's current energy, the
     * aura of the named Nen entities, or max health times 100 otherwise.
     */
    public static float pop(LivingEntity e) {
        // A player with no Combat or without unlocked Nen skips this return and falls through to
        // the health-based value at the end.
        if (e instanceof Player p) {
            Combat c = Combat.get(p);
            if (c != null && c.hasNenUnlocked()) {
                // Negative energy reads as zero worth.
                return Math.max(0f, c.getCurrentEnergy());
            }
        } else if (e instanceof HisokaEntity h) {
            return h.aura();
        } else if (e instanceof NeferpitouEntity n) {
            return n.aura();
        } else if (e instanceof GonEntity g) {
            return g.aura();
        } else if (e instanceof ChrolloEntity ch) {
            return ch.aura();
        }
        // Anything else is worth its m_21233_ value times FALLBACK_POP_PER_HEALTH: 20 at a factor
        // of 100 gives 2000.
        return e.m_21233_() * HakowareTuning.FALLBACK_POP_PER_HEALTH;
    }

    /** Aura lent per point of damage; repayments are worth far more per point. */
    private static float lendWorth(float damage) {
        // If damage times the rate falls below MIN_LEND_PER_BLOW, the floor is lent instead, so a
        // weak blow still lends a set amount.
        return Math.max(HakowareTuning.MIN_LEND_PER_BLOW, damage * HakowareTuning.LEND_PER_DAMAGE);
    }

    private static float repayWorth(float damage) {
        // Same shape as lendWorth but with its own rate and floor, so a debtor's damage converts
        // at a different price from the creditor's.
        return Math.max(HakowareTuning.MIN_REPAY_PER_BLOW, damage * HakowareTuning.REPAY_PER_DAMAGE);
    }

    // ------------------------------------------------------------------
    // Toggle
    // ------------------------------------------------------------------

    public static void toggle(ServerPlayer sp) {
        Combat c = Combat.get(sp);
        if (c == null || !sp.m_6084_()) {
            return;
        }
        if (!canUse(c)) {
            msg(sp, "\u00a7cYour Hatsu is not Hakoware");
            return;
        }
        if (c.getHatsuLevel() < HakowareTuning.MIN_LEVEL) {
            msg(sp, "\u00a7cHakoware unlocks at Level 10");
            return;
        }

        State s = state(sp);
        // Switching off comes before the forced-Zetsu, stun, cooldown and energy checks, so an
        // active user can always release.
        if (s.on) {
            release(sp, s, "\u00a77Hakoware released");
            return;
        }
        if (ExtrasHooks.hatsuForced(sp)) {
            msg(sp, "\u00a75Forced Zetsu: Hakoware will not answer");
            return;
        }
        if (HatsuEffects.isStunned(sp)) {
            return;
        }
        // s.cd is set on every activation and release and counted down in tick().
        if (ChainManager.onCooldown(sp, NAME, s.cd)) {
            return;
        }
        if (c.getCurrentEnergy() < HakowareTuning.ACTIVATE_COST) {
            msg(sp, "\u00a7cNot enough energy");
            return;
        }
        // Energy is taken only after every check has passed, so a refused toggle costs nothing.
        c.consumeEnergy(HakowareTuning.ACTIVATE_COST);

        s.on = true;
        s.cd = HakowareTuning.TOGGLE_COOLDOWN_TICKS;
        if (sp.m_9236_() instanceof ServerLevel level) {
            Vec3 p = sp.m_20182_();
            level.m_8767_(ParticleTypes.f_123810_, p.f_82479_, p.f_82480_ + 1.1, p.f_82481_,
                    24, 0.5, 0.6, 0.5, 0.04);
            sound(level, sp, SoundEvents.f_144243_, 1f, 0.8f);
            sound(level, sp, SoundEvents.f_11713_, 0.8f, 1.2f);
        }
        msg(sp, "\u00a76Hakoware: \u00a7fhit an enemy to lend them aura");
    }

    /** Toggling off: all debts are void. */
    private static void release(ServerPlayer sp, State s, String message) {
        // had is read before the map is cleared so the message can say whether debts were voided.
        boolean had = !s.contracts.isEmpty();
        for (Contract k : s.contracts.values()) {
            // Outside a ServerLevel a null level is passed. dismissApr still forgets the id, but
            // it cannot reach the entity.
            dismissApr(sp.m_9236_() instanceof ServerLevel lv ? lv : null, k,
                    "Contract void. No refunds");
        }
        s.contracts.clear();
        s.on = false;
        // Release also starts the cooldown, so switching straight back on must wait out
        // TOGGLE_COOLDOWN_TICKS.
        s.cd = HakowareTuning.TOGGLE_COOLDOWN_TICKS;
        msg(sp, message + (had ? " \u00a77(every debt is void)" : ""));
    }

    // ------------------------------------------------------------------
    // Hurt hook: loans out, payments in
    // ------------------------------------------------------------------

    /** Registered at LOWEST priority, so the amount is what is left after other handlers. */
    public static void onHurt(LivingHurtEvent e) {
        LivingEntity victim = e.getEntity();
        // Client-side events, and servers where nobody has Hakoware state, return before any work.
        if (victim.m_9236_().f_46443_ || STATES.isEmpty()) {
            return;
        }
        float amount = e.getAmount();
        // Blows already cut to zero by earlier handlers neither lend nor repay.
        if (amount <= 0f) {
            return;
        }
        DamageSource src = e.getSource();
        // Damage tagged DamageTypeTags.f_268738_ is left to apply normally.
        if (src.m_269533_(DamageTypeTags.f_268738_)) {
            return;
        }
        Entity cause = src.m_7639_();
        // Only damage with a causing entity can be a loan or a repayment. The level bound here
        // serves the particles and sounds below.
        if (cause == null || !(victim.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        // --- Payment in: the debtor hits their creditor ---
        if (victim instanceof ServerPlayer user) {
            State s = STATES.get(user.m_20148_());
            if (s != null && s.on) {
                // Contracts are keyed by the debtor's UUID, so this asks whether the attacker owes
                // the victim.
                Contract k = s.contracts.get(cause.m_20148_());
                if (k != null) {
                    repay(user, s, k, cause instanceof LivingEntity le ? le : null, level, amount, e);
                    return;
                }
            }
        }

        // --- Loan out: the creditor hits a hostile ---
        if (!(cause instanceof ServerPlayer attacker) || attacker == victim) {
            return;
        }
        State s = STATES.get(attacker.m_20148_());
        if (s == null || !s.on) {
            return;
        }
        Combat c = Combat.get(attacker);
        // A kit change or forced Zetsu suspends lending even while s.on is still set. serverTick
        // then clears the state on its next pass.
        if (!canUse(c) || ExtrasHooks.hatsuForced(attacker)) {
            return;
        }
        Contract k = s.contracts.get(victim.m_20148_());
        // The hostility, cap and curse checks gate only new contracts. An existing contract keeps
        // lending without them.
        if (k == null) {
            if (!hostile(attacker, victim)) {
                return;
            }
            if (s.contracts.size() >= HakowareTuning.MAX_CONTRACTS) {
                return;    // at most three open contracts
            }
            if (isIndebted(victim)) {
                return;    // already cursed: no new loans to them
            }
            // The contract is stored before spawnApr fills in k.apr and adds the id to APRS.
            k = new Contract(victim.m_20148_());
            s.contracts.put(victim.m_20148_(), k);
            spawnApr(attacker, victim, k);
            sound(level, victim, SoundEvents.f_11699_, 0.9f, 1.4f);
        }
        lend(attacker, s, k, victim, level, amount, e);
    }

    private static void lend(ServerPlayer user, State s, Contract k, LivingEntity victim,
                             ServerLevel level, float damage, LivingHurtEvent e) {
        // Each loan raises debt and principal by the same amount.
        float lent = lendWorth(damage);
        k.debt += lent;
        k.principal += lent;
        // Zeroing and cancelling the event means the hit deals no damage. Only the debt moves.
        e.setAmount(0f);
        e.setCanceled(true);

        trail(level, user, victim, ParticleTypes.f_123810_);
        sound(level, victim, SoundEvents.f_144243_, 0.7f, 1.3f);

        float pop = pop(victim);
        msg(user, "\u00a76Lent \u00a7f" + num(lent) + " \u00a76aura \u00a77(owed "
                + num(k.debt) + " of " + num(pop) + ")");

        // The debt must strictly exceed the worth. With worth 2000 and debt 1950, lending 100
        // makes 2050 and triggers bankruptcy. Lending exactly up to 2000 would only refresh the
        // A.P.R.
        if (k.debt > pop) {
            // The contract is removed before bankrupt so later ticks and hurt events no longer see
            // it.
            s.contracts.remove(k.target);
            bankrupt(user, k, victim, level);
        } else {
            refreshApr(level, k, pop);
        }
    }

    private static void repay(ServerPlayer user, State s, Contract k, LivingEntity debtor,
                              ServerLevel level, float damage, LivingHurtEvent e) {
        // The debtor's blow is cancelled just like a loan, so the creditor takes no damage while
        // the debt shrinks.
        float back = repayWorth(damage);
        k.debt -= back;
        // principal is floored at zero, but debt may go negative on an overpayment.
        k.principal = Math.max(0f, k.principal - back);
        e.setAmount(0f);
        e.setCanceled(true);

        // debtor is null when the cause was not a LivingEntity. Then no trail is drawn and no
        // refresh happens, since pop needs a living entity.
        if (debtor != null) {
            trail(level, debtor, user, ParticleTypes.f_123809_);
        }
        sound(level, user, SoundEvents.f_11871_, 0.8f, 1.2f);

        // Half a point or less counts as settled, so a float leftover such as 0.3 closes the
        // contract instead of showing "still owed 0".
        if (k.debt <= 0.5f) {
            s.contracts.remove(k.target);
            dismissApr(level, k, "Paid in full. A pleasure");
            chat(user, "\u00a76" + (debtor == null ? "The debtor" : debtor.m_5446_().getString())
                    + " \u00a77paid everything back");
            msg(user, "\u00a76Hakoware: \u00a7fdebt repaid, you can be hurt again");
            return;
        }
        msg(user, "\u00a76Returned \u00a7f" + num(back) + " \u00a76aura \u00a77(still owed "
                + num(k.debt) + ")");
        if (debtor != null) {
            refreshApr(level, k, pop(debtor));
        }
    }

    /** A particle line between the two entities, at chest height. */
    private static void trail(ServerLevel level, Entity from, Entity to, ParticleOptions p) {
        Vec3 a = from.m_20182_().m_82520_(0, from.m_20206_() * 0.65, 0);
        Vec3 b = to.m_20182_().m_82520_(0, to.m_20206_() * 0.55, 0);
        // Nine points at fractions 0, 1/8, up to 1 from a to b, one particle each, so both ends
        // get one.
        for (int i = 0; i <= 8; i++) {
            Vec3 at = a.m_165921_(b, i / 8d);
            level.m_8767_(p, at.f_82479_, at.f_82480_, at.f_82481_, 1, 0.05, 0.05, 0.05, 0);
        }
    }

    // ------------------------------------------------------------------
    // A.P.R. lifecycle
    // ------------------------------------------------------------------

    private static AprEntity spawnApr(ServerPlayer user, LivingEntity victim, Contract k) {
        if (!(victim.m_9236_() instanceof ServerLevel level)) {
            return null;
        }
        AprEntity apr = new AprEntity(HxHEntities.APR.get(), level);
        apr.bind(user, victim);
        apr.m_7678_(victim.m_20185_(), victim.m_20186_() + 1.0, victim.m_20189_(),
                0f, 0f);
        // When a contract is re-issued an A.P.R., the old id leaves APRS first, so the set holds
        // one id per contract.
        if (k.apr != null) {
            APRS.remove(k.apr);
        }
        k.apr = apr.m_20148_();
        APRS.add(k.apr);
        // The id is recorded before the entity enters the level, so isTracked already reports it.
        level.m_7967_(apr);
        return apr;
    }

    private static AprEntity aprOf(ServerLevel level, Contract k) {
        // Null when the contract has no id, when the id resolves to nothing or to a non-AprEntity
        // in this level, or when the entity fails m_6084_.
        return k.apr == null || !(level.m_8791_(k.apr) instanceof AprEntity a) || !a.m_6084_()
                ? null : a;
    }

    private static void refreshApr(ServerLevel level, Contract k, float pop) {
        AprEntity apr = aprOf(level, k);
        if (apr != null) {
            // Growth is debt over worth, so 500 against 2000 gives 0.25. A worth of zero or less
            // would divide by zero, so growth is pinned at 1 instead.
            apr.setTargetGrowth(pop <= 0f ? 1f : k.debt / pop);
            apr.setDebt(Math.round(k.debt));
        }
    }

    private static void dismissApr(ServerLevel level, Contract k, String line) {
        // The bookkeeping is cleared before the lookup, so APRS and the contract forget the A.P.R.
        // even if the entity can't be found. The entity leaves through its own dismiss with the
        // given line.
        if (k.apr == null) {
            return;
        }
        UUID id = k.apr;
        APRS.remove(id);
        k.apr = null;
        if (level != null && level.m_8791_(id) instanceof AprEntity apr) {
            apr.dismiss(line);
        }
    }

    /** Called from HakowareEvents.onDeath: a dead debtor's contracts are dropped and their A.P.R. removed. */
    public static void onAnyDeath(LivingEntity dead) {
        if (dead.m_9236_().f_46443_ || STATES.isEmpty() || !(dead.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // Every creditor's contracts are searched, since one entity can owe several players at
        // once.
        for (State s : STATES.values()) {
            Contract k = s.contracts.remove(dead.m_20148_());
            if (k != null) {
                removeApr(level, k);
            }
        }
    }

    private static void removeApr(ServerLevel level, Contract k) {
        // Unlike dismissApr, this removes the entity at once with a particle burst. The id is
        // again forgotten first.
        if (k.apr == null) {
            return;
        }
        UUID id = k.apr;
        APRS.remove(id);
        k.apr = null;
        if (level != null && level.m_8791_(id) instanceof AprEntity apr) {
            level.m_8767_(ParticleTypes.f_123759_, apr.m_20185_(), apr.m_20186_() + apr.m_20206_() * 0.5,
                    apr.m_20189_(), 16, 0.3, 0.3, 0.3, 0.03);
            apr.m_146870_();
        }
    }

    // ------------------------------------------------------------------
    // Interest
    // ------------------------------------------------------------------

    private static void interest(ServerPlayer user, ServerLevel level, Contract k, LivingEntity debtor) {
        // A contract whose A.P.R. has gone missing gets a new one beside the debtor here.
        AprEntity apr = aprOf(level, k);
        if (apr == null) {
            apr = spawnApr(user, debtor, k);
        }
        if (apr != null) {
            apr.say(HakowareTuning.SPEECH);
        }
        // Chat alert to the creditor and the debtor.
        String line = "\u00a76<A.P.R.> \u00a7f" + HakowareTuning.SPEECH;
        chat(user, line);
        if (debtor instanceof ServerPlayer dp) {
            chat(dp, line);
        }

        // Only compound while the creditor is within 32 blocks of the debtor.
        if (user.m_20270_(debtor) > HakowareTuning.INTEREST_RANGE) {
            return;
        }
        // Interest compounds on the current debt: at a rate of 0.1, 1000 becomes 1100, then 1210.
        // No bankruptcy test happens here; tick's every-fifth-tick check catches it.
        float add = HakowareTuning.INTEREST_RATE * k.debt;
        k.debt += add;
        Vec3 at = debtor.m_20182_().m_82520_(0, debtor.m_20206_() * 0.6, 0);
        level.m_8767_(ParticleTypes.f_123809_, at.f_82479_, at.f_82480_, at.f_82481_,
                24, 0.5, 0.6, 0.5, 0.5);
        sound(level, debtor, SoundEvents.f_11699_, 0.8f, 0.9f);
        if (debtor instanceof ServerPlayer dp) {
            msg(dp, "\u00a76Interest: \u00a7f+" + num(add) + " \u00a76aura \u00a77(you owe " + num(k.debt) + ")");
        }
    }

    /**
     * The debt has outgrown the debtor: the A.P.R. goes, an I.R.S. is sent
     * after them for 30 days (720000 ticks) and Zetsu is forced on them.
     */
    private static void bankrupt(ServerPlayer user, Contract k, LivingEntity debtor, ServerLevel level) {
        // The caller has already taken the contract out of its map. This only ends the A.P.R.
        removeApr(level, k);
        // The end time is absolute: game time from the server's m_129783_ level, plus IRS_DAYS
        // times TICKS_PER_DAY. curseTick compares against the same clock.
        long until = level.m_7654_().m_129783_().m_46467_() + HakowareTuning.IRS_DAYS * HakowareTuning.TICKS_PER_DAY;
        // For players, spawnIrs also stores this time in NBT. Other entities are tracked only by
        // the I.R.S. entity near them.
        spawnIrs(debtor, until);
        HatsuEffects.apply(debtor, 100);
        Vec3 at = debtor.m_20182_().m_82520_(0, debtor.m_20206_() * 0.6, 0);
        level.m_8767_(ParticleTypes.f_123759_, at.f_82479_, at.f_82480_, at.f_82481_,
                30, 0.6, 0.6, 0.6, 0.05);
        level.m_8767_(ParticleTypes.f_123765_, at.f_82479_, at.f_82480_, at.f_82481_,
                20, 0.5, 0.6, 0.5, 0.05);
        sound(level, debtor, SoundEvents.f_11894_, 0.6f, 1.6f);

        String name = debtor.m_5446_().getString();
        chat(user, "\u00a76" + name + " \u00a7chas gone bankrupt! \u00a77I.R.S. "
                + "will follow them for 30 days");
        msg(user, "\u00a76Hakoware: \u00a7fbankruptcy");
        if (debtor instanceof ServerPlayer dp) {
            chat(dp, "\u00a74You owe more aura than you have. I.R.S. has come for you: "
                    + "Zetsu is forced on you for 30 days");
        }
    }

    // ------------------------------------------------------------------
    // The curse: I.R.S. until a given world game time
    // ------------------------------------------------------------------

    /** True while the entity is under the I.R.S. curse. */
    public static boolean isIndebted(LivingEntity e) {
        // A player's curse is stored in their persisted NBT.
        if (e instanceof ServerPlayer p && curseUntil(p) > 0L) {
            // A stored time counts even after it has passed, until curseTick clears it on its next
            // once-a-second run.
            return true;
        }
        // Otherwise look for an I.R.S. bound to them nearby.
        if (!(e.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        // The search covers only the box m_82400_(48) builds from the entity's bounding box, so a
        // collector farther off means no curse for a non-player.
        return !level.m_6443_(IrsEntity.class, e.m_20191_().m_82400_(48),
                irs -> e.m_20148_().equals(irs.debtorId())).isEmpty();
    }

    /** Summons the collector on a debtor; for players the curse end time is also stored. */
    public static IrsEntity spawnIrs(LivingEntity debtor, long until) {
        if (!(debtor.m_9236_() instanceof ServerLevel level)) {
            return null;
        }
        if (debtor instanceof ServerPlayer p) {
            // The curse is written before the entity spawns, so the player stays indebted even if
            // the I.R.S. is lost. curseTick then respawns it.
            setCurse(p, until);
        }
        IrsEntity irs = new IrsEntity(HxHEntities.IRS.get(), level);
        irs.setDebtor(debtor.m_20148_(), until);
        irs.m_7678_(debtor.m_20185_(), debtor.m_20186_() + debtor.m_20206_() + 0.3,
                debtor.m_20189_(), debtor.m_146908_(), 0f);
        level.m_7967_(irs);
        return irs;
    }

    /** CURSE_KEY under the player's "PlayerPersisted" data; 0 when not cursed. */
    private static long curseUntil(ServerPlayer p) {
        return p.getPersistentData().m_128469_("PlayerPersisted").m_128454_(CURSE_KEY);
    }

    private static void setCurse(ServerPlayer p, long until) {
        // m_128469_ can return a new empty tag when the key is absent, so the tag is put back
        // under the same key for the write to persist.
        CompoundTag persisted = p.getPersistentData().m_128469_("PlayerPersisted");
        persisted.m_128356_(CURSE_KEY, until);
        p.getPersistentData().m_128365_("PlayerPersisted", persisted);
    }

    private static void clearCurse(ServerPlayer p) {
        // Same write-back as setCurse. Afterwards curseUntil reads 0 again.
        CompoundTag persisted = p.getPersistentData().m_128469_("PlayerPersisted");
        persisted.m_128473_(CURSE_KEY);
        p.getPersistentData().m_128365_("PlayerPersisted", persisted);
    }

    /** The collector is gone: lift the curse and the forced Zetsu from the debtor. */
    public static void curseEnded(MinecraftServer server, UUID debtorId) {
        // An online player has the stored curse and forced Zetsu lifted here, then the method
        // returns.
        ServerPlayer p = server.m_6846_().m_11259_(debtorId);
        if (p != null) {
            clearCurse(p);
            HatsuEffects.remove(p);
            msg(p, "\u00a77I.R.S. has left. Your Nen is yours again");
            return;
        }
        // Not an online player: drop Zetsu from the entity in whichever level holds it.
        for (ServerLevel l : server.m_129785_()) {
            if (l.m_8791_(debtorId) instanceof LivingEntity le) {
                HatsuEffects.remove(le);
            }
        }
    }

    /** Every second: end expired curses, re-apply Zetsu and respawn a missing collector. */
    private static void curseTick(MinecraftServer server) {
        // Same clock as bankrupt, so now >= until means the full term has run.
        long now = server.m_129783_().m_46467_();
        for (ServerPlayer p : new ArrayList<>(server.m_6846_().m_11314_())) {
            long until = curseUntil(p);
            if (until <= 0) {
                continue;
            }
            if (now >= until) {
                clearCurse(p);
                HatsuEffects.remove(p);
                msg(p, "\u00a77I.R.S. has left. Your Nen is yours again");
                continue;
            }
            if (!p.m_6084_() || !(p.m_9236_() instanceof ServerLevel level)) {
                continue;
            }
            // Forced Zetsu is re-applied every second for the whole term, so removing it elsewhere
            // lasts only until the next pass.
            HatsuEffects.apply(p, 100);
            boolean has = !level.m_6443_(IrsEntity.class, p.m_20191_().m_82400_(48),
                    irs -> p.m_20148_().equals(irs.debtorId())).isEmpty();
            // A missing collector is respawned with the stored end time, bringing the I.R.S. back
            // after it dies, unloads or falls out of the search box.
            if (!has) {
                spawnIrs(p, until);
            }
        }
    }

    // ------------------------------------------------------------------
    // Per-tick (called from HakowareEvents at the end of each server tick)
    // ------------------------------------------------------------------

    public static void serverTick(MinecraftServer server) {
        if (server == null) {
            return;
        }
        // curseTick runs every 20th tick, ahead of the STATES check, so curses keep running when
        // nobody has Hakoware state.
        int gameTick = server.m_129921_();
        if (gameTick % 20 == 0) {
            curseTick(server);
        }
        if (STATES.isEmpty()) {
            return;
        }
        // The entries are copied because wipe and clear remove from STATES inside this loop.
        for (Map.Entry<UUID, State> en : new ArrayList<>(STATES.entrySet())) {
            State s = en.getValue();
            ServerPlayer sp = server.m_6846_().m_11259_(en.getKey());
            if (sp == null) {
                // No online player for this id. Only map entries go; the A.P.R. entities cannot be
                // reached without a level.
                wipe(en.getKey());
                continue;
            }
            Combat c = Combat.get(sp);
            if (!sp.m_6084_() || !canUse(c) || ExtrasHooks.hatsuForced(sp)) {
                // Death, a kit change or forced Zetsu drops the whole state, ending every contract
                // without the release message or the cooldown.
                clear(sp);
                continue;
            }
            if (!(sp.m_9236_() instanceof ServerLevel level)) {
                continue;
            }
            tick(sp, s, level, gameTick);
        }
    }

    private static void tick(ServerPlayer sp, State s, ServerLevel level, int gameTick) {
        // The cooldown counts down even while off, which is when toggle checks it.
        if (s.cd > 0) {
            s.cd--;
        }
        if (!s.on) {
            return;
        }
        for (Iterator<Contract> it = s.contracts.values().iterator(); it.hasNext(); ) {
            Contract k = it.next();
            // A target not found in the creditor's level, or failing m_6084_, ends the contract
            // quietly.
            LivingEntity t = level.m_8791_(k.target) instanceof LivingEntity le && le.m_6084_() ? le : null;
            if (t == null) {
                removeApr(level, k);
                it.remove();
                continue;
            }

            if (--k.timer <= 0) {
                k.timer = HakowareTuning.INTEREST_TICKS;
                interest(sp, level, k, t);
            }

            // Every fifth game tick the worth is re-read, since a player's energy can change
            // between blows. A worth that drops below the debt bankrupts them without a new loan.
            if (gameTick % 5 == 0) {
                float pop = pop(t);
                if (k.debt > pop) {
                    // Removed through the iterator before bankrupt, which does not touch the map,
                    // so the loop stays valid.
                    it.remove();
                    bankrupt(sp, k, t, level);
                    continue;
                }
                // Only a contract that still records an id whose entity is gone is re-issued here.
                // A null id is refilled only by interest().
                if (aprOf(level, k) == null && k.apr != null) {
                    spawnApr(sp, t, k);     // re-issued on-site
                }
                refreshApr(level, k, pop);
            }
        }
    }

    // ------------------------------------------------------------------
    // Cleanup
    // ------------------------------------------------------------------

    private static void wipe(UUID id) {
        // Only the ids leave APRS; the A.P.R. entities stay in the world.
        State s = STATES.remove(id);
        if (s == null) {
            return;
        }
        for (Contract k : s.contracts.values()) {
            if (k.apr != null) {
                APRS.remove(k.apr);
            }
        }
    }

    /** Drops the player's Hakoware state and removes their live A.P.R.s. */
    public static void clear(ServerPlayer sp) {
        // The entities are removed directly, without a dismiss line or particles. wipe is the
        // variant used when no player is at hand.
        State s = STATES.remove(sp.m_20148_());
        if (s == null) {
            return;
        }
        ServerLevel level = sp.m_9236_() instanceof ServerLevel lv ? lv : null;
        for (Contract k : s.contracts.values()) {
            if (k.apr != null) {
                UUID id = k.apr;
                APRS.remove(id);
                if (level != null && level.m_8791_(id) instanceof AprEntity apr) {
                    apr.m_146870_();
                }
            }
        }
    }

    public static void reset() {
        // Drops every state and tracked id at once; entities already in the world are untouched.
        STATES.clear();
        APRS.clear();
    }
}
