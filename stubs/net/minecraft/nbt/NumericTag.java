// Stand-in for the host (Minecraft), not its code: an NBT number (byte, short, int, long, float or double).
package net.minecraft.nbt;

public final class NumericTag implements Tag {
    private final byte type;
    private final Number value;

    private NumericTag(byte type, Number value) {
        this.type = type;
        this.value = value;
    }

    static NumericTag standinOf(byte type, Number value) { return new NumericTag(type, value); }

    /**
     * Number.intValue truncates -1.5f to -1; the host's float and double tags floor it to -2.
     */
    public Number standinValue() { return value; }

    @Override public byte standinType() { return type; }

    @Override public NumericTag m_6426_() { return this; }

    @Override public boolean equals(Object o) {
        return o instanceof NumericTag n && n.type == type && n.value.equals(value);
    }

    @Override public int hashCode() { return value.hashCode(); }

    @Override public String toString() {
        return value + switch (type) { case 1 -> "b"; case 2 -> "s"; case 4 -> "L"; case 5 -> "f"; case 6 -> "d"; default -> ""; };
    }
}
