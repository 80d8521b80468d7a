package net.fendaza.addon;

/**
 * All the numbers for Paper Manipulation and Paper Serpent, in one place.
 */
public final class PaperTuning {

    // --- Serpent (summon) ---------------------------------------------------

    public static final int SERPENT_MIN_LEVEL = 10;
    /**
     * Per summoned cloud.
     */
    public static final float DROP_COST = 60f;
    public static final int DROP_COOLDOWN_TICKS = 15;
    /** How long a summoned cloud lives. */
    public static final int CLOUD_LIFETIME_TICKS = 20 * 60;

    // --- Serpent tooth waves ------------------------------------------------

    public static final int WAVES_PER_BATCH = 3;
    /**
     * Per wave; a full batch of WAVES_PER_BATCH costs 120.
     */
    public static final float WAVE_COST = 40f;
    public static final int WAVE_COOLDOWN_TICKS = 8;
    public static final double WAVE_RANGE = 30.0;
    public static final double WAVE_WIDTH = 1.1;
    /**
     * At 3.5 blocks per tick, a wave covers WAVE_RANGE of 30 in about 9 ticks.
     */
    public static final double WAVE_SPEED = 3.5; // blocks/tick
    public static final float WAVE_BASE_DAMAGE = 6f;
    public static final float WAVE_DAMAGE_PER_LEVEL = 0.12f;

    // --- Manipulation: prime + swarm ----------------------------------------

    /** How long a mark lasts. */
    public static final int MARK_TICKS = 20 * 30;
    public static final float PRIME_COST = 80f;
    public static final int PRIME_COOLDOWN_TICKS = 15;

    public static final float SWARM_COST = 250f;
    /**
     * 160 ticks, or eight seconds.
     */
    public static final int SWARM_COOLDOWN_TICKS = 20 * 8;
    /** Swarm duration. */
    public static final int SWARM_TICKS = 20 * 3;
    /** Ticks between swarm hits. */
    public static final int SWARM_HIT_EVERY_TICKS = 5;
    public static final float SWARM_HIT_DAMAGE = 12f;
    public static final float SWARM_DAMAGE_PER_LEVEL = 0.15f;
    /**
     * At 0.6 blocks per tick the wave reaches its 7-block radius in about 12 ticks.
     */
    public static final double SWARM_WAVE_SPEED = 0.6; // blocks/tick
    public static final double SWARM_WAVE_RADIUS = 7.0;
    public static final float SWARM_WAVE_BASE_DAMAGE = 30f;
    public static final float SWARM_WAVE_DAMAGE_PER_LEVEL = 0.45f;
    /** Confetti particles in the swarm wave. */
    public static final int SWARM_WAVE_CONFETTI = 260;
    /** Radius of the swarm's area damage. */
    public static final double SWARM_VORTEX_AOE = 6.0;
    /** Share of swarm damage dealt to the area. */
    public static final float SWARM_AOE_SHARE = 0.6f;

    private PaperTuning() {}
}
