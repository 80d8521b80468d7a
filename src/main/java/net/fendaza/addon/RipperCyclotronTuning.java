package net.fendaza.addon;

/**
 * Tuning values for Ripper Cyclotron.
 */
public final class RipperCyclotronTuning {
    /** Hatsu level that unlocks the ability. */
    public static final int MIN_LEVEL = 5;
    /** Minecraft ticks for one full rotation. */
    public static final int ROTATION_TICKS = 10;
    /** Damage multiplier added per completed rotation on release. */
    public static final double DAMAGE_PER_ROTATION = 0.05;
    /** Whether per-rotation multiplier steps compound; false means linear adds. */
    public static final boolean COMPOUND = false;
    /** Spin direction of the aura. */
    public static final boolean CLOCKWISE = true;
    /** Aura diameter (world units) at zero rotations and at the maximum. The
     * released impact snapshots the size at the instant of release. */
    public static final double AURA_MIN_DIAMETER = 0.5;
    public static final double AURA_MAX_DIAMETER = 3.0;
    /** Rotations of hold until the aura hits its maximum. */
    public static final double ROTATIONS_TO_MAX_SIZE = 8.0;
    /** Energy charged ONLY if the punch happens. Insufficient energy at release
     * = release does nothing; insufficient energy up front = can't start. */
    public static final float COST = 250f;
    /**
     * 60 ticks is three seconds at 20 ticks per second, counted from release.
     */
    public static final int COOLDOWN_TICKS = 60;

    private RipperCyclotronTuning() {
    }
}
