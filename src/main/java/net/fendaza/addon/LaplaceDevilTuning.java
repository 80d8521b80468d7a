package net.fendaza.addon;

/**
 * Tuning values for Laplace's Devil and its double.
 */
public final class LaplaceDevilTuning {

    private LaplaceDevilTuning() {}

    /** Chance a user has the trick at all. */
    public static final double SPECIALIST_CHANCE = 0.25;

    /** Minimum level needed before the trick can be used. */
    public static final int MIN_LEVEL = 10;

    /** Aura cost to activate, and upkeep per second while active. */
    public static final float ACTIVATE_COST = 200f;
    /**
     * With ACTIVATE_COST 200 and upkeep 4, a full minute of use costs 200 + 60 * 4 = 440 aura.
     */
    public static final float UPKEEP_PER_SECOND = 4f;

    /** Cooldown in ticks. */
    public static final int COOLDOWN_TICKS = 600;

    public static final double RADIUS = 36.0;

    public static final double DEVIL_HEIGHT = 41.0;

    public static final boolean AFFECT_ALLIES = false;

    public static final boolean DOUBLE_DRAWS_HOSTILES = true;
    public static final double DOUBLE_DRAW_RANGE = 16.0;

    /** How far the double wanders from its anchor. */
    public static final double DOUBLE_WANDER = 6.0;

    /** Ticks without a target before the double leaves Ren. */
    public static final int REN_LINGER_TICKS = 100;

    /** The double's melee: damage, reach, knockback and ticks between swings. */
    public static final float ATTACK_DAMAGE = 5.0f;
    public static final float ATTACK_RANGE = 1.5f;
    public static final double ATTACK_KNOCKBACK = 0.5;
    public static final int ATTACK_GAP_TICKS = 10;

    public static final double DOUBLE_CHASE_SPEED = 1.5;

    public static final boolean ENDS_WHEN_DOUBLE_DIES = false;

    public static final boolean AFFECTED_CANNOT_HIT_USER = true;

}
