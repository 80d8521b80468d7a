package net.fendaza.addon;

/**
 * All the balance numbers for Pain Packer, in one place.
 */
public final class PainPackerTuning {

    // --- Access / pain ledger -----------------------------------------------

    /** Minimum level for Pain Packer. */
    public static final int MIN_LEVEL = 10;
    /** Minimum level for Solar Energy Storage. */
    public static final int SUN_MIN_LEVEL = 25;
    /** Pain gained per damage point taken. */
    public static final float PAIN_PER_DAMAGE = 1.0f;
    /** Hard cap on stored pain. */
    public static final float PAIN_CAP = 60f;
    /** Grace window after taking damage before pain starts to drain away. */
    public static final int PAIN_DECAY_DELAY_TICKS = 600;
    /**
     * Per tick, so 20 ticks times 0.02 gives 0.4 pain per second; a full 60-pain cap drains in 150
     * seconds after the 600-tick delay.
     */
    public static final float PAIN_DECAY_PER_TICK = 0.02f; // 0.4 per second

    // --- Solid-gold armor ---------------------------------------------------

    public static final float ARMOR_MIN_PAIN = 3f;
    /** Cost of the solid-gold armor. */
    public static final float ARMOR_COST = 120f;
    /** Re-toggle spam guard. */
    public static final int TOGGLE_COOLDOWN_TICKS = 20;
    /** Multiplier on damage taken while armored. */
    public static final float ARMOR_DAMAGE_TAKEN_MULT = 1.0f;

    // --- Heat Shield --------------------------------------------------------

    /** Heat Shield grace period. */
    public static final int HEAT_GRACE_TICKS = 100;

    // --- Solar Energy Storage -----------------------------------------------

    public static final float SUN_MIN_PAIN = 6f;
    /**
     * Above PAIN_CAP of 60, so this cost cannot be paid from stored pain alone.
     */
    public static final float SUN_COST = 350f;
    /**
     * 20 ticks per second times 60, so 1200 ticks or one minute.
     */
    public static final int SUN_COOLDOWN_TICKS = 20 * 60;
    public static final int SUN_DEPLOY_TICKS = 60;

    /** Sun size range. */
    public static final float SUN_MIN_SIZE = 1f;
    /**
     * Range, burn time, DPS and height are read across SUN_MIN_SIZE to this value.
     */
    public static final float SUN_MAX_SIZE = 8f;
    /** Cast distance at min/max size. */
    public static final float SUN_MIN_RANGE = 10f;
    /**
     * Cast distance runs from 10 blocks at size 1 to 60 blocks at size 8.
     */
    public static final float SUN_MAX_RANGE = 60f;
    /** Burn duration in ticks across the size range. */
    public static final int SUN_MIN_BURN_TICKS = 20 * 10;
    /**
     * Burn runs from 200 ticks (10 s) at the smallest size to 1200 ticks (60 s) at the largest.
     */
    public static final int SUN_MAX_BURN_TICKS = 20 * 60;

    /** Damage/second at min/max size, before level scaling. */
    public static final float SUN_DPS_MIN = 3f;
    /**
     * Per second before level scaling; per-level scaling is SUN_DPS_PER_LEVEL.
     */
    public static final float SUN_DPS_MAX = 14f;
    /** Per-level damage scaling. */
    public static final float SUN_DPS_PER_LEVEL = 0.04f;

    /**
     * Ticks between damage applications; at 10 ticks that is two hits per second.
     */
    public static final int SUN_DAMAGE_INTERVAL = 10;

    /** Heat at the edge of the sun's range, as a fraction of the core's. */
    public static final float SUN_EDGE_HEAT = 0.5f;
    /** Heat multiplier for sheltered targets. */
    public static final float SUN_SHELTER_MULT = 0.35f;
    /**
     * In seconds, not ticks.
     */
    public static final int SUN_IGNITE_SECONDS = 4;

    /** Height of the sun above the caster: a base plus a step per size. */
    public static final float SUN_HEIGHT_BASE = 6f;
    /**
     * Sun height is base plus step per size: size 1 gives 7.5, size 8 gives 18.
     */
    public static final float SUN_HEIGHT_PER_SIZE = 1.5f;

    /** Whether the sun spares allies. */
    public static final boolean SPARE_ALLIES = true;

    private PainPackerTuning() {}
}
