package net.fendaza.addon;

public final class EstheticianTuning {
    private EstheticianTuning() {}

    /**
     * Mastery level needed to use the ability; the transformation needs a higher one.
     */
    public static final int MIN_LEVEL = 10;
    public static final int TRANSFORM_MIN_LEVEL = 30;


    // ---- summoning a cookie ----

    /** Aura cost of summoning a cookie. */
    public static final float SUMMON_COST = 150f;
    /**
     * 40 ticks, two seconds.
     */
    public static final int SUMMON_COOLDOWN_TICKS = 8 * 5;

    /** How far away you can be when you press it. */
    public static final double COOKIE_MAX_DISTANCE = 48.0;

    /** How close you have to be to GO to one. */
    public static final double SERVICE_MAX_DISTANCE = 8.0;

    /**
     * Far enough that the cookie lands beside the player rather than inside them.
     */
    public static final double SUMMON_DISTANCE = 1.8;

    // ---- the two treatments ----

    public static final float SERVICE_COST = 100f;

    /**
     * Both treatments run ten seconds at 20 ticks per second.
     */
    public static final int SPA_TICKS = 10 * 20;
    public static final int PIANO_TICKS = 10 * 20;

    /** How long the buff lasts after the treatment ends. */
    public static final int BUFF_TICKS = 30 * 60 * 20;

    /**
     * Base plus a slice per mastery level.
     */
    public static final float SPA_BASE = 0.10f;
    /**
     * At level 100 the spa gives 0.10 + 100 × 0.001 = 0.20.
     */
    public static final float SPA_PER_LEVEL = 0.001f;

    public static final float PIANO_BASE = 0.25f;
    /**
     * At level 100 the piano gives 0.25 + 0.1 = 0.35.
     */
    public static final float PIANO_PER_LEVEL = 0.001f;

    /** How far behind the player the cookie sits. */
    public static final double SPA_BEHIND = 0.62;

    /** How far beside the player the cookie sits. */
    public static final double PIANO_BESIDE = 0.78;

    /** Forward offset of the piano position. */
    public static final double PIANO_ALONG = 0.30;

    /**
     * Vertical offsets used to lower the player model when seated or kneeling.
     */
    public static final float SIT_DROP = 0.58f;
    public static final float SIT_HEIGHT = 1.25f;
    public static final float LIE_SIZE = 0.60f;
    public static final float KNEEL_DROP = 0.55f;

    // ---- the transformation ----

    public static final int TRANSFORM_TICKS = 10 * 60 * 20;
    /**
     * 2400 ticks, two minutes; the transformation itself lasts 12000 ticks.
     */
    public static final int TRANSFORM_COOLDOWN_TICKS = 2 * 60 * 20;

    public static final float TRANSFORM_COST = 250f;

    public static final float TRANSFORM_DAMAGE_MULT = 1.5f;
    /**
     * Used as the divisor in the hurt handler, so damage taken is two thirds.
     */
    public static final float TRANSFORM_DURABILITY_MULT = 1.5f;
    public static final float TRANSFORM_SPEED_BONUS = 0.20f;
    public static final float TRANSFORM_AURA_MULT = 1.2f;

    /** Scales the player's size and eye height while transformed. */
    public static final float TRANSFORM_HEIGHT_MULT = 1.3f;
}
