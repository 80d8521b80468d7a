/*
 * Constants for Neferpitou and Terpsichora grouped by system, plus two derived values, Ten
 * regeneration per second and the aura pool, both computed on each call from the level constants
 * through Tuning helpers. Durations are in ticks; at Minecraft's 20 ticks per second,
 * FOE_MEMORY_TICKS of 1200 is one minute.
 */
package net.fendaza.addon;

/**
 * Balance values for Neferpitou and Terpsichora.
 */
public final class NeferpitouTuning {

    // ===== Nen levels =====
    public static final int LEVEL            = 300;
    /**
     * These levels feed the derived values below: KO_LEVEL and TEN_LEVEL go into
     * tenRegenPerSecond, and HATSU_LEVEL, TEN_LEVEL and REN_LEVEL go into maxAura.
     */
    public static final int HATSU_LEVEL      = 300;
    public static final int TEN_LEVEL        = 300;
    public static final int REN_LEVEL        = 300;
    public static final int KO_LEVEL         = 300;
    public static final int RYU_LEVEL        = 300;

    // ===== Body =====
    public static final double MAX_HEALTH          = 2000.0;
    public static final double BASE_SPEED          = 0.36;
    public static final double FOLLOW_RANGE        = 80.0;
    public static final double KNOCKBACK_RESISTANCE = 0.90;
    public static final float  HEAL_PER_SECOND     = 5.0F;

    // ===== Behaviour =====
    public static final int FOE_MEMORY_TICKS = 1_200;

    // ===== Aura =====
    public static final int   AURA_COLOR_INDEX = 6;
    /**
     * maxAura multiplies the result of Tuning.npcMaxNen by this value, so the pool is a quarter of
     * it.
     */
    public static final float AURA_POOL_MULT   = 0.25F;

    // ===== Exhaustion =====
    public static final float EXHAUST_RESUME_FRACTION = 0.10F;
    public static final float EXHAUST_REGEN_PCT       = 0.008F;
    public static final float REST_REGEN_PCT          = 0.004F;
    /**
     * 100 ticks is five seconds.
     */
    public static final int   REST_DELAY_TICKS        = 100;

    public static final float BASE_REGEN = 0.5F;

    // ===== Ren =====
    public static final int FORM_SWITCH_TICKS = 5;
    /**
     * 40 ticks is two seconds and 30 ticks is one and a half.
     */
    public static final int REN_AFTER_HIT_TICKS = 40;
    public static final int REN_AFTER_ATTACK_TICKS = 30;
    /** Minimum aura needed for Ren. */
    public static final float MIN_AURA_FOR_REN = 500.0F;
    public static final float REN_SPEED_SCALE = 0.50F;
    public static final float REN_SPEED_CAP   = 1.00F;

    // ===== Ko and Ryu =====
    public static final int KO_CHARGE_TICKS = 20;
    public static final float KO_DAMAGE_MULT = 1.5F;

    /**
     * 400 ticks is 20 seconds.
     */
    public static final int RYU_BURST_TICKS = 400;
    /** Minimum aura needed for Ryu. */
    public static final float MIN_AURA_FOR_RYU = 700.0F;

    public static final float KO_DEFENCE_PENALTY = 0.10F;

    // ===== Punches =====
    public static final float  DAMAGE_MULT     = 1.5F;
    public static final double REACH           = 2.8;
    public static final int    PUNCH_GAP_TICKS = 8;
    public static final float  PUNCH_DAMAGE    = 5.0F;
    public static final float  PUNCH_RANGE     = 1.7F;
    public static final float  STRONG_DAMAGE   = 15.0F;
    public static final float  STRONG_RANGE    = 2.3F;
    public static final double STRONG_KNOCKBACK = 1.6;

    // ===== Strong punch =====
    public static final int STRONG_CHARGE_TICKS   = 30;
    public static final int STRONG_MAX_HOLD_TICKS = 45;
    public static final int STRONG_COOLDOWN_TICKS = 80;

    public static final float  BARRAGE_DAMAGE  = 1.5F;
    public static final int    BARRAGE_TICKS   = 36;
    public static final int    BARRAGE_HIT_GAP = 2;
    public static final int    BARRAGE_COOLDOWN_TICKS = 50;

    // ===== Slowdown while attacking =====
    public static final float ATTACK_SLOW  = 0.10F;
    public static final float STRONG_SLOW  = 0.40F;
    public static final float BARRAGE_SLOW = 0.30F;

    // ===== Animation =====
    public static final int   PUNCH_ANIM_TICKS    = 9;
    public static final float PUNCH_WEIGHT_BARRAGE = 0.25F;
    public static final float PUNCH_WEIGHT_STRONG  = 0.20F;

    // ===== Flying pounce =====
    public static final double POUNCE_MIN_RISE     = 0.04;
    public static final double POUNCE_HOP          = 0.6;
    /**
     * NeferpitouCombatGoal tries a pounce only when the target is farther than this many blocks.
     */
    public static final double POUNCE_MIN_DISTANCE = 20.0;
    public static final double POUNCE_MAX_DISTANCE = 70.0;
    public static final int    POUNCE_CROUCH_TICKS = 25;
    public static final double POUNCE_SPEED        = 4.5;
    public static final double POUNCE_OVERSHOOT    = 30.0;
    /**
     * 140 ticks is seven seconds.
     */
    public static final int    POUNCE_COOLDOWN_TICKS = 140;
    public static final float  POUNCE_DAMAGE       = 3000.0F;
    public static final double POUNCE_KNOCKBACK    = 4.0;

    // ===== Summons - Blythe & Terpsichora =====
    public static final float  BLYTHE_SELF_HEALTH_FRACTION = 0.35F;
    public static final float  BLYTHE_ALLY_HEALTH_FRACTION = 0.40F;
    public static final double BLYTHE_ALLY_RANGE           = 24.0;
    public static final int    BLYTHE_TICKS                = 100;
    public static final float  BLYTHE_HEAL_FRACTION        = 0.60F;
    /**
     * 900 ticks is 45 seconds.
     */
    public static final int    BLYTHE_COOLDOWN_TICKS       = 900;

    public static final float TERP_HEALTH_FRACTION = 0.70F;
    public static final int   TERP_COOLDOWN_TICKS  = 200;
    public static final int   TERP_FLASH_TICKS     = 20;
    /**
     * 1200 ticks is one minute.
     */
    public static final int   TERP_BUFF_TICKS      = 1_200;
    public static final float REVIVE_HEALTH_FRACTION = 0.20F;

    // ===== Terpsichora's own strike =====
    public static final float  TERP_DAMAGE      = 40.0F;
    public static final double TERP_REACH       = 4.5;
    public static final int    TERP_HIT_GAP_TICKS = 14;

    private NeferpitouTuning() {
    }

    /** Ten aura regeneration per second. */
    public static float tenRegenPerSecond() {
        // With KO_LEVEL 300, sqrt gives about 17.32, so 1 + 1.732 = 2.732, times 30 is about
        // 81.96, plus 0.5 is about 82.46, which the cap cuts to 2.0.
        float scaled = Math.min(0.50F + 30.0F * (1.0F + (float) Math.sqrt(KO_LEVEL) * 0.1F), 2.0F);
        // At the cap, 2.0 times 5.5 contributes 11 per second, added to whatever Tuning.tenRegen
        // returns for TEN_LEVEL 300.
        return scaled * 5.5F + Tuning.tenRegen(TEN_LEVEL);
    }

    /** Maximum aura pool, scaled by {@link #AURA_POOL_MULT}. */
    public static float maxAura() {
        // Example: if npcMaxNen returned 4000, the pool would be 1000.
        return Tuning.npcMaxNen(HATSU_LEVEL, TEN_LEVEL, REN_LEVEL) * AURA_POOL_MULT;
    }
}
