package net.fendaza.addon;

/**
 * Ryu weight profiles: how aura is split between attack, defence and speed.
 */
public enum RyuMode {
    OFFENCE("Offence", 0.60f, 0.20f, 0.20f),
    DEFENCE("Defence", 0.20f, 0.60f, 0.20f),
    SPEED("Speed", 0.20f, 0.20f, 0.60f);

    public final String label;
    public final float attack;
    public final float defence;
    public final float speed;

    RyuMode(String label, float attack, float defence, float speed) {
        this.label = label;
        this.attack = attack;
        this.defence = defence;
        this.speed = speed;
    }

    /** The next mode in Offence -> Defence -> Speed -> (none) -> Offence order.
     * {@code null} means "no mode selected". */
    public static RyuMode after(RyuMode current) {
        if (current == null) {
            // null cycles back to the first mode.
            return values()[0];
        }
        int n = current.ordinal() + 1;
        // Past the last mode the cycle returns null, meaning "no mode", before it wraps.
        return n < values().length ? values()[n] : null;
    }

    /** Network/NBT encoding: -1 for "no mode selected". */
    public static int toId(RyuMode m) {
        // Ordinal encoding: reordering the constants changes the meaning of stored ids.
        return m == null ? -1 : m.ordinal();
    }

    // bounds-checked index, not values()[i]: an out-of-range id degrades to
    // "no mode" rather than throwing
    public static RyuMode fromId(int i) {
        RyuMode[] v = values();
        return i < 0 || i >= v.length ? null : v[i];
    }

    public String percentages() {
        return Math.round(attack * 100) + "% attack / " + Math.round(defence * 100)
                + "% defence / " + Math.round(speed * 100) + "% speed";
    }
}
