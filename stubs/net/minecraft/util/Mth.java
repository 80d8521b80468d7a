// Stand-in for the host (Minecraft), not its code: the math helpers the mod calls.
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    /** sin */
    public static float m_14031_(float a) { return (float) Math.sin(a); }

    /** cos */
    public static float m_14089_(float a) { return (float) Math.cos(a); }

    /** sqrt */
    public static float m_14116_(float v) { return (float) Math.sqrt(v); }

    /** floor */
    public static int m_14107_(double v) { return (int) Math.floor(v); }

    /** atan2(y, x) */
    public static double m_14136_(double y, double x) { return Math.atan2(y, x); }

    /** clamp (int) */
    public static int m_14045_(int v, int min, int max) { return Math.min(Math.max(v, min), max); }

    /** clamp (float) */
    public static float m_14036_(float v, float min, float max) { return v < min ? min : Math.min(v, max); }

    /** clamp (double) */
    public static double m_14008_(double v, double min, double max) { return v < min ? min : Math.min(v, max); }

    /** lerp (float): start + t * (end - start) */
    public static float m_14179_(float t, float start, float end) { return start + t * (end - start); }

    /** lerp (double) */
    public static double m_14139_(double t, double start, double end) { return start + t * (end - start); }

    /** wrapDegrees: into [-180, 180) */
    public static float m_14177_(float deg) {
        float w = deg % 360.0F;
        if (w >= 180.0F) w -= 360.0F;
        if (w < -180.0F) w += 360.0F;
        return w;
    }

    /** rotLerp: from start toward end by t along the shorter way round */
    public static float m_14189_(float t, float start, float end) { return start + t * m_14177_(end - start); }

    /** length(x, y, z) */
    public static double m_184648_(double x, double y, double z) { return Math.sqrt(x * x + y * y + z * z); }

    /** hsvToRgb: hue, saturation, value in 0..1 to 0xRRGGBB */
    public static int m_14169_(float h, float s, float v) {
        int sector = (int) (h * 6.0F) % 6;
        float f = h * 6.0F - (float) Math.floor(h * 6.0F);
        float p = v * (1 - s), q = v * (1 - f * s), t = v * (1 - (1 - f) * s);
        float r, g, b;
        switch (sector) {
            case 0 -> { r = v; g = t; b = p; }
            case 1 -> { r = q; g = v; b = p; }
            case 2 -> { r = p; g = v; b = t; }
            case 3 -> { r = p; g = q; b = v; }
            case 4 -> { r = t; g = p; b = v; }
            // A hue of -1/6 or less lands here, while the game throws instead.
            default -> { r = v; g = p; b = q; }
        }
        return clamp255(r) << 16 | clamp255(g) << 8 | clamp255(b);
    }

    private static int clamp255(float c) { return m_14045_((int) (c * 255.0F), 0, 255); }
}
