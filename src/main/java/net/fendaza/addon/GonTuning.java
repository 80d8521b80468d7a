package net.fendaza.addon;

/**
 * Balance constants for Gon.
 */
public final class GonTuning {

    private GonTuning() {}

    // ---------------- Gon's Nen loadout ----------------
    public static final int LEVEL = 60;
    public static final int HATSU_LEVEL = 60;
    public static final int TEN_LEVEL = 60;
    public static final int REN_LEVEL = 60;
    public static final int KEN_LEVEL = 60;
    public static final int RYU_LEVEL = 60;
    public static final int EN_LEVEL = 60;
    public static final int GYO_LEVEL = 60;
    public static final int IN_LEVEL = 60;

    public static final int NEN_TYPE = 1;
    /** Aura colour palette index. */
    public static final int AURA_COLOR_INDEX = 4;

    // ---------------- Base stats ----------------
    public static final double MAX_HEALTH = 160.0;
    public static final double BASE_SPEED = 0.32;
    public static final double FOLLOW_RANGE = 48.0;
    /** Slight knockback resistance. */
    public static final double KNOCKBACK_RESISTANCE = 0.30;
    /** Slow natural heal. */
    public static final float HEAL_PER_SECOND = 1.0f;
    /** How long Gon remembers an attacker as hostile. */
    public static final int FOE_MEMORY_TICKS = 1200; // 60 s
    /** Whether Gon retaliates against players. */
    public static final boolean RETALIATE_AGAINST_PLAYERS = false;
    /** Range within which Gon engages opponents. */
    public static final double SIGHT_RANGE = 32.0;
    /** Longer sight range used against Pitou. */
    public static final double PITOU_SIGHT_RANGE = 64.0;
    /** Target-scan cadence (ticks). */
    public static final int SCAN_INTERVAL_TICKS = 10;

    // ---------------- Aura / Ten / fatigue / regen ----------------
    /** Max aura = the NPC Nen pool at Gon's levels × this fraction. */
    public static final float AURA_POOL_MULT = 0.25f;
    /** Reserve that must be recovered before exhausted Gon may act again (fraction of max). */
    public static final float EXHAUST_RESUME_FRACTION = 0.10f;
    /** Fraction of max aura recovered per second while exhausted. */
    public static final float EXHAUST_REGEN_PCT = 0.008f;
    /** Fraction of max aura recovered per second while resting. */
    public static final float REST_REGEN_PCT = 0.004f;
    /** Idle ticks before Gon counts as resting and regens faster. */
    public static final int REST_DELAY_TICKS = 100;
    /** Baseline aura-regen floor. */
    public static final float BASE_REGEN = 0.5f;

    // ---------------- Pacing ----------------
    /** Min ticks between form switches (anti-flicker). */
    public static final int FORM_SWITCH_TICKS = 5;
    /** How long after a hit the Ken defense holds before dropping. */
    public static final int KEN_AFTER_HIT_TICKS = 40;
    /** How long the Ryu burst lasts. */
    public static final int RYU_BURST_TICKS = 100;
    /** Aura required before the Ryu burst may start. */
    public static final float MIN_AURA_FOR_RYU = 100f;

    // ---------------- Melee ----------------
    /** Extra reach beyond his body for a Nen strike. */
    public static final double REACH = 2.5;
    /** Ticks between punches. */
    public static final int PUNCH_GAP_TICKS = 10;
    public static final float PUNCH_DAMAGE = 5.0f;
    public static final float PUNCH_RANGE = 1.5f;
    public static final float STRONG_DAMAGE = 15.0f;
    public static final float STRONG_RANGE = 2.0f;
    public static final double STRONG_KNOCKBACK = 1.4;
    // Strong-punch charge time, max hold time and cooldown, in ticks.
    public static final int STRONG_CHARGE_TICKS = 40;
    /**
     * This must stay at least STRONG_CHARGE_TICKS, or the hold would end before the charge
     * completes.
     */
    public static final int STRONG_MAX_HOLD_TICKS = 55;
    public static final int STRONG_COOLDOWN_TICKS = 100;
    /** Close-range Nen flurry. */
    public static final float BARRAGE_DAMAGE = 1.5f;
    /**
     * 36 ticks with a 3-tick gap gives about 12 hits of 1.5, roughly 18 damage per barrage.
     */
    public static final int BARRAGE_TICKS = 36;
    public static final int BARRAGE_HIT_GAP = 3;
    public static final int BARRAGE_COOLDOWN_TICKS = 60;
    /** Movement-speed cut after a punch. */
    public static final float ATTACK_SLOW = 0.2f;
    public static final float STRONG_SLOW = 0.5f;
    public static final float BARRAGE_SLOW = 0.4f;
    /** Hand-swing duration (ticks of pose) on every Nen strike. */
    public static final int PUNCH_ANIM_TICKS = 9;
    /** Weights for choosing a barrage or a strong punch. */
    public static final float PUNCH_WEIGHT_BARRAGE = 0.18f;
    /**
     * These weights, 0.18 and 0.14, add up to 0.32, which leaves a 0.68 weight for a plain punch
     * when they are compared against one roll.
     */
    public static final float PUNCH_WEIGHT_STRONG = 0.14f;
    /** Chance that a strike opens with a Jajanken. */
    public static final float JAJANKEN_CHANCE = 0.55f;

    // --- Distance bands for rock, scissors and paper. ---
    public static final double ROCK_START_DIST = 4.6;
    /**
     * The scissors band of 3 to 8 overlaps the paper band of 7 to 30 between 7 and 8, so both can
     * apply at that range.
     */
    public static final double SCISSORS_MIN_DIST = 3.0;
    public static final double SCISSORS_MAX_DIST = 8.0;
    public static final double PAPER_MIN_DIST = 7.0;
    public static final double PAPER_MAX_DIST = 30.0;
    /** Ticks to wait for a charge setup before giving up. */
    public static final int CHARGE_PATIENCE_TICKS = 30;

    /** Aim cone for a charged strike, in degrees. */
    public static final double CHARGE_AIM_DEG = 40.0;
    /** How far Gon's chat lines carry. */
    public static final double CHAT_RANGE = 48.0;

    // ---------------- Vow ----------------
    public static final int VOW_MAX_TICKS = 1200;
    /** 100 ticks = 5s. */
    public static final int VOW_LINGER_TICKS = 100;
    /** Cooldown before the next Vow. 6000 ticks = 300s = 5min. */
    public static final int VOW_COOLDOWN_TICKS = 6000;
    /** Speed multiplier during Vow. */
    public static final float VOW_SPEED_MULT = 3.0f;
    /** Vow cycles before release. */
    public static final int VOW_CYCLES_BEFORE_RELEASE = 2;
    /** Max rocks during Vow. */
    public static final int VOW_MAX_ROCKS = 3;
    /** Rock radius multiplier. */
    public static final float VOW_RADIUS_MULT = 20.0f;
    /** Whether the rock leaves a crater on landing. */
    public static final boolean VOW_CRATER = true;

    /** The Level a skill is cast at. */
    public static int skillLevel(NenSkill s) {
        // Only Ten, Ren, En, Gyo and In have their own levels here. Every other skill, including
        // Hatsu, Ken and Ryu, falls back to LEVEL, so HATSU_LEVEL, KEN_LEVEL and RYU_LEVEL have no
        // effect through this method.
        return switch (s) {
            case TEN -> TEN_LEVEL;
            case REN -> REN_LEVEL;
            case EN -> EN_LEVEL;
            case GYO -> GYO_LEVEL;
            case IN -> IN_LEVEL;
            default -> LEVEL;
        };
    }

    /** Ten's regen per second at Gon's Level. */
    public static float tenRegenPerSecond() {
        // With LEVEL 60, s is about 7.75.
        float s = (float) Math.sqrt(LEVEL);
        // The inner term is 0.5 + 6 × 1.775 = 11.15, so the cap of 2 applies. Any LEVEL of 0 or
        // more already exceeds 2, which means the result is always 2.
        float mult = Math.min(0.5f + 6.0f * (1f + s * 0.1f), 2f);
        // The capped multiplier gives 2 × 5.5 = 11 per second, plus the shared Ten regen for this
        // level.
        return mult * 5.5f + Tuning.tenRegen(LEVEL);
    }

    /** Gon's max aura — the NPC pool at his Levels, scaled by AURA_POOL_MULT. */
    public static float maxAura() {
        // Only LEVEL, HATSU_LEVEL and TEN_LEVEL feed the pool, so changing the other skill levels
        // does not change max aura.
        return Tuning.npcMaxNen(LEVEL, HATSU_LEVEL, TEN_LEVEL) * AURA_POOL_MULT;
    }
}
