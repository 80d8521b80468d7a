/*
 * Fixed pixel coordinates that place each armor part's texture region on one shared 128-pixel
 * atlas. There is no behavior here: code drawing the armor reads these U,V pairs, so moving a
 * region in the image means changing its pair to match.
 */
package net.fendaza.addon.client;

/**
 * Texture offsets (U, V) of each armor part on the armor's shared atlas.
 */
public final class PainArmorAtlas {
    /**
     * Atlas side length in pixels.
     */
    public static final int SIZE = 128;

    /**
     * Each _U/_V pair locates one part's region. The regions fall on rows at V 0, 19, 32 and 41.
     */
    public static final int HOOD_U = 30, HOOD_V = 0;
    public static final int PEAK1_U = 44, PEAK1_V = 19;
    public static final int PEAK2_U = 54, PEAK2_V = 32;
    public static final int PEAK3_U = 0, PEAK3_V = 41;
    public static final int TORSO_U = 0, TORSO_V = 0;
    public static final int BELT_U = 0, BELT_V = 32;
    public static final int WHEEL_U = 10, WHEEL_V = 41;
    public static final int BAR_U = 26, BAR_V = 41;
    public static final int PUFF_U = 76, PUFF_V = 19;
    public static final int SLEEVE_U = 0, SLEEVE_V = 19;
    public static final int BAND_U = 100, BAND_V = 32;
    public static final int BUCKLE_U = 20, BUCKLE_V = 41;
    public static final int MITT_U = 20, MITT_V = 19;
    public static final int BOOT_U = 34, BOOT_V = 32;
    public static final int EMBLEM_U = 76, EMBLEM_V = 32;
    public static final int SWATCH_U = 92, SWATCH_V = 32;
    public static final int SKIRTFRONT_U = 66, SKIRTFRONT_V = 0;
    public static final int SKIRTBACK_U = 88, SKIRTBACK_V = 0;
    public static final int SKIRTSIDE_U = 110, SKIRTSIDE_V = 0;

    private PainArmorAtlas() {}
}
