package net.fendaza.addon;

import java.util.Random;

public final class NenRarity {

    private NenRarity() {}

    public static final int WHITE = 8;

    /**
     * Twenty weights, one per colour id 1 to 20, indexed by id minus one; they sum to 100.
     */
    private static final double[] COLOUR_PERCENT = {
        19.0, 8.5, 6.6, 6.0, 15.2, 4.7, 11.4, 28.4,
         0.2, 4.0,  2.6, 3.5,  3.0, 2.0,  1.6, 1.2, 0.9, 0.5, 0.35, 0.25,
    };

    /**
     * Roll a permanent aura colour. When {@code rareOnly} is true, every
     * colour except white gets the same weight and white gets zero.
     *
     * @return a colour id from 1 to 20; 8 is white
     */
    public static int rollColour(Random rnd, boolean rareOnly) {
        double[] w = new double[COLOUR_PERCENT.length];
        double total = 0.0;
        for (int i = 0; i < w.length; i++) {
            // In rare mode white is weighted zero and every other colour one, so each of the 19
            // comes up with chance 1/19.
            w[i] = rareOnly ? (i + 1 == WHITE ? 0.0 : 1.0) : COLOUR_PERCENT[i];
            total += w[i];
        }
        double r = rnd.nextDouble() * total;
        for (int i = 0; i < w.length; i++) {
            // Zero weights are skipped so white can never be returned in rare mode.
            if (w[i] <= 0) continue;
            r -= w[i];
            if (r < 0) return i + 1;
        }
        // Fallback in case floating-point rounding leaves r non-negative
        return rareOnly ? 9 : WHITE;
    }
}
