// Stand-in for the host (Minecraft), not its code: an NBT long array.
package net.minecraft.nbt;

import java.util.Arrays;

public final class LongArrayTag implements Tag {
    private final long[] value;

    public LongArrayTag(long[] value) { this.value = value; }

    public long[] standinValue() { return value; }

    @Override public byte standinType() { return 12; }

    @Override public LongArrayTag m_6426_() { return new LongArrayTag(value.clone()); }

    @Override public boolean equals(Object o) { return o instanceof LongArrayTag t && Arrays.equals(t.value, value); }

    @Override public int hashCode() { return Arrays.hashCode(value); }

    /**
     * This prints [L;1,2] without the L the host puts after each element ([L;1L,2L]).
     */
    @Override public String toString() { return "[L;" + Arrays.toString(value).replaceAll("[\\[\\] ]", "") + "]"; }
}
