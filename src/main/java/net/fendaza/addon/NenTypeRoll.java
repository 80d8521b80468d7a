package net.fendaza.addon;

import net.minecraft.server.level.ServerPlayer;

/**
 * Rolls an awakener's Nen type (1 to 6) from fixed percentages. With the
 * equal-chance gamerule on, every type is equally likely.
 */
public final class NenTypeRoll {
    private NenTypeRoll() {}

    /** Percent weight per type (index 0 unused). */
    private static final double[] PERCENT = new double[7];
    static {
        PERCENT[1] = 27.0;
        PERCENT[3] = 24.0;
        PERCENT[2] = 19.0;
        PERCENT[5] = 15.0;
        PERCENT[4] = 15.0;
        // Type 6 gets 0.033 against about 100 for the rest, roughly one roll in three thousand.
        PERCENT[6] = 0.033;
    }

    /** Roll a type for {@code sp}, honouring the equal-chance gamerule. */
    public static int roll(ServerPlayer sp) {
        boolean equal = sp.m_20194_() != null
                && sp.m_20194_().m_129900_().m_46207_(NenGameRules.EQUAL_TYPE_CHANCE);
        double[] w = new double[7];
        double total = 0.0;
        for (int t = 1; t <= 6; t++) {
            w[t] = equal ? 1.0 : PERCENT[t];
            total += w[t];
        }
        // Uses the player's own random source, unlike colour and talent rolls which use a new
        // Random.
        double r = sp.m_217043_().m_188500_() * total;
        for (int t = 1; t <= 6; t++) {
            r -= w[t];
            if (r < 0) return t;
        }
        // Reached only if rounding leaves r at or above zero after every weight.
        return 1; // defensive fallback
    }
}
