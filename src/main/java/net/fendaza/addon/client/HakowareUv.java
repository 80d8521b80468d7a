/*
 * Holds pixel offsets into two model textures, one set of parts prefixed APR and one prefixed IRS,
 * with each part's U and V declared together as a pair on one line; the class has only constants
 * and cannot be instantiated.
 */
package net.fendaza.addon.client;

/** Texture offsets (U, V) of the Hakoware model parts. */
public final class HakowareUv {
    private HakowareUv() {}

    /**
     * APR parts sit in three rows, V 0, 34 and 57, with U rising left to right inside each row, so
     * moving one offset must keep it clear of the next part's region in the same row.
     */
    public static final int APR_HEAD_U = 0,        APR_HEAD_V = 0;
    public static final int APR_EAR_U = 80,        APR_EAR_V = 0;
    public static final int APR_ANTENNA_U = 108,   APR_ANTENNA_V = 0;
    public static final int APR_BODY_U = 0,        APR_BODY_V = 34;
    public static final int APR_SCARF_U = 56,      APR_SCARF_V = 34;
    public static final int APR_KNOT_U = 0,        APR_KNOT_V = 57;
    public static final int APR_TAIL_U = 12,       APR_TAIL_V = 57;
    public static final int APR_FEATHER_U = 20,    APR_FEATHER_V = 57;
    public static final int APR_SLEEVE_U = 40,     APR_SLEEVE_V = 57;
    public static final int APR_FOREARM_U = 60,    APR_FOREARM_V = 57;
    public static final int APR_HAND_U = 76,       APR_HAND_V = 57;
    public static final int APR_FOOT_U = 92,       APR_FOOT_V = 57;

    /**
     * IRS parts follow the same row layout at V 0, 28 and 51.
     */
    public static final int IRS_HEAD_U = 0,        IRS_HEAD_V = 0;
    public static final int IRS_EAR_U = 68,        IRS_EAR_V = 0;
    /**
     * The ear tip shares the ear's U of 68 and starts 7 pixels lower, at V 7, so both regions
     * stack in one column.
     */
    public static final int IRS_EAR_TIP_U = 68,    IRS_EAR_TIP_V = 7;
    public static final int IRS_BODY_U = 0,        IRS_BODY_V = 28;
    public static final int IRS_ARM_U = 46,        IRS_ARM_V = 28;
    public static final int IRS_PAW_U = 66,        IRS_PAW_V = 28;
    public static final int IRS_THIGH_U = 92,      IRS_THIGH_V = 28;
    public static final int IRS_FOOT_U = 0,        IRS_FOOT_V = 51;
    public static final int IRS_FEATHER_U = 24,    IRS_FEATHER_V = 51;
    public static final int IRS_WHISKER_U = 48,    IRS_WHISKER_V = 51;
    public static final int IRS_HAIR_U = 66,       IRS_HAIR_V = 51;
    public static final int IRS_TAIL_U = 74,       IRS_TAIL_V = 51;
    public static final int IRS_HEART_A_U = 90,    IRS_HEART_A_V = 51;
    public static final int IRS_HEART_B_U = 108,   IRS_HEART_B_V = 51;
}
