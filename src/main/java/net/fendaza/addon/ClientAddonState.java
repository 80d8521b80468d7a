/*
 * Static fields hold the client's copy of the addon state. Synced values are written into these
 * fields, and UI code reads them, including formLabel. reset() puts every field back to the same
 * default its initializer gives. Both per-skill arrays are sized by NenSkill.values().length and
 * indexed by ordinal.
 */
package net.fendaza.addon;

import java.util.Arrays;

/** Client-side mirror of the addon layer's synced state. */
public final class ClientAddonState {
    private ClientAddonState() {}

    public static boolean zetsu;
    public static boolean en;
    public static boolean emperor;

    public static int bookState;
    public static int bookmark        = -1;
    public static int activePage      = -1;
    public static int stolenMask;
    public static int stolenKit;
    public static boolean hostKit;
    public static boolean bookHeld;
    public static float lifespan      = Tuning.LIFESPAN_MAX;

    public static float enRadius;
    public static float enChosen      = -1f;
    public static float renSize       = 1f;
    public static boolean ken;
    public static boolean ko;
    public static boolean in;
    public static boolean gyo;
    public static boolean inVisible;

    /** Per-skill levels, indexed by NenSkill ordinal. */
    public static final int[] level     = new int[NenSkill.values().length];

    static {
        // Java fills a new int array with 0. This block raises every skill to the base level of 1,
        // the same value reset() restores.
        Arrays.fill(level, 1);
    }

    /**
     * Ko is checked before Ken, so if both flags are true the label is "Ko".
     */
    public static String formLabel() {
        if (ko) return "Ko";
        if (ken) return "Ken";
        return "None";
    }

    /** Back to defaults. */
    public static void reset() {
        zetsu = false; en = false; emperor = false;
        bookState = 0; bookmark = -1; activePage = -1;
        stolenMask = 0; stolenKit = 0; hostKit = false; bookHeld = false;
        lifespan = Tuning.LIFESPAN_MAX; enRadius = 0; enChosen = -1f; renSize = 1f;
        ken = false; ko = false; in = false; gyo = false; inVisible = false;
        Arrays.fill(level, 1);
        // progress is declared below this method, but static initializers finish at class load,
        // before any call, so the array is never null here.
        Arrays.fill(progress, 0f);
    }
    /** Per-skill progress, indexed by NenSkill ordinal. */
    public static final float[] progress = new float[NenSkill.values().length];
}
