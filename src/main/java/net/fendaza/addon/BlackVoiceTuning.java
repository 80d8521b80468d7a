package net.fendaza.addon;

/**
 * Tuning values for the Black Voice: implanting it, placing antennas,
 * possessing bodies and switching them to full-auto.
 */
public final class BlackVoiceTuning {
    /**
     * Holds only constants and is never instantiated. Tick values assume 20 ticks per second, as
     * the 12000 t = 10 min note shows. ALLY_FOLLOW_DIST_SQ is squared, so 25.0 means 5 blocks and
     * must be compared against squared distances. AUTOPILOT_ATTACK_INTERVAL is tied to
     * ATTACK_COOLDOWN_TICKS, so changing the cooldown changes both. AUTOPILOT_STOP_RANGE (1.8)
     * lies inside AUTOPILOT_ATTACK_RANGE (3.0), so a body that stops walking is already in strike
     * range.
     */
    private BlackVoiceTuning() {}

    // ── Implant ─────────────────────────────────────────────────────────────
    /** Nen level to implant the Voice at all. */
    public static final int IMPLANT_MIN_LEVEL = 10;

    /** One-time nen cost to implant it. */
    public static final float IMPLANT_COST = 150f;

    /** Anti-spam throttle between implant attempts (ticks). */
    public static final int IMPLANT_COOLDOWN_TICKS = 20;

    // ── Antennas ────────────────────────────────────────────────────────────
    /** Life of one antenna in ticks (12000 t = 10 min). */
    public static final int ANTENNA_TICKS = 12000;

    /** Levels needed per held antenna. */
    public static final int LEVELS_PER_ANTENNA = 15;

    /** Max concurrent antennas. */
    public static final int MAX_ANTENNAS = 6;

    // ── Possession ──────────────────────────────────────────────────────────
    /** Nen level to needle a body. */
    public static final int CONTROL_MIN_LEVEL = 15;

    /** One-time cost to seize a body. */
    public static final float POSSESS_COST = 100f;

    /** Upkeep nen drained while possessing. */
    public static final float POSSESS_UPKEEP = 10f;

    /** Distance to the body that keeps control. */
    public static final double CONTROL_RANGE = 64.0;

    /** Whether hurting the body breaks control. */
    public static final boolean BODY_HURT_BREAKS_CONTROL = true;

    // ── Possessed body ──────────────────────────────────────────────────────
    /** Cooldown between the body's strikes (~0.5 s). */
    public static final int ATTACK_COOLDOWN_TICKS = 10;

    /** Fallback damage for the body's strikes. */
    public static final float FALLBACK_ATTACK_DAMAGE = 2f;

    // ── Full-auto mode ──────────────────────────────────────────────────────
    /** Nen level to set a body to full-auto. */
    public static final int AUTOPILOT_MIN_LEVEL = 20;

    /** One-time cost to switch a body to full-auto. */
    public static final float AUTOPILOT_COST = 150f;

    /** Ticks the needle must be held before switching. */
    public static final int AUTOPILOT_NEEDLE_HOLD_TICKS = 30;

    /** How long full-auto lasts once set (600 t = 30 s). */
    public static final int AUTOPILOT_TICKS = 600;

    /** Damage multiplier applied with Ten/Ren during full-auto. */
    public static final float AUTOPILOT_TEN_REN_MULT = 2.0f;

    /** Cooldown before full-auto can be set again. */
    public static final int AUTOPILOT_COOLDOWN_TICKS = 1200;

    /** Enemy-search radius for the autopilot. */
    public static final double AUTOPILOT_SEARCH_RANGE = 24.0;

    /** Strike range; beyond it the body closes the gap. */
    public static final double AUTOPILOT_ATTACK_RANGE = 3.0;

    /** Close enough means stop walking and swing. */
    public static final double AUTOPILOT_STOP_RANGE = 1.8;

    /** Ticks between autopilot strikes (same as the attack cooldown). */
    public static final int AUTOPILOT_ATTACK_INTERVAL = ATTACK_COOLDOWN_TICKS;

    // ── Allies ──────────────────────────────────────────────────────────────
    /** Radius for sensing another controlled body. */
    public static final double ALLY_SCAN_RANGE = 16.0;

    /** Squared follow distance an ally keeps. */
    public static final double ALLY_FOLLOW_DIST_SQ = 25.0;
}
