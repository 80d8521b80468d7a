/*
 * Fixed numbers for the Chrollo NPC: nen skill levels, health and movement, aura pool and
 * regeneration, form timings, melee and mark combat, and book-skill costs and cooldowns. Most
 * values are plain constants read by other classes. Three static helpers derive values from them.
 * skillLevel maps a skill to its starting level. tenRegenPerSecond and maxAura feed the levels
 * through the shared formulas in Tuning. Every field is a static final primitive with a constant
 * initializer, so Java inlines each value into the classes that read it, and no state changes at
 * runtime.
 */
package net.fendaza.addon;

/**
 * Tuning constants for the Chrollo NPC.
 */
public final class ChrolloTuning {
    private ChrolloTuning() {}

    // ---- nen skill levels -------------------------------------------------------
    public static final int HATSU_LEVEL = 70;
    public static final int TEN_LEVEL = 60;
    public static final int KEN_LEVEL = 60;
    public static final int RYU_LEVEL = 55;
    public static final int REN_LEVEL = 60;
    public static final int EN_LEVEL  = 60;
    public static final int GYO_LEVEL = 80;
    public static final int IN_LEVEL  = 40;

    /**
     * Used as a plain number; its meaning comes from the code that reads it.
     */
    public static final int NEN_TYPE = 6;

    public static final double MAX_HEALTH              = 160.0;
    public static final double BASE_SPEED              = 0.29;
    public static final double FOLLOW_RANGE            = 64.0;
    public static final double KNOCKBACK_RESISTANCE    = 0.4;
    public static final float HEAL_PER_SECOND = 1f;
    /** How long a foe stays remembered: 60 seconds. */
    public static final int FOE_MEMORY_TICKS = 20 * 60;

    // ---- aura pool ----------------------------------------------------------------

    /** Multiplier applied to the shared NPC nen pool (see {@link #maxAura}). */
    public static final float AURA_POOL_MULT = 0.25f;

    /**
     * A fraction of the pool rather than an absolute amount, so it scales with maxAura().
     */
    public static final float EXHAUST_RESUME_FRACTION = 0.1f;
    /** Regen while exhausted, as a fraction of the pool. */
    public static final float EXHAUST_REGEN_PCT = 0.008f;
    /**
     * Half the exhausted rate of 0.008, so regeneration while resting is slower than recovery from
     * exhaustion.
     */
    public static final float REST_REGEN_PCT    = 0.004f;
    /**
     * At 20 ticks per second, 100 ticks is 5 seconds.
     */
    public static final int   REST_DELAY_TICKS  = 100;
    public static final float BASE_REGEN        = 0.5f;

    // ---- forms ------------------------------------------------------------------
    public static final int FORM_SWITCH_TICKS = 5;
    public static final int KEN_AFTER_HIT_TICKS = 40;
    public static final int RYU_BURST_TICKS = 100;
    public static final int REN_CHASE_TICKS = 40;
    public static final double REN_CHASE_DISTANCE = 10.0;
    public static final int REN_CHASE_COOLDOWN_TICKS = 200;
    public static final float REN_SPEED_SCALE = 0.5f;
    public static final float MIN_AURA_FOR_REN = 500f;
    public static final float MIN_AURA_FOR_RYU = 100f;

    // ---- combat ----------------------------------------------------------------
    public static final double REACH = 2.5;
    public static final int PUNCH_GAP_TICKS = 10;
    public static final float PUNCH_DAMAGE = 5f;
    public static final float PUNCH_RANGE  = 1.5f;
    public static final float STRONG_DAMAGE = 15f;
    public static final float STRONG_RANGE  = 2.0f;
    public static final double STRONG_KNOCKBACK = 1.4;
    /**
     * With a 40-tick charge and a 55-tick maximum hold, the window between them is 15 ticks.
     */
    public static final int STRONG_CHARGE_TICKS = 40;
    public static final int STRONG_MAX_HOLD_TICKS = 55;
    public static final int STRONG_COOLDOWN_TICKS = 100;
    public static final float BARRAGE_DAMAGE = 1.5f;
    /**
     * If one hit lands every BARRAGE_HIT_GAP ticks, a barrage gives 36 / 3 = 12 hits, or 12 × 1.5
     * = 18 damage in total.
     */
    public static final int BARRAGE_TICKS = 36;
    public static final int BARRAGE_HIT_GAP = 3;
    public static final int BARRAGE_COOLDOWN_TICKS = 60;
    public static final boolean BARRAGE_IGNORES_IFRAMES = true;

    public static final float ATTACK_SLOW  = 0.2f;
    public static final float STRONG_SLOW  = 0.5f;
    public static final float BARRAGE_SLOW = 0.4f;

    public static final int PUNCH_ANIM_TICKS = 9;
    public static final float PUNCH_WEIGHT_BARRAGE = 0.22f;
    public static final float PUNCH_WEIGHT_STRONG = 0.2f;
    /**
     * Declares two constants on one line: the stamp costs 75 aura and the mark costs 100.
     */
    public static final float STAMP_COST = 75f, MARK_COST = 100f;
    public static final int STAMP_COOLDOWN_TICKS = 600;
    public static final int STAMP_TICKS = 120;
    public static final int MARK_COOLDOWN_TICKS = 500;
    public static final int MARK_FUSE_TICKS = 60;
    public static final double MARK_RADIUS = 3.5;
    public static final boolean MARKS_BREAK_BLOCKS = true;
    public static final float MARK_BLOCK_POWER = 3.0f;
    public static final float MARK_DAMAGE = 6.0f;
    public static final int MAX_BYSTANDERS = 40;

    // ---- book skills -------------------------------------------------------------
    public static final float GALLERY_COST      = 50f;
    public static final float BLACK_VOICE_COST  = 100f;
    public static final float CONVERT_COST      = 125f;
    public static final int GALLERY_COOLDOWN_TICKS = 40;   // 2 seconds
    public static final int BLACK_VOICE_COOLDOWN_TICKS = 300; // 15 seconds
    public static final int BLACK_VOICE_TICKS = 400; // 20 seconds
    public static final int MAX_PUPPETS = 3;
    public static final int CONVERT_COOLDOWN_TICKS = 500; // 25 seconds
    public static final int CONVERT_MIN_HOLD_TICKS = 160; // 8 seconds
    /** Shared cooldown between page uses. */
    public static final int PAGE_GCD_TICKS = 15;
    public static final int BOOK_AWAY_TICKS = 200; // 10 seconds
    public static final double SUN_MOON_SHARE_RADIUS = 4.0;
    public static final double SUN_MOON_TOUCH = 2.0;
    public static final double BRAND_BOOM_GAP = 1.0;
    public static final float PAIR_BONUS = 1.5f;

    public static final double CONVERT_RANGE = 8.0;
    public static final double CONVERT_MAX_DX = 5.0;

    /** Starting level for each nen skill; skills not listed start at 1. */
    public static int skillLevel(NenSkill s) {
        // Only these five skills get tuned levels. Any other NenSkill constant falls to default
        // and starts at 1.
        return switch (s) {
            case TEN -> TEN_LEVEL;
            case REN -> REN_LEVEL;
            case EN  -> EN_LEVEL;
            case GYO -> GYO_LEVEL;
            case IN  -> IN_LEVEL;
            default  -> 1;
        };
    }

    /** Aura regen per second, on top of the shared ten regen. */
    public static float tenRegenPerSecond() {
        // The rank is the square root of the hatsu level: sqrt(70) ≈ 8.37.
        float rank = (float) Math.sqrt(HATSU_LEVEL);
        // 0.5 + 7 × (1 + 0.837) ≈ 13.36, which min() caps to 2.0. At the current levels the cap
        // always decides the result.
        float scaled = Math.min(0.5f + 7.0f * (1.0f + rank * 0.1f), 2.0f);
        // With the cap at 2.0, this part gives 2.0 × 5.5 = 11 per second, added to the shared ten
        // regeneration for level 60.
        return scaled * 5.5f + Tuning.tenRegen(TEN_LEVEL);
    }

    /**
     * The pool he actually fights with: the shared NPC pool scaled by
     * {@link #AURA_POOL_MULT}.
     */
    public static float maxAura() {
        // The shared NPC pool for these three levels is cut to a quarter. For example, a shared
        // pool of 4000 becomes 1000.
        return Tuning.npcMaxNen(HATSU_LEVEL, TEN_LEVEL, EN_LEVEL) * AURA_POOL_MULT;
    }
}
