package net.fendaza.addon;

/** Tuning values for the Hisoka NPC. */
public final class HisokaTuning {
    /**
     * Holds only constants and static helpers, so it is never instantiated.
     */
    private HisokaTuning() {}

    // Nen skill levels.
    public static final int HATSU_LEVEL = 80;
    public static final int TEN_LEVEL = 80;
    public static final int KEN_LEVEL = 80;
    public static final int RYU_LEVEL = 65;
    public static final int REN_LEVEL = 80;
    public static final int EN_LEVEL = 70;
    /**
     * GYO is the highest level here at 90; IN is the lowest listed at 50.
     */
    public static final int GYO_LEVEL = 90;
    public static final int IN_LEVEL = 50;
    /** Hisoka's Nen type id. */
    public static final int NEN_TYPE = 2;

    // --- Survivability ---
    public static final double MAX_HEALTH = 200.0;

    // --- NPC mechanics ---
    public static final double BASE_SPEED = 0.30;
    public static final double FOLLOW_RANGE = 64.0;
    public static final double KNOCKBACK_RESISTANCE = 0.4;
    public static final float HEAL_PER_SECOND = 1.0f;
    /**
     * Twenty ticks per second, so a foe is remembered for 1200 ticks, one minute.
     */
    public static final int FOE_MEMORY_TICKS = 20 * 60;

    // --- Nen pools ---
    /** Pool multiplier applied in {@link #maxAura()}. */
    public static final float AURA_POOL_MULT = 0.25f;
    /** Fraction of the pool TEN must rebuild after an Aura Break. */
    public static final float EXHAUST_RESUME_FRACTION = 0.10f;
    /** TEN regen (×maxNen/sec) while an Aura Break is recovering. */
    public static final float EXHAUST_REGEN_PCT = 0.008f;
    /** Slow TEN regen while Hisoka is idle/out of combat. */
    public static final float REST_REGEN_PCT = 0.004f;
    /**
     * At twenty ticks per second this is a five-second wait.
     */
    public static final int REST_DELAY_TICKS = 100;
    public static final float BASE_REGEN = 0.5f;

    // --- Nen AI tuning ---
    public static final int YANK_COOLDOWN_TICKS = 160;
    /**
     * Five ticks, a quarter of a second, between form switches.
     */
    public static final int FORM_SWITCH_TICKS = 5;
    /** KEN: how long the bonus-damage window stays open after landing a hit. */
    public static final int KEN_AFTER_HIT_TICKS = 40;
    /** RYU: how long the burst-attack flag stays set. */
    public static final int RYU_BURST_TICKS = 20 * 5;
    /** REN: how long the chase-sprint timer runs. */
    public static final int REN_CHASE_TICKS = 40;
    /** REN: minimum horizontal distance before sprint-chase is applied. */
    public static final double REN_CHASE_DISTANCE = 10.0;
    /** REN: cooldown after a chase burst before it can fire again (10s). */
    public static final int REN_CHASE_COOLDOWN_TICKS = 200;
    /** REN: speed scale bonus while chasing. */
    public static final float REN_SPEED_SCALE = 0.5f;
    /** Minimum total Nen above which REN can fire its burst. */
    public static final float MIN_AURA_FOR_REN = 500f;
    /** Minimum total Nen above which RYU burst can fire. */
    public static final float MIN_AURA_FOR_RYU = 100f;

    // --- Combat ---
    /** Melee reach. */
    public static final double REACH = 2.5;
    /** Ticks between punches. */
    public static final int PUNCH_GAP_TICKS = 10;

    /** Weak standard punch. */
    public static final float PUNCH_DAMAGE = 5f;
    public static final float PUNCH_RANGE = 1.5f;

    /** Charged strong hit. */
    public static final float STRONG_DAMAGE = 15f;
    public static final float STRONG_RANGE = 2.0f;
    public static final double STRONG_KNOCKBACK = 1.4;
    /** How long the charge wind-up plays before the strong hit launches. */
    public static final int STRONG_CHARGE_TICKS = 40;
    /** Hard cap on a charge hold (~2.75s) so charging always ends. */
    public static final int STRONG_MAX_HOLD_TICKS = 55;
    /** Cooldown between holds (~5s). */
    public static final int STRONG_COOLDOWN_TICKS = 100;

    /**
     * Barrage punch — short rapid-fire weak melee strikes. {@link #BARRAGE_IGNORES_IFRAMES}
     * lets every punch register through the target's hurt time.
     */
    public static final float BARRAGE_DAMAGE = 1.5f;
    public static final int BARRAGE_TICKS = 36;
    /**
     * A punch every 3 ticks over 36 ticks gives 36 / 3 = 12 punches.
     */
    public static final int BARRAGE_HIT_GAP = 3;          // ~12 punches in the window
    public static final int BARRAGE_COOLDOWN_TICKS = 60;  // ~3s between barrages
    public static final boolean BARRAGE_IGNORES_IFRAMES = true;

    /** Fraction the attack target is slowed by on a hit. */
    public static final float ATTACK_SLOW = 0.2f;

    /** Slow fraction applied by strong/charge hits. */
    public static final float STRONG_SLOW = 0.5f;
    /** Slow fraction applied by barrage hits. */
    public static final float BARRAGE_SLOW = 0.4f;

    // --- Melee animation ---
    public static final int PUNCH_ANIM_TICKS = 9;
    public static final float PUNCH_WEIGHT_BARRAGE = 0.22f;
    public static final float PUNCH_WEIGHT_STRONG = 0.20f;

    /** Maximum Nen energy for Hisoka's pool. */
    public static float maxAura() {
        // The computed pool is scaled to a quarter, so halving this multiplier halves every
        // threshold that scales with maxAura().
        return Tuning.npcMaxNen(TEN_LEVEL, KEN_LEVEL, REN_LEVEL) * AURA_POOL_MULT;
    }

    /** Skill level for a given NenSkill; unlisted skills use 1. */
    public static int skillLevel(NenSkill s) {
        // HATSU, KEN and RYU have levels defined above but are not mapped here, so they fall to
        // the default of 1.
        return switch (s) {
            case TEN -> TEN_LEVEL;
            case REN -> REN_LEVEL;
            case EN -> EN_LEVEL;
            case GYO -> GYO_LEVEL;
            case IN -> IN_LEVEL;
            default -> 1;
        };
    }

    /** TEN regen per second at Hisoka's level. */
    public static float tenRegenPerSecond() {
        float s = (float) Math.sqrt(TEN_LEVEL);
        // With TEN_LEVEL 80, s is about 8.94, and 0.5 + 8 * 1.894 is about 15.7, so the min clamps
        // it to 2.0. Any level gives at least 8.5 here, so the cap always applies.
        float scaled = Math.min(0.5f + 8f * (1f + s * 0.1f), 2.0f);
        // The first term is therefore always 2.0 * 5.5 = 11.0 per second; only Tuning.tenRegen
        // changes with the level.
        return scaled * 5.5f + Tuning.tenRegen(TEN_LEVEL);
    }
}
