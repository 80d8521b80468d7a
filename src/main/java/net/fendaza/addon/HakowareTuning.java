package net.fendaza.addon;

/**
 * Every Hakoware number, in one place: lending, repayment, interest (A.P.R.) and
 * the conversion to I.R.S.
 */
public final class HakowareTuning {
    private HakowareTuning() {}

    // ---- Gate & toggle ---------------------------------------------------------

    public static final int MIN_LEVEL = 10;
    // Aura spent to activate the pact.
    public static final float ACTIVATE_COST = 150f;
    /**
     * Ticks between two toggles of the pact; at 20 ticks a second this is one second.
     */
    public static final int TOGGLE_COOLDOWN_TICKS = 20;
    /**
     * Upper bound on how many contracts one player can hold at once.
     */
    public static final int MAX_CONTRACTS = 3;

    // ---- Lending (the "debt" people carry) -------------------------------------

    /** How much debt one unit of damage creates. */
    public static final float LEND_PER_DAMAGE = 14f;
    /** Every blow creates at least this much debt. */
    public static final float MIN_LEND_PER_BLOW = 10f;

    // ---- Repayment -------------------------------------------------------------

    /** Repaid per unit of damage on each hit landed. */
    public static final float REPAY_PER_DAMAGE = 110f;
    /**
     * The repayment floor, so even a weak hit repays 70.
     */
    public static final float MIN_REPAY_PER_BLOW = 70f;

    // ---- Interest (APR) ---------------------------------------------------------

    /** 10%. */
    public static final float INTEREST_RATE = 0.10f;
    /** Interest compounds on the debt when true, simple interest when false. */
    public static final boolean COMPOUND = true;
    /** 200 ticks, 10 seconds. */
    public static final int INTEREST_TICKS = 200;
    /** How far an interest tick reaches. */
    public static final double INTEREST_RANGE = 32.0;

    // ---- Speech -----------------------------------------------------------------

    /** Spoken when an interest tick lands, in chat and as a floating bubble. */
    public static final String SPEECH = "It's time, adding interest";
    /**
     * When false the speech shows only as the floating bubble.
     */
    public static final boolean SPEECH_IN_CHAT = true;
    /**
     * Bubble lifetime in ticks, 50 ticks being two and a half seconds.
     */
    public static final int SPEECH_BUBBLE_TICKS = 50;

    // ---- Popping ----------------------------------------------------------------

    /** A.P.R. height range. */
    public static final float APR_MIN_HEIGHT = 0.5f;
    /**
     * With APR_MIN_HEIGHT this bounds A.P.R.'s height between 0.5 and 5.4.
     */
    public static final float APR_MAX_HEIGHT = 5.4f;
    /**
     * Used to size a pop when no other measure applies: 100 per point of health.
     */
    public static final float FALLBACK_POP_PER_HEALTH = 100f;
    /** I.R.S. length, in game days. */
    public static final int IRS_DAYS = 30;
    /**
     * One game day in ticks, so I.R.S. lasts 30 × 24000 = 720000 ticks.
     */
    public static final long TICKS_PER_DAY = 24000L;
    /**
     * I.R.S. has a fixed height instead of the A.P.R. range.
     */
    public static final float IRS_HEIGHT = 0.6f;
}
