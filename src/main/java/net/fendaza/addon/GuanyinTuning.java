/*
 * Holds Guanyin's balance numbers as static final constants: unlock levels first, then costs,
 * cooldowns, ranges, knockback and damage grouped by ability. The class holds no logic or state.
 * Each value is a primitive initialised by a constant expression, so Java treats it as a
 * compile-time constant and copies it into any class that reads it; after changing a value,
 * recompile those classes as well, or they keep the old number.
 */
package net.fendaza.addon;

/**
 * Balance values of Guanyin, in one place.
 */
public final class GuanyinTuning {

    /**
     * Unlock levels rise in steps: 15, 30, 45, 60, 80 and finally 100 for ZERO.
     */
    public static final int ASPECT_MIN_LEVEL = 15;
    public static final int SUMMON_MIN_LEVEL = 30;
    public static final int FIRST_MIN_LEVEL = 45;
    public static final int THIRD_MIN_LEVEL = 60;
    public static final int NINETY_NINTH_MIN_LEVEL = 80;
    public static final int ZERO_MIN_LEVEL = 100;

    // ── GRATITUDE ────────────────────────────────────────────────────────────────
    public static final int GRATITUDE_NEEDED = 10_000;

    // ── ASPECT ───────────────────────────────────────────────────────────────────
    public static final float ASPECT_COST = 200f;
    /**
     * Tick counts here assume 20 ticks per second. BARRAGE_MAX_TICKS = 20 * 5 is marked as 5
     * seconds, so this 80-tick cooldown is 4 seconds.
     */
    public static final int ASPECT_COOLDOWN_TICKS = 80;
    public static final int ASPECT_FLASH_TICKS = 2;
    public static final double ASPECT_EXTRA_RANGE = 50.0;
    public static final double ASPECT_EXTRA_RADIUS = 3.0;
    public static final double ASPECT_SIDE = 3.0;
    public static final double ASPECT_KNOCKBACK_MULT = 5.0;
    public static final float ASPECT_BASE_DAMAGE = 18f;
    /**
     * Each damage figure has a flat base and a separate per-level rate.
     */
    public static final float ASPECT_DAMAGE_PER_LEVEL = 0.24f;

    // ── SUMMON ───────────────────────────────────────────────────────────────────
    public static final float SUMMON_COST = 400f;
    public static final float SUMMON_UPKEEP = 25f;
    public static final int SUMMON_COOLDOWN_TICKS = 40;
    public static final double LOTUS_HEIGHT = 1.5;
    public static final double STATUE_BACK = 3.5;
    public static final double STATUE_MOUTH_HEIGHT = 7.4;
    public static final double STATUE_MOUTH_FORWARD = 1.3;

    // ── ATTACKS ──────────────────────────────────────────────────────────────────
    public static final double ATTACK_REACH = 6.0;
    public static final float ATTACK_DAMAGE = 7f;
    public static final float STRONG_DAMAGE = 22f;
    /** Damage per barrage hit. */
    public static final float BARRAGE_HIT_DAMAGE = 1f;
    /**
     * At 20 ticks per second, 25 ticks of charge is 1.25 seconds.
     */
    public static final int STRONG_CHARGE_TICKS = 25;
    /** 5 seconds. */
    public static final int BARRAGE_MAX_TICKS = 20 * 5;
    public static final int BARRAGE_COOLDOWN_TICKS = 10;
    public static final int ATTACK_COOLDOWN_TICKS = 10;
    public static final double ATTACK_KNOCKBACK = 0.9;
    public static final double STRONG_KNOCKBACK = 2.0;
    public static final double BARRAGE_KNOCKBACK = 0.15;

    // ── FIRST / THIRD / NINETY-NINTH ─────────────────────────────────────────────
    public static final double FIRST_THIRD_RANGE = 15.0;
    public static final float FIRST_COST = 300f;
    public static final int FIRST_COOLDOWN_TICKS = 100;
    public static final int FIRST_WINDUP_TICKS = 10;
    public static final double FIRST_RADIUS = 5.5;
    public static final float FIRST_BASE_DAMAGE = 52f;
    public static final float FIRST_DAMAGE_PER_LEVEL = 0.6f;
    public static final float THIRD_COST = 500f;
    public static final int THIRD_COOLDOWN_TICKS = 200;
    public static final int THIRD_WINDUP_TICKS = 12;
    public static final int THIRD_HOLD_TICKS = 60;
    public static final double THIRD_RADIUS = 4.5;
    public static final float THIRD_BASE_DAMAGE = 84f;
    public static final float THIRD_DAMAGE_PER_LEVEL = 1.0f;
    public static final float NINETY_COST = 900f;
    public static final int NINETY_COOLDOWN_TICKS = 400;
    /** 3 seconds. */
    public static final int NINETY_DURATION_TICKS = 60;
    /**
     * At 1 tick, this interval is the shortest a whole tick count allows.
     */
    public static final int NINETY_HIT_EVERY_TICKS = 1;
    public static final double NINETY_REACH = 14.0;
    public static final double NINETY_HALF_WIDTH = 5.0;
    public static final float NINETY_HIT_DAMAGE = 4.6f;
    public static final float NINETY_DAMAGE_PER_LEVEL = 0.08f;

    // ── ZERO ─────────────────────────────────────────────────────────────────────
    public static final int ZERO_COOLDOWN_TICKS = 20 * 120;
    /**
     * At 20 ticks per second, the 20 * 120 cooldown above is 2400 ticks, or two minutes, and this
     * charge time is 2 seconds.
     */
    public static final int ZERO_CHARGE_TICKS = 40;
    public static final double ZERO_TARGET_RANGE = 60.0;
    public static final float ZERO_MIN_ENERGY = 1_000f;
    public static final float ZERO_BASE_DAMAGE = 598f;
    public static final float ZERO_DAMAGE_PER_NEN_BLOCK = 0.01f;
    /**
     * This value and ZERO_MIN_ENERGY are both 1,000, so changing one does not change the other.
     */
    public static final float ZERO_NEN_BLOCK = 1_000f;
    public static final double ZERO_RANGE = 120.0;
    public static final double ZERO_EXTRA_RADIUS = 4.0;

    /**
     * The private constructor keeps the class from being instantiated.
     */
    private GuanyinTuning() {}
}
