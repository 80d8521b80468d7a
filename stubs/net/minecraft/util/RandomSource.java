// Stand-in for the host (Minecraft), not its code: a source of random numbers (java.util.Random underneath).
package net.minecraft.util;

import java.util.Random;

public class RandomSource {
    private final Random random;

    private RandomSource(Random random) {
        this.random = random;
    }

    /** create */
    public static RandomSource m_216327_() { return new RandomSource(new Random()); }

    /** nextInt(bound) */
    public int m_188503_(int bound) { return random.nextInt(bound); }

    /** nextFloat */
    public float m_188501_() { return random.nextFloat(); }

    /** nextDouble */
    public double m_188500_() { return random.nextDouble(); }

    /** nextBoolean */
    public boolean m_188499_() { return random.nextBoolean(); }

    /** nextGaussian */
    public double m_188583_() { return random.nextGaussian(); }
}
