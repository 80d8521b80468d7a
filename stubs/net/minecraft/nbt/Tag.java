// Stand-in for the host (Minecraft), not its code: an NBT value, with its type id and binary form.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    byte standinType();

    /** copy */
    Tag m_6426_();

    void standinWrite(DataOutput out) throws IOException;

    /** Reads one value of the type {@code type}, as written by standinWrite. */
    static Tag standinRead(byte type, DataInput in) throws IOException {
        switch (type) {
            case 1: return NumericTag.standinOf(type, in.readByte());
            case 2: return NumericTag.standinOf(type, in.readShort());
            case 3: return NumericTag.standinOf(type, in.readInt());
            case 4: return NumericTag.standinOf(type, in.readLong());
            case 5: return NumericTag.standinOf(type, in.readFloat());
            case 6: return NumericTag.standinOf(type, in.readDouble());
            case 8: return StringTag.m_129297_(in.readUTF());
            case 9: return ListTag.standinRead(in);
            case 10: return CompoundTag.standinRead(in);
            case 11: {
                int[] a = new int[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                return new IntArrayTag(a);
            }
            case 12: {
                long[] a = new long[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readLong();
                return new LongArrayTag(a);
            }
            default: throw new IOException("Unknown NBT type " + type);
        }
    }
}
