package net.fendaza.addon;

/**
 * Tuning values for Blinky: conjuring the head, swinging it, sucking up blocks,
 * marking targets and Exsanguinate.
 */
public final class BlinkyTuning {
    /**
     * Holds only constants and is never instantiated.
     */
    private BlinkyTuning() {}

    /** Conjuring is refused below this level. */
    public static final int MIN_LEVEL = 10;

    /** Level needed for Exsanguinate. */
    public static final int DRAIN_MIN_LEVEL = 15;

    /** One-time nen cost to conjure the head. */
    public static final float CONJURE_COST = 80f;

    /** Anti-spam throttle between conjure attempts. */
    public static final int TOGGLE_COOLDOWN_TICKS = 20;

    // ── Light attack ────────────────────────────────────────────────────────
    /** Base swing damage, before level scaling. */
    public static final float SWING_DAMAGE = 5.0f;
    /** Extra swing damage per level. */
    public static final float SWING_DAMAGE_PER_LEVEL = 0.12f;
    /** Horizontal knockback handed to whatever gets hit. */
    public static final double SWING_KNOCKBACK = 0.6;
    /**
     * 12 ticks is 0.6 s between light swings.
     */
    public static final int SWING_COOLDOWN_TICKS = 12;
    /** Reach in front of the owner. */
    public static final double SWING_REACH = 3.8;
    /** Width of the swing arc. */
    public static final double SWING_ARC_DEGREES = 55.0;
    /**
     * A light swing hits at most 3 targets; the charged swing raises this to STRONG_MAX_TARGETS.
     */
    public static final int SWING_MAX_TARGETS = 3;
    /** Hold time to arm the charged swing. */
    public static final int STRONG_CHARGE_TICKS = 40;
    /** Damage multiplier for the charged swing. */
    public static final float STRONG_DAMAGE_MULT = 2.4f;
    /** Extra reach for the charged swing. */
    public static final double STRONG_EXTRA_REACH = 1.0;
    /** Max targets for the charged swing. */
    public static final int STRONG_MAX_TARGETS = 6;
    /** Extra knockback for the charged swing. */
    public static final double STRONG_EXTRA_KNOCKBACK = 1.0;
    /** Cooldown between barrage swings. */
    public static final int BARRAGE_COOLDOWN_TICKS = 6;
    /** Damage multiplier for barrage swings. */
    public static final float BARRAGE_DAMAGE_MULT = 0.55f;

    // ── Sucking up ──────────────────────────────────────────────────────────
    public static final int SUCK_INTERVAL_TICKS = 4;
    /**
     * With a pulse every 4 ticks, 3 blocks per pulse is up to 15 blocks per second.
     */
    public static final int SUCK_BLOCKS_PER_PULSE = 3;
    /** How far away blocks can be sucked up. */
    public static final double SUCK_RANGE = 6.0;
    /** Forward cone, not a sphere. */
    public static final double SUCK_CONE_DEGREES = 30.0;
    /** Per swallowed block: base + hardness × rate, with hardness capped. */
    public static final float SUCK_BASE_COST = 1.5f;
    /**
     * For example, hardness 3 costs 1.5 + 3 × 0.4 = 2.7 nen per block.
     */
    public static final float SUCK_COST_PER_HARDNESS = 0.4f;
    /**
     * With hardness capped at 60, one block costs at most 1.5 + 60 × 0.4 = 25.5 nen.
     */
    public static final float SUCK_MAX_HARDNESS = 60f;
    /** Whether blocks with block entities can be sucked up. */
    public static final boolean SUCK_BLOCK_ENTITIES = false;
    /** Whether drops of dependent blocks are swallowed as well. */
    public static final boolean SWALLOW_DEPENDENT_DROPS = true;

    // ── Mark ────────────────────────────────────────────────────────────────
    /** 8 s of Exsanguinate eligibility after a bite. */
    public static final int MARK_TICKS = 160;

    // ── Exsanguinate ────────────────────────────────────────────────────────
    public static final float DRAIN_COST = 200f;
    /**
     * 200 ticks is a 10 s wait between drains.
     */
    public static final int DRAIN_COOLDOWN_TICKS = 200;
    /**
     * With a pulse every 6 ticks, a 60-tick drain gives 10 pulses over 3 s.
     */
    public static final int DRAIN_TICKS = 60;
    public static final int DRAIN_INTERVAL_TICKS = 6;
    /** Share of the victim's health taken per pulse. */
    public static final float DRAIN_HEALTH_SHARE = 0.04f;
    /** Flat damage per pulse, plus a per-level bonus. */
    public static final float DRAIN_FLAT_DAMAGE = 1.0f;
    /**
     * For example, at level 20 the flat part is 1.0 + 20 × 0.03 = 1.6 per pulse, before the 4%
     * health share.
     */
    public static final float DRAIN_DAMAGE_PER_LEVEL = 0.03f;
    /** Max distance to the victim. */
    public static final double DRAIN_RANGE = 6.0;
    /** How long a drained victim stays anaemic. */
    public static final int ANAEMIA_TICKS = 100;
    /** Whether the victim is held for the whole drain. */
    public static final boolean DRAIN_HOLDS_VICTIM = true;
    /** Whether bloodless bodies are immune to Exsanguinate. */
    public static final boolean BLOODLESS_IMMUNE = true;
}
