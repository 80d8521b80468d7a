package net.fendaza.addon;

/**
 * Tuning constants for the Crazy Slots ability.
 */
public final class CrazySlotsTuning {
    private CrazySlotsTuning() {}

    // ---- Entry ---------------------------------------------------------------

    /** Minimum nen level needed to use the ability. */
    public static final int MIN_LEVEL = 10;

    /** Aura to conjure the machine. */
    public static final float CLOWN_COST = 40f;
    /** Aura per roll. */
    public static final float ROLL_COST = 60f;

    /**
     * 20 ticks, 1 second.
     */
    public static final int TOGGLE_COOLDOWN_TICKS = 20;

    // ---- The machine ---------------------------------------------------------

    /** Height of the clown machine, in blocks. */
    public static final float CLOWN_HEIGHT = 1.3f;
    /**
     * 20 * 5 ticks is 5 seconds.
     */
    public static final int AFTER_USE_COOLDOWN_TICKS = 20 * 5;

    /** Total spin time. */
    public static final int ROLL_TICKS = 40;
    public static final int LAND_TICKS = 24;
    public static final boolean UNASSIGNED_SLOTS_ARE_DUDS = false;

    // ---- Scythe — waltz ------------------------------------------------------

    public static final int WALTZ_ENLARGE_TICKS = 30;
    public static final int WALTZ_SPIN_TICKS = 20;
    public static final int WALTZ_RADIUS = 15;
    public static final float WALTZ_DAMAGE = 400f;
    public static final float WALTZ_DAMAGE_PER_LEVEL = 4f;
    public static final boolean WALTZ_IGNORES_ARMOUR = true;
    /** The ring expands over this many ticks. */
    public static final int WALTZ_WAVE_TICKS = 24;
    /** Cap on blocks cut per tick. */
    public static final int WALTZ_BLOCKS_PER_TICK = 700;
    public static final boolean WALTZ_CUTS_BLOCK_ENTITIES = false;

    /**
     * 160 ticks, 8 seconds.
     */
    public static final int WALTZ_SLOW_FALL_TICKS = 160;
    public static final boolean WALTZ_CUTS_PROJECTILES = true;

    // ---- Staff — slam --------------------------------------------------------

    public static final int SLAM_WINDUP_TICKS = 10;
    public static final float SLAM_DAMAGE = 30f;
    public static final float SLAM_DAMAGE_PER_LEVEL = 0.5f;
    public static final double SLAM_FORWARD = 2.0;
    public static final double SLAM_RADIUS = 7.0;
    public static final double SLAM_KNOCKBACK = 1.6;
    /**
     * 30 ticks, 1.5 seconds.
     */
    public static final int SLAM_STUN_TICKS = 30;

    // ---- Carbine -------------------------------------------------------------

    public static final int CARBINE_MAGAZINE = 30;
    /**
     * One shot every 2 ticks empties 30 rounds in 60 ticks, or 3 seconds. A 6 round burst spans 12
     * ticks.
     */
    public static final int CARBINE_FIRE_INTERVAL_TICKS = 2;
    public static final int CARBINE_BURST = 6;
    public static final float CARBINE_DAMAGE = 7f;
    public static final float CARBINE_DAMAGE_PER_LEVEL = 0.1f;
    public static final double CARBINE_RANGE = 64.0;
    public static final double CARBINE_SPREAD = 0.012;
    public static final float CARBINE_SOUND_VOLUME = 0.12f;

    // ---- Chimera Ant tag -----------------------------------------------------

    public static final String CHIMERA_TAG = "chimera_ant";
    public static final String NEFERPITOU_TAG = "neferpitou";
    public static final double CHIMERA_BASE_HEALTH = 40.0;
    public static final float CHIMERA_ATTACK_MULT = 2f;
}
