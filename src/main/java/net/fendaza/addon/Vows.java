package net.fendaza.addon;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.fendaza.abilities.Combat;
import net.fendaza.addon.network.AddonNetwork;
import net.fendaza.addon.network.PacketPrayFx;
import net.fendaza.addon.network.PacketSyncVows;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * The Nen Vow system: Conditions, Limitations and Vows a player swears on a skill, form or
 * ability in exchange for a boost to it.
 */
public final class Vows {

    private Vows() {}

    public enum Kind {
        CONDITION("Condition"),
        LIMITATION("Limitation"),
        VOW("Vow");
        public final String label;
        Kind(String label) { this.label = label; }
    }

    /** How a rule is enforced. */
    public enum Enforce {
        /** The target can only be used while the predicate in {@code arg} holds. */
        ONLY_WHEN,
        /** Using the target turns off the skill named in {@code arg}. */
        EXCLUDES,
        /** Using the target together with {@code arg} forces Zetsu for {@code ticks}. */
        BOTH_FORCED,
        /** Using the target while the predicate in {@code arg} holds forces Zetsu. */
        FORCED_IF,
        /** Using the target forces Zetsu afterwards. */
        FORCED_AFTER,
        /** Using the target while the predicate in {@code arg} holds kills you. */
        DIE_IF,
        /** Not enforced by this class. */
        CUSTOM,
        /** Swears a skill or form away for good. */
        LOCK
    }

    public record Rule(String id, String target, Kind kind, String text, float mult, Enforce enforce, String arg,
            int ticks) {
        /** The reward of this rule as shown to the player. */
        public String boostText() {
            // LOCKS holds an entry for every LOCK rule, because addLock is the only place that
            // creates one.
            if (enforce == Enforce.LOCK) return Vows.LOCKS.get(id).reward();
            if (id.equals(EVERYTHING_VOW)) return "unlocks the \"I'll use everything.\" form (Jajanken, Level 60)";
            if (Vows.isSkill(target)) {
                if (kind == Kind.VOW) {
                    return "+" + Vows.pct(mult) + "% " + Vows.label(target) + " level: more "
                            + Vows.EFFECT.getOrDefault(target, "strength") + " (can pass 100)";
                }
                return "+" + Vows.pct(mult) + "% " + Vows.EFFECT.getOrDefault(target, "strength");
            }
            if (Vows.isForm(target)) return Vows.fmtMult(mult) + " " + Vows.label(target) + " strength";
            return Vows.fmtMult(mult) + " " + Vows.abilityStat(target);
        }
    }

    /** A sworn-away skill or form and what it boosts in return. */
    public record Lock(
            /** The skill or form key sworn away, null if nothing is. */
            String      locked,
            /** Only one lock of a group can be held at a time. */
            String      group,
            /** The skills whose level this raises. */
            List<NenSkill> boosts,
            /** The level bonus for each boosted skill. */
            float       boost,
            /** Multiplier on maximum aura. */
            float       auraMult,
            /** Restricts En range in exchange for auto-dodge. */
            boolean     enRange,
            String      reward) {}

    /** The locks, keyed by rule id. They are also listed in {@link #RULES}. */
    public static final Map<String, Lock> LOCKS = new LinkedHashMap<>();

    /** En radius under the {@link #EN_RANGE_VOW} lock. */
    public static final float EN_RESTRICTED_RADIUS = 1.0F;
    /** Auto-dodge chance while En is on under the {@link #EN_RANGE_VOW} lock. */
    public static final float EN_DODGE_CHANCE = 0.20F;

    /** Restricts En range; read by {@link #enRangeLimited}. */
    public static final String  EN_RANGE_VOW  = "en_range";
    /** Nen forms that can be targeted but are not {@link NenSkill}s. */
    public static final List<String> FORM_KEYS = List.of("KEN", "KO");

    /** Needs Jajanken and Hatsu level 60, see {@link #canSwear}. */
    public static final String EVERYTHING_VOW = "jajanken_everything";

    public static final String JAIL_TROUPE = "chain_jail_c2";
    public static final String JAIL_TROUPE_VOW = "chain_jail_v3";
    public static final String HOLY_NO_SELF  = "holy_chain_l2";
    public static final String HOLY_SELF_VOW = "holy_chain_v3";
    public static final String SWEEP_MISS_VOW = "chain_sweep_v3";

    /** Share of a Vow's nominal boost that is actually granted. */
    private static final float VOW_EFFECTIVENESS = 0.5F;
    private static final int FIVE_MIN = 300 * 20;
    private static final int ONE_MIN  = 60  * 20;

    public static boolean canSwear(Combat c, String ruleId) {
        // Every rule other than the everything Vow can be sworn by anyone; this check only applies
        // to that one.
        if (!EVERYTHING_VOW.equals(ruleId)) return true;
        return c != null && Jajanken.canUse(c) && c.getHatsuLevel() >= GonVow.MIN_LEVEL;
    }

    /** Hatsu abilities that can carry rules. */
    public static final List<String> HATSU_IDS = List.of(
            "chain_sweep", "holy_chain", "chain_jail",
            "jajanken_rock", "jajanken_scissors", "jajanken_paper",
            "aura_blast", "bungee_gum", "gum_barrier",
            "gum_bind", "dragon_head",
            "lightning_palm", "thunderbolt",
            "paper_serpent", "hide_and_seek", "scream",
            "rising_sun", "riper_cyclotron",
            "nen_stitch_trap", "nen_stitch_bind", "nen_stitch_sew"
    );

    /** The basic Nen attacks that can carry rules. */
    public static final String ATTACK       = "nen_attack";
    public static final String STRONG     = "nen_strong";
    public static final String BARRAGE    = "nen_barrage";
    public static final List<String> ATTACK_IDS = List.of(ATTACK, STRONG, BARRAGE);

    private static final Map<String, String> ABILITY_LABEL = new LinkedHashMap<>();
    /** The prayer Condition of an attack. */
    public static String prayRule(String attackId)  { return attackId + "_c2"; }
    /** The prayer Vow of an ability. */
    public static String prayVow(String abilityId) { return abilityId + "_vpray"; }

    /**
     * The prayer Condition that the given prayer Vow replaces, or null.
     */
    public static String weakerPrayer(String ruleId) {
        Rule r = RULES.get(ruleId);
        if (r == null || !isAttack(r.target())) return null;
        return ruleId.equals(prayVow(r.target())) ? prayRule(r.target()) : null;
    }

    /** A save that contains both prayers of one attack keeps only the Vow. */
    public static boolean normalizePrayer(ServerPlayer sp, NenAddonData d, String abilityId) {
        // Short-circuit order matters: the Condition is only removed when the Vow is present, and
        // the save and sync run only if something was removed.
        if (!isAttack(abilityId) || !d.vows.contains(prayVow(abilityId))
                || !d.vows.remove(prayRule(abilityId))) return false;
        d.markSync(); d.save(); sync(sp); return true;
    }

    /** Cannot move while using the ability. */
    public static String rootLimit(String abilityId) { return abilityId + "_lroot"; }
    /** Using the ability forces Ko. */
    public static String koLimit(String abilityId) { return abilityId + "_lko"; }
    /** A miss of the ability kills the caster. */
    public static String missVow(String abilityId) { return abilityId + "_vmiss"; }

    /** Damaging abilities, each of which gets a miss Vow. */
    public static final List<String> DAMAGING_IDS = List.of(
            ATTACK, STRONG, BARRAGE,
            "jajanken_rock", "jajanken_scissors", "jajanken_paper",
            "aura_blast", "dragon_head");

    /** Rule id to definition. */
    public static final Map<String, Rule> RULES = new LinkedHashMap<>();
    /** What a raised skill improves, per skill. */
    private static final Map<String, String> EFFECT = new LinkedHashMap<>();

    /** Attacker of the Hatsu hit currently being dealt by {@link #hatsuHurt}. */
    private static Entity hatsuCause;
    /** Aura before a bound ability, to tell in {@link #afterAbility} whether it was spent. */
    private static final Map<Player, Float> ENERGY_BEFORE = new WeakHashMap<>();

    static {
        EFFECT.put("TEN",   "speed, durability, damage and regen");
        EFFECT.put("ZETSU", "regen");
        EFFECT.put("REN",   "power");
        EFFECT.put("EN",    "range");
        EFFECT.put("HATSU", "aura refund and Hatsu damage");
        EFFECT.put("IN",    "stealth");
        EFFECT.put("GYO",   "sight");

        ABILITY_LABEL.put("chain_sweep", "Dowsing Chain");
        ABILITY_LABEL.put("holy_chain", "Holy Chain");
        ABILITY_LABEL.put("chain_jail",   "Chain Jail");
        ABILITY_LABEL.put("jajanken_rock", "Jajanken: Rock");
        ABILITY_LABEL.put("jajanken_scissors", "Jajanken: Scissors");
        ABILITY_LABEL.put("jajanken_paper", "Jajanken: Paper");
        ABILITY_LABEL.put("aura_blast", "Aura Blast");
        ABILITY_LABEL.put("bungee_gum", "Bungee Gum");
        ABILITY_LABEL.put("gum_barrier", "Bungee Barrier");
        ABILITY_LABEL.put("gum_bind", "Bungee Bind");
        ABILITY_LABEL.put("dragon_head", "Dragon Head");
        ABILITY_LABEL.put("lightning_palm", "Lightning Palm");
        ABILITY_LABEL.put("thunderbolt", "Thunderbolt");
        ABILITY_LABEL.put("hide_and_seek", "Hide and Seek");
        ABILITY_LABEL.put("scream", "Scream");
        ABILITY_LABEL.put("rising_sun", "Rising Sun");
        ABILITY_LABEL.put("riper_cyclotron", "Ripper Cyclotron");
        ABILITY_LABEL.put("nen_stitch_trap", "Nen Thread Trap");
        ABILITY_LABEL.put("nen_stitch_bind", "Thread Bind");
        ABILITY_LABEL.put("nen_stitch_sew", "Wound Sewing");
        ABILITY_LABEL.put("paper_serpent",
                "Dance of the Serpent's Bite");
        ABILITY_LABEL.put(ATTACK, "Attack");
        ABILITY_LABEL.put(STRONG, "Strong Attack");
        ABILITY_LABEL.put(BARRAGE, "Barrage Attack");

        for (NenSkill s : NenSkill.values()) {
            String k = s.name();
            String id = k.toLowerCase(Locale.ROOT);
            String l = s.label;
            // a rule on Hatsu covers every Hatsu ability
            String subject = s == NenSkill.HATSU ? "Hatsu abilities" : l;

            add(id + "_l1", k, Kind.LIMITATION,
                    subject + " can only be used while crouched", 1.05F, Enforce.ONLY_WHEN, "CROUCH", 0);

            switch (s) {
                case TEN -> {
                    add(id + "_l2", k, Kind.LIMITATION,
                            "Ten can only be used in daylight", 1.05F, Enforce.ONLY_WHEN, "DAY", 0);
                    add(id + "_l3", k, Kind.LIMITATION,
                            "Ten can only be used at night", 1.05F, Enforce.ONLY_WHEN, "NIGHT", 0);
                }
                case ZETSU -> add(id + "_l2", k, Kind.LIMITATION,
                        "Zetsu can only be used outdoors", 1.05F, Enforce.ONLY_WHEN, "SKY", 0);
                case HATSU -> add(id + "_l2", k, Kind.LIMITATION,
                        "Hatsu abilities can only be used outdoors", 1.05F, Enforce.ONLY_WHEN, "SKY", 0);
                case EN -> add(id + "_l2", k, Kind.LIMITATION,
                        "En turns off Ken", 1.05F, Enforce.EXCLUDES, "KEN", 0);
                case REN -> add(id + "_l2", k, Kind.LIMITATION,
                        "Ren turns off Gyo", 1.05F, Enforce.EXCLUDES, "GYO", 0);
                case IN -> add(id + "_l2", k, Kind.LIMITATION,
                        "In turns off Gyo", 1.05F, Enforce.EXCLUDES, "GYO", 0);
                case GYO -> add(id + "_l2", k, Kind.LIMITATION,
                        "Gyo turns off In", 1.05F, Enforce.EXCLUDES, "IN", 0);
                default -> { }
            }
            switch (s) {
                case TEN -> add(id + "_v1", k, Kind.VOW,
                        "Using Ten and En together forces me into Zetsu for 5 minutes", 1.10F, Enforce.BOTH_FORCED, "EN", FIVE_MIN);
                case ZETSU -> add(id + "_v1", k, Kind.VOW,
                        "Using Zetsu in daylight locks me in Zetsu for 5 minutes", 1.10F, Enforce.FORCED_IF, "DAY", FIVE_MIN);
                case HATSU -> add(id + "_v1", k, Kind.VOW,
                        "After using any Hatsu ability I am locked in Zetsu for 1 minute", 1.10F, Enforce.FORCED_AFTER, "", ONE_MIN);
                case EN -> add(id + "_v1", k, Kind.VOW,
                        "Using En and Gyo together forces me into Zetsu for 5 minutes", 1.10F, Enforce.BOTH_FORCED, "GYO", FIVE_MIN);
                case REN -> add(id + "_v1", k, Kind.VOW,
                        "Using Ren and En together forces me into Zetsu for 5 minutes", 1.10F, Enforce.BOTH_FORCED, "EN", FIVE_MIN);
                case IN -> add(id + "_v1", k, Kind.VOW,
                        "Using In and En together forces me into Zetsu for 5 minutes", 1.10F, Enforce.BOTH_FORCED, "EN", FIVE_MIN);
                case GYO -> add(id + "_v1", k, Kind.VOW,
                        "Using Gyo and En together forces me into Zetsu for 5 minutes", 1.10F, Enforce.BOTH_FORCED, "EN", FIVE_MIN);
                default -> { }
            }
        }
        for (String a : HATSU_IDS) {
            String l  = ABILITY_LABEL.get(a);
            add(a + "_l1", a, Kind.LIMITATION, l + " can only be used while crouched", 1.05F, Enforce.ONLY_WHEN, "CROUCH", 0);
            add(rootLimit(a), a, Kind.LIMITATION,
                    "I cannot move while using " + l, 1.15F, Enforce.CUSTOM, "", 0);
            add(koLimit(a), a, Kind.LIMITATION,
                    "Using " + l + " forces me into Ko", 1.05F, Enforce.CUSTOM, "", 0);
            add(a + "_v1", a, Kind.VOW,
                    "After using " + l + " I am locked in Zetsu for 1 minute", 2.00F, Enforce.FORCED_AFTER, "", ONE_MIN);
            add(a + "_v2", a, Kind.VOW,
                    "If I use " + l + " above 70% health, I die", 3.00F, Enforce.DIE_IF, "HIGH_HP", 0);
            add(prayVow(a), a, Kind.VOW,
                    "I cannot use " + l + " unless I pray first, and the prayer cannot be cut short",
                    1.30F, Enforce.CUSTOM, "", 0);
        }

        // === REN ===
        String up = " (can pass 100)";
        List<NenSkill> none = List.of();
        addLock("ren_lock_zetsu", "REN", "I cannot use Ren anymore, so my Zetsu grows stronger",
                new Lock("REN", "REN_LOCK", List.of(NenSkill.ZETSU), 0.20F, 1.0F, false, "+20% Zetsu level" + up));
        addLock("ren_lock_hatsu", "REN", "I cannot use Ren anymore, so my Hatsu grows stronger",
                new Lock("REN", "REN_LOCK", List.of(NenSkill.HATSU), 0.20F, 1.0F, false, "+20% Hatsu level" + up));
        addLock("ren_lock_aura", "REN", "I cannot use Ren anymore, so my maximum aura grows",
                new Lock("REN", "REN_LOCK", none, 0.0F, 1.30F, false, "Maximum aura +30%"));

        // === EN: restricted range instead of losing En ===
        addLock(EN_RANGE_VOW, "EN",
                "I restrict my En to a range of 1 meter, and my body learns to dodge",
                new Lock(null, "EN_LOCK", none, 0.0F, 1.0F, true,
                        "20% auto-dodge while En is on"));

        // === EN ===
        addLock("en_lock_ten", "EN", "I cannot use En anymore, so my Ten grows stronger",
                new Lock("EN", "EN_LOCK", List.of(NenSkill.TEN), 0.10F, 1.0F, false, "+10% Ten level" + up));
        addLock("en_lock_hatsu", "EN", "I cannot use En anymore, so my Hatsu grows stronger",
                new Lock("EN", "EN_LOCK", List.of(NenSkill.HATSU), 0.10F, 1.0F, false, "+10% Hatsu level" + up));

        // === IN and GYO ===
        addLock("in_lock", "IN", "I cannot use In anymore, so my Gyo grows stronger",
                new Lock("IN", "IN_LOCK", List.of(NenSkill.GYO), 0.10F, 1.0F, false, "+10% Gyo level" + up));
        addLock("gyo_lock", "GYO", "I cannot use Gyo anymore, so my In grows stronger",
                new Lock("GYO", "GYO_LOCK", List.of(NenSkill.IN), 0.10F, 1.0F, false, "+10% In level" + up));

        // === ZETSU and HATSU ===
        addLock("zetsu_lock", "ZETSU", "I cannot use Zetsu anymore, so my Ren grows stronger",
                new Lock("ZETSU", "ZETSU_LOCK", List.of(NenSkill.REN), 0.10F, 1.0F, false, "+10% Ren level" + up));
        addLock("hatsu_lock", "HATSU", "I cannot use Hatsu anymore, so my Ten and Ren grow far stronger",
                new Lock("HATSU", "HATSU_LOCK", List.of(NenSkill.TEN, NenSkill.REN), 0.25F, 1.0F, false,
                        "+25% Ten and Ren level" + up));

        // === KEN / KO ===
        addLock("ken_lock", "KEN", "I cannot use Ken anymore, so my Ten grows stronger",
                new Lock("KEN", "KEN_LOCK", List.of(NenSkill.TEN), 0.10F, 1.0F, false, "+10% Ten level" + up));
        addLock("ko_lock", "KO", "I cannot use Ko anymore, so my Ten grows stronger",
                new Lock("KO", "KO_LOCK", List.of(NenSkill.TEN), 0.10F, 1.0F, false, "+10% Ten level" + up));

        // === Basic Nen attacks ===
        for (String a : ATTACK_IDS) {
            String l = ABILITY_LABEL.get(a);
            add(prayRule(a), a, Kind.CONDITION,
                    "I must pray before every " + l + " (otherwise its damage is halved)", 1.15F, Enforce.CUSTOM, "", 0);
            add(a + "_l1", a, Kind.LIMITATION,
                    l + " can only be used while crouched", 1.05F, Enforce.ONLY_WHEN, "CROUCH", 0);
            add(a + "_l2", a, Kind.LIMITATION,
                    l + " can only be used in daylight", 1.05F, Enforce.ONLY_WHEN, "DAY", 0);
            add(a + "_l3", a, Kind.LIMITATION,
                    l + " can only be used at night", 1.05F, Enforce.ONLY_WHEN, "NIGHT", 0);
            // The barrage is the only basic attack with no root Limitation.
            if (!BARRAGE.equals(a)) {
                add(rootLimit(a), a, Kind.LIMITATION,
                        "I cannot move while using " + l, 1.10F, Enforce.CUSTOM, "", 0);
            }
            add(koLimit(a), a, Kind.LIMITATION,
                    "Using " + l + " forces me into Ko", 1.05F, Enforce.CUSTOM, "", 0);
            add(a + "_v1", a, Kind.VOW,
                    "After using " + l + " I am locked in Zetsu for 1 minute", 1.75F, Enforce.FORCED_AFTER, "", ONE_MIN);
            add(a + "_v2", a, Kind.VOW,
                    "If I use " + l + " above 70% health, I die", 1.40F, Enforce.DIE_IF, "HIGH_HP", 0);
            add(prayVow(a), a, Kind.VOW,
                    "I cannot use " + l + " unless I pray first, and the prayer cannot be cut short",
                    1.30F, Enforce.CUSTOM, "", 0);
        }
        for (String a : DAMAGING_IDS) {
            add(missVow(a), a, Kind.VOW,
                    "If " + ABILITY_LABEL.get(a) + " misses, I die", 2.00F, Enforce.CUSTOM, "", 0);
        }
        add(JAIL_TROUPE, "chain_jail", Kind.CONDITION,
                "Chain Jail can only be used on members of the Phantom Troupe", 2.00F, Enforce.CUSTOM, "", 0);
        add(JAIL_TROUPE_VOW, "chain_jail", Kind.VOW,
                "If I use Chain Jail on anyone but a Phantom Troupe member, I die", 5.00F, Enforce.CUSTOM, "", 0);
        add(HOLY_NO_SELF, "holy_chain", Kind.LIMITATION,
                "Holy Chain can never be used on myself", 1.15F, Enforce.CUSTOM, "", 0);
        add(HOLY_SELF_VOW, "holy_chain", Kind.VOW,
                "If I use Holy Chain on myself, I die", 2.50F, Enforce.CUSTOM, "", 0);
        add(SWEEP_MISS_VOW, "chain_sweep", Kind.VOW,
                "If Dowsing Chain hits no one, I die", 2.00F, Enforce.CUSTOM, "", 0);
        // This Vow's mult stays 1.0 after halving; it gives nothing on its own, and canSwear gates
        // it.
        add(EVERYTHING_VOW, "jajanken_rock", Kind.VOW,
                GonVow.PHRASE, 1.0F, Enforce.CUSTOM, "", 0);
    }

    public static boolean isChargeUp(String id) {
        return "jajanken_rock".equals(id)
                || "jajanken_scissors".equals(id)
                || "jajanken_paper".equals(id)
                || "dragon_head".equals(id)
                || "riper_cyclotron".equals(id);
    }
    /** Whether the charge-up of a charge ability is still running. */
    public static boolean chargeActive(Player p, String id) {
        if ("jajanken_rock".equals(id) || "jajanken_scissors".equals(id)
                || "jajanken_paper".equals(id))
            return Jajanken.isCharging(p);
        if ("dragon_head".equals(id)) return DragonHead.isCharging(p);
        // Any id that is not a Jajanken or dragon_head falls through to the cyclotron check, so
        // only pass ids for which isChargeUp is true.
        return RipperCyclotron.isSpinning(p);
    }

    public static boolean isAttack(String id) {
        return ATTACK_IDS.contains(id);
    }

    public static boolean isBoundAbility(String id) { return HATSU_IDS.contains(id) || ATTACK_IDS.contains(id); }

    /** Registers a lock in both {@link #LOCKS} and {@link #RULES}. */
    private static void addLock(String id, String target, String text, Lock lock) {
        LOCKS.put(id, lock);
        // arg carries the locked key
        RULES.put(id, new Rule(id, target, Kind.VOW, text, 1.0F, Enforce.LOCK,
                lock.locked() == null ? "" : lock.locked(), 0));
    }

    private static void add(String id, String target, Kind kind, String text, float mult, Enforce enforce, String arg, int ticks) {
        // Vows grant only part of their nominal boost
        if (kind == Kind.VOW) mult = 1.0F + (mult - 1.0F) * VOW_EFFECTIVENESS;
        RULES.put(id, new Rule(id, target, kind, text, mult, enforce, arg, ticks));
    }

    /** Whether the rule cannot be sworn together with the chosen ones: two locks of one group,
     *  a lock on a skill another lock boosts, DAY and NIGHT rules on one target, an attack's
     *  prayer Condition with its prayer Vow, or the crouch Limitation with the root Limitation. */
    public static boolean conflicts(String ruleId, Collection<String> chosen) {
        // Locks are only checked against other locks; a lock never conflicts with a plain rule.
        Lock l = LOCKS.get(ruleId);
        if (l != null) {
            for (String id : chosen) {
                Lock o = LOCKS.get(id);
                // The rule itself is skipped so that checking an id already in chosen does not
                // conflict with itself.
                if (o == null || id.equals(ruleId)) continue;
                // one lock per group
                if (o.group().equals(l.group())) return true;
                // swearing away a skill the other lock makes stronger
                if (l.locked() != null && boosts(o, l.locked())) return true;
                if (o.locked() != null && boosts(l, o.locked())) return true;
            }
            return false;
        }
        Rule r = RULES.get(ruleId);
        if (r != null && r.enforce() == Enforce.ONLY_WHEN
                && (r.arg().equals("DAY") || r.arg().equals("NIGHT"))) {
            String opposite = r.arg().equals("DAY") ? "NIGHT" : "DAY";
            for (String id : chosen) {
                Rule o = RULES.get(id);
                if (o != null && o.target().equals(r.target())
                        && o.enforce() == Enforce.ONLY_WHEN && o.arg().equals(opposite))
                    return true;
            }
        }
        if (r != null && isBoundAbility(r.target())) {
            String t = r.target();
            // Only the Condition side is checked here; choose swaps a Condition for its Vow
            // through weakerPrayer, so the Vow is never refused for this.
            if (isAttack(t) && ruleId.equals(prayRule(t)) && chosen.contains(prayVow(t)))
                return true;
            // The crouch and root Limitations of one ability exclude each other, checked from both
            // sides.
            if (ruleId.equals(rootLimit(t))) return chosen.contains(t + "_l1");
            if (ruleId.equals(t + "_l1")) return chosen.contains(rootLimit(t));
        }
        return false;
    }

    /** Is this skill one of the lock's boosted skills? */
    private static boolean boosts(Lock l, String skillKey) {
        for (NenSkill s : l.boosts()) if (s.name().equals(skillKey)) return true;
        return false;
    }

    public static boolean isForm(String target) { return FORM_KEYS.contains(target); }

    public static boolean isSkill(String target) {
        for (NenSkill s : NenSkill.values()) if (s.name().equals(target)) return true;
        return false;
    }

    /** Display name for a skill, form or ability key. */
    public static String label(String target) {
        if ("KEN".equals(target)) return "Ken";
        if ("KO".equals(target)) return "Ko";
        for (NenSkill s : NenSkill.values()) if (s.name().equals(target)) return s.label;
        return ABILITY_LABEL.getOrDefault(target, target);
    }

    /** What an ability's multiplier scales. */
    public static String abilityStat(String id) {
        if ("chain_jail".equals(id)) return "duration";
        if ("holy_chain".equals(id)) return "healing";
        return "damage";
    }

    /** Every rule of one kind on one target. */
    public static List<Rule> rulesFor(String target, Kind kind) {
        List<Rule> out = new ArrayList<>();
        for (Rule r : RULES.values()) if (r.target().equals(target) && r.kind() == kind) out.add(r);
        return out;
    }

    /**
     * Rounds to the nearest whole percent: 1.025 shows as +3, 0.95 as -5.
     */
    static int pct(float mult) { return Math.round((mult - 1.0f) * 100); }
    static String fmtMult(float m) { return "+" + pct(m) + "%"; }

    /** Summary of everything sworn on one target, or null when nothing is. */
    public static String combinedText(String target, Collection<String> sworn) {
        float effect = 1f, level = 1f, all = 1f;
        int n = 0;
        List<String> locks = new ArrayList<>();
        for (String id : sworn) {
            Rule r = RULES.get(id);
            // The everything Vow carries a mult of 1.0 and has its own reward, so it is left out
            // of the count and the sums.
            if (r == null || !r.target().equals(target) || r.id().equals(EVERYTHING_VOW)) continue;
            n++;
            // locks are listed with their own reward text
            if (r.enforce() == Enforce.LOCK) { locks.add(r.boostText()); continue; }
            all *= r.mult();
            if (r.kind() == Kind.VOW) level *= r.mult(); else effect *= r.mult();
        }
        if (n == 0) return null;
        // an ability: one combined number
        if (!isSkill(target) && !isForm(target)) return "+" + pct(all) + "% " + abilityStat(target);
        List<String> parts = new ArrayList<>();
        if (effect != 1f) parts.add("+" + pct(effect) + "% " + EFFECT.getOrDefault(target, "strength"));
        if (level != 1f) parts.add("+" + pct(level) + "% " + label(target) + " level");
        parts.addAll(locks);
        return String.join(", ", parts);
    }

    /** Drops every sworn rule and pending prayer. */
    public static void clearAll(ServerPlayer sp) {
        NenAddonData d = NenAddonData.get(sp);
        boolean had = !d.vows.isEmpty() || d.prayers != 0;
        // Pending prayers are cleared together with the rules, so a prayer can never outlive its
        // rule.
        d.vows.clear(); d.prayers = 0; Prayer.forget(sp.m_20148_());
        // also clear the prayer visual for everyone watching
        if (had) {
            d.markSync(); d.save(); sync(sp);
            AddonNetwork.sendToTrackingAndSelf(new PacketPrayFx(sp.m_19879_(), 0), sp);
        }
    }

    /** Clears every sworn rule; returns how many were removed, at least 1 if anything was. */
    public static int removeAllRestrictions(ServerPlayer sp) {
        NenAddonData d = NenAddonData.get(sp);
        int n = d.vows.size();
        boolean had = n > 0 || d.prayers != 0;
        // had is read before clearAll, which empties the set it depends on.
        clearAll(sp);
        // forced-state cleanup only when something was actually lifted
        if (had) afterLift(sp);
        // Reports at least 1 when only a pending prayer was cleared, so callers can tell
        // "something was lifted" from 0.
        return had ? Math.max(1, n) : 0;
    }

    /** The sworn rule ids; on the client the synced copy. */
    private static Set<String> chosen(Player p) {
        if (p == null) return Set.of();
        // The client has no NenAddonData, so it reads the copy received through PacketSyncVows.
        if (p.m_9236_().f_46443_) return ClientVows.chosen;
        NenAddonData d = NenAddonData.peek(p);
        return d == null ? Set.of() : d.vows;
    }

    /** The trained level scaled by vows and locks; In and Gyo also by their power. */
    public static int effLevel(Player p, NenSkill s, int trained) {
        float m = levelMult(p, s);
        if (s == NenSkill.IN || s == NenSkill.GYO) m *= power(p, s.name());
        // The result is never below 1, even for a trained level of 0: round(0 * 1.1) = 0 becomes
        // 1.
        return Math.max(1, Math.round(trained * m));
    }

    /** Has the player sworn this skill or form away? */
    public static boolean isLocked(Player p, String key) { return isLocked(chosen(p), key); }
    public static boolean isLocked(Collection<String> sworn, String key) {
        for (String id : sworn) { Lock l = LOCKS.get(id); if (l != null && key.equals(l.locked())) return true; }
        return false;
    }

    public static boolean refuseLocked(ServerPlayer sp, String key) {
        if (!isLocked(sp, key)) return false;
        sp.m_5661_(Component.m_237113_(
                "§7You swore never to use " + label(key) + " again"), true);
        return true;
    }

    public static float maxAuraMult(Player p) {
        float m = 1;
        for (String id : chosen(p)) { Lock l = LOCKS.get(id); if (l != null) m *= l.auraMult(); }
        return m;
    }

    /** Whether En is restricted by the {@link #EN_RANGE_VOW} lock. */
    public static boolean enRangeLimited(Player p) {
        return chosen(p).contains(EN_RANGE_VOW);
    }

    /** Damage multiplier from the Hatsu level; server side only. */
    public static float hatsuDamageMult(Player p) {
        // The client returns 1 because the player's Hatsu level is read from NenAddonData, which
        // only the server has; without data, level 1 is used.
        if (p == null || p.m_9236_().f_46443_) return 1f;
        NenAddonData d = NenAddonData.peek(p);
        return 1f + Tuning.hatsuDamageBonus(d == null ? 1 : d.effLevel(NenSkill.HATSU));
    }

    /** Deals damage that {@link #isHatsuHit} recognises as a Hatsu hit. */
    public static boolean hatsuHurt(LivingEntity victim, DamageSource src, float amount) {
        // The previous cause is saved and restored in finally, so a Hatsu hit dealt from inside
        // another Hatsu hit still leaves the outer cause in place, and an exception cannot leave
        // it set.
        Entity prev = hatsuCause;
        hatsuCause = src.m_7639_();
        try {
            return victim.m_6469_(src, amount);
        } finally {
            hatsuCause = prev;
        }
    }

    /** Whether the damage is being dealt through {@link #hatsuHurt}. */
    public static boolean isHatsuHit(DamageSource src) {
        // Recognition is by the attacker entity only, so any damage from the same attacker that
        // arrives during the hurt call also counts as a Hatsu hit.
        return hatsuCause != null && src.m_7639_() == hatsuCause;
    }

    /** Does this target's power include the Hatsu damage bonus? */
    private static boolean usesHatsuDamage(String target) {
        return !isSkill(target) && !isForm(target)
                && !isAttack(target)
                && !"chain_jail".equals(target)
                && !"holy_chain".equals(target);
    }

    public static boolean has(Player p, String ruleId) { return chosen(p).contains(ruleId); }

    /** Level multiplier of a skill: Vows on it and locks that boost it. */
    public static float levelMult(Player p, NenSkill s) {
        float m = 1;
        for (String id : chosen(p)) {
            Rule r = RULES.get(id);
            if (r != null && r.kind() == Kind.VOW && r.target().equals(s.name())) m *= r.mult();
            Lock l = LOCKS.get(id);
            // A lock's boost is additive to 1 before multiplying: two locks boosting TEN by 0.10
            // give 1.1 * 1.1 = 1.21.
            if (l != null && boosts(l, s.name())) m *= 1f + l.boost();
        }
        return m;
    }

    /** Strength multiplier of a target from its rules; Vows on a skill go to {@link #levelMult}
     *  instead. */
    public static float power(Player p, String target) {
        boolean skill = isSkill(target);
        float m = 1;
        for (String id : chosen(p)) {
            Rule r = RULES.get(id);
            // Vows on a skill are left out here because levelMult already counts them; counting
            // them here too would apply them twice.
            if (r != null && r.target().equals(target) && (!skill || r.kind() != Kind.VOW)) m *= r.mult();
        }
        // chain_jail and holy_chain scale duration and healing, so they and the basic attacks do
        // not get the Hatsu damage bonus.
        if (usesHatsuDamage(target)) m *= hatsuDamageMult(p);
        return m;
    }

    /** Swears a rule if the player has Nen and it fits the rules already sworn. */
    public static void choose(ServerPlayer sp, String ruleId) {
        Rule r = RULES.get(ruleId);
        Combat c = Combat.get(sp);
        if (r == null || c == null || !c.hasNenUnlocked()) return;
        NenAddonData d = NenAddonData.get(sp);
        // Swearing a rule a second time does nothing: no message, no sync.
        if (d.vows.contains(ruleId)) return;
        if (!canSwear(c, ruleId)) {
            sp.m_5661_(Component.m_237113_(
                    "§cYou need Jajanken at Level 60 to swear that"), true);
            return;
        }
        if (conflicts(ruleId, d.vows)) {
            sp.m_5661_(Component.m_237113_(
                    "§cThat cannot be sworn together with a rule you already have"), true);
            return;
        }

        // a prayer Vow replaces the prayer Condition of the same attack
        String weaker = weakerPrayer(ruleId);
        // The Condition is removed before the Vow is added, so the set never holds both prayers of
        // one attack.
        boolean replaced = weaker != null && d.vows.remove(weaker);
        d.vows.add(ruleId);
        d.markSync();
        d.save();
        sync(sp);
        if (replaced) {
            Prayer.releaseUnsworn(sp);
            sp.m_5661_(Component.m_237113_(
                    "§7The prayer Condition is replaced by the Vow: "
                    + label(r.target()) + " keeps only the stronger rule"), false);
        }

        // A lock takes effect after the save and sync, so the state it switches off is refreshed
        // against the new sworn set.
        if (r.enforce() == Enforce.LOCK) applyLock(sp, LOCKS.get(ruleId), d);

        String colour = r.kind() == Kind.VOW ? "§4" : r.kind() == Kind.LIMITATION ? "§6" : "§e";
        sp.m_5661_(Component.m_237113_(
            colour + r.kind().label + " sworn: §f" + r.text() + " §7(" + r.boostText() + ")"), false);
        sp.m_9236_().m_5594_(null, sp.m_20183_(), SoundEvents.f_11739_, SoundSource.PLAYERS, 0.8f, r.kind() == Kind.VOW ? 0.6f : 1.0f);
    }

    /** Switches off whatever the new lock swears away. */
    private static void applyLock(ServerPlayer sp, Lock l, NenAddonData d) {
        Combat c = Combat.get(sp);
        String k = l.locked();
        if (k != null && c != null) {
            String msg = "§7You swore never to use " + label(k) + " again";
            if (d.vowActive(k, c)) d.vowSwitchOff(sp, k, msg);
            // running Hatsu states that are not a form switch
            if ("HATSU".equals(k)) {
                if (d.emperor) d.setEmperor(sp, false, msg);
                if (LightningAura.isGodspeed(sp))
                    LightningAura.endGodspeed(sp);
                if (PainPacker.isArmored(sp))
                    PainPacker.endForZetsu(sp);
                if (d.bookState != 0) SkillHunter.clear(sp);
            }
        }
        d.refreshAfterVowChange(sp);
    }

    /** Sends the sworn rules to the player. */
    public static void sync(ServerPlayer sp) {
        NenAddonData d = NenAddonData.get(sp);
        AddonNetwork.sendToPlayer(new PacketSyncVows(new ArrayList<>(d.vows)), sp);
    }

    // =========================================================================
    // Enforcement
    // =========================================================================

    /** States a sworn rule can check. */
    public enum Pred {
        CROUCH, SKY, DAY, NIGHT, LOW_HP, HIGH_HP
    }

    public static boolean test(ServerPlayer sp, Pred p) {
        return switch (p) {
            case CROUCH -> sp.m_6144_();
            case SKY -> sp.m_9236_().m_45527_(sp.m_20183_());
            case DAY -> sp.m_9236_().m_46461_();
            case NIGHT -> !sp.m_9236_().m_46461_();
            // LOW_HP and HIGH_HP split at exactly 70% of max health: at 14 of 20, HIGH_HP holds
            // and LOW_HP does not.
            case LOW_HP -> sp.m_21223_() < sp.m_21233_() * 0.7f;
            case HIGH_HP -> sp.m_21223_() >= sp.m_21233_() * 0.7f;
        };
    }

    /** The predicate stored in a rule's arg; an unknown one falls back to CROUCH. */
    private static Pred pred(Rule r) {
        // An arg that is not a Pred name, such as the empty arg of FORCED_AFTER rules, reads as
        // CROUCH.
        try { return Pred.valueOf(r.arg()); }
        catch (IllegalArgumentException e) { return Pred.CROUCH; }
    }

    /** True while a sworn ONLY_WHEN rule on Ten does not hold. */
    public static boolean tenBlocked(ServerPlayer sp, NenAddonData d) {
        for (String id : d.vows) {
            Rule r = RULES.get(id);
            if (r != null && r.target().equals("TEN") && r.enforce() == Enforce.ONLY_WHEN
                    && !test(sp, pred(r))) return true;
        }
        return false;
    }

    /** Enforces the rules sworn on active skills. */
    public static void tick(ServerPlayer sp, NenAddonData d, Combat c) {
        if (d.vows.isEmpty() || !sp.m_6084_()) return;
        // This walks a copy, because vowSwitchOff and breakVow may change the sworn set during the
        // loop.
        for (String id : new ArrayList<>(d.vows)) {
            Rule r = RULES.get(id);
            // Only rules on NenSkills that are currently active are enforced here; forms,
            // abilities and CUSTOM rules are handled elsewhere.
            if (r == null || !isSkill(r.target()) || !d.vowActive(r.target(), c)) continue;
            switch (r.enforce()) {
                case ONLY_WHEN -> {
                    if (!test(sp, pred(r)))
                        d.vowSwitchOff(sp, r.target(), "§7" + r.text() + ": " + label(r.target()) + " turned off");
                }
                case EXCLUDES -> {
                    if (d.vowActive(r.arg(), c))
                        d.vowSwitchOff(sp, r.arg(), "§7" + r.text());
                }
                case BOTH_FORCED -> {
                    if (d.vowActive(r.arg(), c)) forced(sp, r.ticks(), r.text());
                }
                case FORCED_IF -> {
                    if (test(sp, pred(r))) forced(sp, r.ticks(), r.text());
                }
                case DIE_IF -> {
                    // Returns right after the kill so no more rules are enforced on a dead player
                    // this tick.
                    if (test(sp, pred(r))) { breakVow(sp, r.text()); return; }
                }
                default -> { }
            }
        }
    }

    /**
     * Checks the rules on an ability before it runs; true blocks it. Rules on Hatsu also
     * cover Hatsu abilities, but not the basic attacks.
     */
    public static boolean blocksAbility(ServerPlayer sp, String abilityId) {
        // A Chain Jail that is already holding someone is never blocked, so later uses are not
        // refused by the rules checked below.
        if ("chain_jail".equals(abilityId) && ChainManager.isJailing(sp))
            return false;
        // A lock on Hatsu refuses every Hatsu ability, but neither the basic abilities nor the
        // basic attacks.
        if (!NenAddonData.isBasicAbility(abilityId) && !isAttack(abilityId) && refuseLocked(sp, "HATSU"))
            return true;
        if (!isBoundAbility(abilityId)) return false;
        NenAddonData d = NenAddonData.peek(sp);
        if (d == null || d.vows.isEmpty()) return false;
        Combat c = Combat.get(sp);
        // The aura before the ability is recorded before any rule may block it; afterAbility
        // removes the entry, so a blocked ability leaves a stale value that the next use of this
        // player overwrites.
        if (c != null) ENERGY_BEFORE.put(sp, c.getCurrentEnergy());
        boolean attack = isAttack(abilityId);
        for (String id : new ArrayList<>(d.vows)) {
            Rule r = RULES.get(id);
            if (r == null) continue;
            // A rule applies when it targets this ability, or when it targets HATSU and the
            // ability is not a basic attack.
            if (!r.target().equals(abilityId)
                    && (attack || !r.target().equals(NenSkill.HATSU.name())))
                continue;
            if (r.enforce() == Enforce.ONLY_WHEN && !test(sp, pred(r))) {
                sp.m_5661_(Component.m_237113_("§c" + r.text()), true);
                return true;
            }
            // A DIE_IF rule kills the player and also blocks the ability, so it never runs after
            // the broken vow.
            if (r.enforce() == Enforce.DIE_IF && test(sp, pred(r))) {
                breakVow(sp, r.text());
                return true;
            }
        }
        // Prayer is checked last, only after every ONLY_WHEN and DIE_IF rule has passed.
        return Prayer.gate(sp, abilityId, d);
    }

    /** Applies forced-after Vows once an ability has run and spent aura. */
    public static void afterAbility(ServerPlayer sp, String abilityId) {
        if (!isBoundAbility(abilityId)) return;
        NenAddonData d = NenAddonData.peek(sp); Combat c = Combat.get(sp);
        Float before = ENERGY_BEFORE.remove(sp);
        if (d == null || c == null || before == null || d.vows.isEmpty()) return;
        // Forced-after Vows only apply when aura actually went down, so an ability that was
        // refused or failed at no cost does not lock the player in Zetsu.
        if (c.getCurrentEnergy() >= before) return; // no aura spent: nothing was used
        applyForcedAfter(sp, d, abilityId);
    }
    /**
     * Charge abilities apply forced-after Vows here when the charge ends, without the aura check
     * that afterAbility makes.
     */
    public static void afterCharge(ServerPlayer sp, String abilityId) {
        NenAddonData d = NenAddonData.peek(sp);
        if (d != null && !d.vows.isEmpty()) applyForcedAfter(sp, d, abilityId);
    }

    private static void applyForcedAfter(ServerPlayer sp, NenAddonData d, String abilityId) {
        for (String id : d.vows) {
            Rule r = RULES.get(id);
            if (r != null && r.enforce() == Enforce.FORCED_AFTER
                    && (r.target().equals(abilityId) || (!isAttack(abilityId) && r.target().equals(NenSkill.HATSU.name()))))
                forced(sp, r.ticks(), r.text());
        }
    }

    /**
     * After rules were lifted: ends a remembered forced Zetsu once no sworn rule can force
     * it anymore, and refreshes everything that depends on the sworn rules.
     */
    public static void afterLift(ServerPlayer sp) {
        NenAddonData d = NenAddonData.get(sp);
        Prayer.releaseUnsworn(sp);
        boolean stillForcing = false;
        for (String id : d.vows) {
            Rule r = RULES.get(id);
            if (r != null && (r.enforce() == Enforce.BOTH_FORCED || r.enforce() == Enforce.FORCED_IF
                    || r.enforce() == Enforce.FORCED_AFTER)) { stillForcing = true; break; }
        }
        CompoundTag pd = sp.getPersistentData();
        long until = pd.m_128454_(FORCED_KEY);
        // Only once no sworn rule can force Zetsu again is the remembered end time dropped; an
        // expired entry is removed without touching the current effects.
        if (!stillForcing && until > 0L) {
            if (until > sp.m_9236_().m_46467_()) // still running: end it now
                HatsuEffects.remove(sp);
            pd.m_128473_(FORCED_KEY);
        }
        d.refreshAfterVowChange(sp);
    }

    /** The game time a forced Zetsu runs to. */
    private static final String FORCED_KEY = "HxHCraft_VowForcedUntil";

    private static void forced(ServerPlayer sp, int ticks, String why) {
        // While a forced Zetsu is running, further triggers are dropped, so BOTH_FORCED and
        // FORCED_IF rules that fire every tick do not push the end time forward.
        if (HatsuEffects.has(sp)) return; // repeated triggers never reset the countdown

        HatsuEffects.apply(sp, ticks);
        // The end time is stored as absolute game time so afterLift can tell whether the forced
        // Zetsu is still running; 5 minutes is 300 * 20 = 6000 ticks added to the current time.
        sp.getPersistentData().m_128356_(FORCED_KEY, sp.m_9236_().m_46467_() + ticks);
        sp.m_5661_(Component.m_237113_("§4Vow: §7" + why), false);
    }

    public static void breakVow(ServerPlayer sp, String why) {
        sp.m_5661_(Component.m_237113_("§4Your vow is broken: §7" + why), false);
        // Damage of Float.MAX_VALUE from the generic kill source, so the result does not depend on
        // armour or health.
        sp.m_6469_(sp.m_269291_().m_287172_(), Float.MAX_VALUE);
    }

    /** Phantom Troupe member: Hisoka or Chrollo, the phantom_troupe tag, or a team of that name. */
    public static boolean isTroupe(Entity e) {
        if (e == null) return false;
        if (e instanceof HisokaEntity || e instanceof ChrolloEntity) return true;
        if (e.m_19880_().contains("phantom_troupe")) return true;
        if (e.m_5647_() != null) {
            // Spaces and hyphens become underscores, so team names such as "Phantom Troupe" and
            // "phantom-troupe" both match.
            String n = e.m_5647_().m_5758_().toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
            return n.contains("phantom_troupe");
        }
        return false;
    }

}
