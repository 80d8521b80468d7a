/*
 * Constants for the smoke minions and the smoke jail. Durations are ticks written as seconds times
 * 20, and range values are squared where they are compared with squared distances.
 */
package net.fendaza.addon;

/** Tuning values for the smoke abilities. */
public final class SmokeTuning {
    private SmokeTuning() {}

    // --- Deep Purple ----------------------------------------------------------

    public static final int DEEP_PURPLE_MIN_LEVEL = 10;
    public static final float DEEP_PURPLE_COST = 150f;
    public static final int DEEP_PURPLE_COOLDOWN_TICKS = 30 * 20;  // 30s

    /** Minions per group. */
    public static final int GROUP_SIZE = 20;
    public static final int BLOW_TICKS = 24;
    public static final int CROUCH_TICKS = 24;
    /**
     * 1200 ticks. SmokeMinion checks every 20 ticks, so a minion is removed at tick 1220.
     */
    public static final int MINION_LIFETIME_TICKS = 20 * 60;

    /**
     * Three groups of 20, so 60.
     */
    public static final int MAX_MINIONS = GROUP_SIZE * 3;

    public static final double SPAWN_RADIUS_MIN = 2.0;
    public static final double SPAWN_RADIUS_MAX = 4.5;

    public static final double MINION_BASE_HEALTH = 20.0;
    /**
     * Per-level growth applied in SmokeMinion.setup. Level 100 gives 40 health and 9 damage.
     */
    public static final double MINION_HEALTH_PER_LEVEL = 0.2;
    public static final double MINION_BASE_DAMAGE = 3.0;
    public static final double MINION_DAMAGE_PER_LEVEL = 0.06;
    public static final double MINION_SPEED = 0.3;
    public static final double MINION_ARMOR = 2.0;
    public static final double MINION_FOLLOW_RANGE = 32.0;

    /**
     * FollowOwnerGoal starts beyond this distance; the value is squared to 81 before comparison.
     */
    public static final double FOLLOW_START = 9.0;
    /**
     * Past this distance (squared 1024) a minion is placed next to its owner instead of walking.
     */
    public static final double TELEPORT_DISTANCE = 32.0;
    /**
     * Squared to 144 in the Enemy targeting filter.
     */
    public static final double AGGRO_RANGE = 12.0;

    // --- Smoke Jail -----------------------------------------------------------

    public static final int JAIL_MIN_LEVEL = 25;
    public static final float JAIL_COST = 350f;
    public static final int JAIL_RADIUS = 20;
    public static final int JAIL_DURATION_TICKS = 60 * 20; // 1 minute
    public static final int JAIL_COOLDOWN_TICKS = 120 * 20; // 2 minutes

    /** Jail blocks built per tick. */
    public static final int JAIL_BUILD_PER_TICK = 220;
    /** Jail blocks cleared per tick. */
    public static final int JAIL_CLEAR_PER_TICK = 320;
}
