// Stand-in for the host (Minecraft), not its code: an NBT int array (also how a UUID is stored).
package net.minecraft.nbt;

import java.util.Arrays;

public final class IntArrayTag implements Tag {
    private final int[] value;

    public IntArrayTag(int[] value) { this.value = value; }

    public int[] standinValue() { return value; }

    @Override public byte standinType() { return 11; }

    @Override public IntArrayTag m_6426_() { return new IntArrayTag(value.clone()); }

    @Override public boolean equals(Object o) { return o instanceof IntArrayTag t && Arrays.equals(t.value, value); }

    @Override public int hashCode() { return Arrays.hashCode(value); }

    @Override public String toString() { return "[I;" + Arrays.toString(value).replaceAll("[\\[\\] ]", "") + "]"; }
}
