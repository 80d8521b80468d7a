// Stand-in for the host (Minecraft), not its code: a growable byte buffer, written then read in order
// (big-endian numbers, VarInts, length-prefixed UTF-8 strings).
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import net.minecraft.resources.ResourceLocation;

/**
 * This stub is backed by a plain byte array rather than the Netty buffer the host class extends,
 * so only the methods shown exist. A write that would pass the end grows the array to double its
 * size or to the needed size, whichever is larger (64 to 128 bytes).
 */
public class FriendlyByteBuf {
    private byte[] data = new byte[64];
    private int writerIndex;
    private int readerIndex;

    public FriendlyByteBuf() {}

    public int readableBytes() { return writerIndex - readerIndex; }

    private void put(long v, int bytes) {
        if (writerIndex + bytes > data.length) data = Arrays.copyOf(data, Math.max(data.length * 2, writerIndex + bytes));
        for (int i = bytes - 1; i >= 0; i--) data[writerIndex++] = (byte) (v >>> (i * 8));
    }

    private long take(int bytes) {
        if (readableBytes() < bytes)
            throw new IndexOutOfBoundsException("readerIndex(" + readerIndex + ") + length(" + bytes + ") exceeds writerIndex(" + writerIndex + ")");
        long v = 0;
        for (int i = 0; i < bytes; i++) v = v << 8 | data[readerIndex++] & 0xFF;
        return v;
    }

    public FriendlyByteBuf writeByte(int v) { put(v, 1); return this; }

    public byte readByte() { return (byte) take(1); }

    public FriendlyByteBuf writeBoolean(boolean v) { return writeByte(v ? 1 : 0); }

    public boolean readBoolean() { return readByte() != 0; }

    public FriendlyByteBuf writeShort(int v) { put(v, 2); return this; }

    public short readShort() { return (short) take(2); }

    public FriendlyByteBuf writeInt(int v) { put(v, 4); return this; }

    public int readInt() { return (int) take(4); }

    public FriendlyByteBuf writeLong(long v) { put(v, 8); return this; }

    public long readLong() { return take(8); }

    public FriendlyByteBuf writeFloat(float v) { return writeInt(Float.floatToIntBits(v)); }

    public float readFloat() { return Float.intBitsToFloat(readInt()); }

    public FriendlyByteBuf writeDouble(double v) { return writeLong(Double.doubleToLongBits(v)); }

    public double readDouble() { return Double.longBitsToDouble(readLong()); }

    private FriendlyByteBuf putBytes(byte[] bytes) {
        for (byte b : bytes) writeByte(b);
        return this;
    }

    private byte[] takeBytes(int n) {
        byte[] out = new byte[n];
        for (int i = 0; i < n; i++) out[i] = readByte();
        return out;
    }

    /** writeVarInt: 7 bits a byte, high bit set while more follow */
    public FriendlyByteBuf m_130130_(int v) {
        while ((v & ~0x7F) != 0) {
            writeByte(v & 0x7F | 0x80);
            v >>>= 7;
        }
        return writeByte(v);
    }

    /** readVarInt */
    public int m_130242_() {
        int v = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalStateException("VarInt too big");
            byte b = readByte();
            v |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return v;
        }
    }

    /** writeUtf (up to 32767 characters) */
    public FriendlyByteBuf m_130070_(String s) { return m_130072_(s, 32767); }

    /** writeUtf with a maximum length in characters */
    public FriendlyByteBuf m_130072_(String s, int maxLength) {
        // Both length checks throw IllegalArgumentException, where the host throws Netty's
        // EncoderException.
        if (s.length() > maxLength)
            throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3)
            throw new IllegalArgumentException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        m_130130_(bytes.length);
        return putBytes(bytes);
    }

    /** readUtf (up to 32767 characters) */
    public String m_130277_() { return m_130136_(32767); }

    /** readUtf with a maximum length in characters */
    public String m_130136_(int maxLength) {
        int n = m_130242_();
        // These checks throw IllegalStateException, where the host throws Netty's
        // DecoderException, so code that catches only that type will not catch them here.
        if (n > maxLength * 3) throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + n + " > " + maxLength * 3 + ")");
        if (n < 0) throw new IllegalStateException("The received encoded string buffer length is less than zero! Weird string!");
        String s = new String(takeBytes(n), StandardCharsets.UTF_8);
        if (s.length() > maxLength) throw new IllegalStateException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
        return s;
    }

    /** writeUUID */
    public FriendlyByteBuf m_130077_(UUID id) {
        writeLong(id.getMostSignificantBits());
        return writeLong(id.getLeastSignificantBits());
    }

    /** readUUID */
    public UUID m_130259_() { return new UUID(readLong(), readLong()); }

    /** writeResourceLocation */
    public FriendlyByteBuf m_130085_(ResourceLocation id) { return m_130070_(id.toString()); }

    /** readResourceLocation */
    public ResourceLocation m_130281_() { return new ResourceLocation(m_130136_(32767)); }

    /** writeEnum (its ordinal) */
    public FriendlyByteBuf m_130068_(Enum<?> e) { return m_130130_(e.ordinal()); }

    /** readEnum */
    public <T extends Enum<T>> T m_130066_(Class<T> type) { return type.getEnumConstants()[m_130242_()]; }
}
