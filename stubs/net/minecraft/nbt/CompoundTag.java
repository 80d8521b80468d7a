// Stand-in for the host (Minecraft), not its code: an NBT map of named values. Getters give 0 / "" / empty
// when the key is missing or holds another type, as the host does.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class CompoundTag implements Tag {
    /**
     * Keeps insertion order; Minecraft's compound is backed by a HashMap, so its key order does
     * not follow insertion.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public CompoundTag() {}

    @Override public byte standinType() { return 10; }

    private Number num(String key) {
        return tags.get(key) instanceof NumericTag n ? n.standinValue() : 0;
    }

    private CompoundTag putNum(String key, int type, Number value) {
        tags.put(key, NumericTag.standinOf((byte) type, value));
        return this;
    }

    /** put */
    public Tag m_128365_(String key, Tag value) {
        // This stub throws NullPointerException; Minecraft throws IllegalArgumentException with
        // this message.
        if (value == null) throw new NullPointerException("Invalid null NBT value with key " + key);
        return tags.put(key, value);
    }

    /** putInt */
    public void m_128405_(String key, int v) { putNum(key, 3, v); }

    /** putLong */
    public void m_128356_(String key, long v) { putNum(key, 4, v); }

    /** putFloat */
    public void m_128350_(String key, float v) { putNum(key, 5, v); }

    /** putDouble */
    public void m_128347_(String key, double v) { putNum(key, 6, v); }

    /** putBoolean */
    public void m_128379_(String key, boolean v) { putNum(key, 1, (byte) (v ? 1 : 0)); }

    /** putString */
    public void m_128359_(String key, String v) { tags.put(key, StringTag.m_129297_(v)); }

    /** putIntArray */
    public void m_128385_(String key, int[] v) { tags.put(key, new IntArrayTag(v)); }

    /** putLongArray */
    public void m_128388_(String key, long[] v) { tags.put(key, new LongArrayTag(v)); }

    /** putUUID: stored as four ints, most significant first */
    public void m_128362_(String key, UUID id) {
        long hi = id.getMostSignificantBits(), lo = id.getLeastSignificantBits();
        tags.put(key, new IntArrayTag(new int[] {(int) (hi >> 32), (int) hi, (int) (lo >> 32), (int) lo}));
    }

    /** hasUUID */
    public boolean m_128403_(String key) {
        return tags.get(key) instanceof IntArrayTag a && a.standinValue().length == 4;
    }

    /** getUUID (throws when the key holds no UUID, as the host does) */
    public UUID m_128342_(String key) {
        if (!m_128403_(key)) throw new IllegalArgumentException("Expected UUID-Array to be of length 4 for key " + key);
        int[] a = ((IntArrayTag) tags.get(key)).standinValue();
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }

    /** getInt */
    public int m_128451_(String key) { return num(key).intValue(); }

    /** getLong */
    public long m_128454_(String key) { return num(key).longValue(); }

    /** getFloat */
    public float m_128457_(String key) { return num(key).floatValue(); }

    /** getDouble */
    public double m_128459_(String key) { return num(key).doubleValue(); }

    /** getBoolean */
    public boolean m_128471_(String key) { return num(key).byteValue() != 0; }

    /** getString */
    public String m_128461_(String key) {
        return tags.get(key) instanceof StringTag s ? s.standinValue() : "";
    }

    /** getIntArray */
    public int[] m_128465_(String key) {
        return tags.get(key) instanceof IntArrayTag a ? a.standinValue() : new int[0];
    }

    /** getLongArray */
    public long[] m_128467_(String key) {
        return tags.get(key) instanceof LongArrayTag a ? a.standinValue() : new long[0];
    }

    /** getCompound: a new empty compound (not stored) when missing */
    public CompoundTag m_128469_(String key) {
        return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    /** getList: the list under the key if its elements have the type (or it is empty), else a new empty list */
    public ListTag m_128437_(String key, int type) {
        if (tags.get(key) instanceof ListTag l && (l.isEmpty() || l.standinElementType() == type)) return l;
        return new ListTag();
    }

    /** contains */
    public boolean m_128441_(String key) { return tags.containsKey(key); }

    /** contains with a type; 99 means any number */
    public boolean m_128425_(String key, int type) {
        Tag t = tags.get(key);
        if (t == null) return false;
        return t.standinType() == type || type == 99 && t instanceof NumericTag;
    }

    /** remove */
    public void m_128473_(String key) { tags.remove(key); }

    @Override public CompoundTag m_6426_() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((k, v) -> copy.tags.put(k, v.m_6426_()));
        return copy;
    }

    @Override public boolean equals(Object o) { return o instanceof CompoundTag c && c.tags.equals(tags); }

    @Override public int hashCode() { return tags.hashCode(); }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder("{");
        tags.forEach((k, v) -> sb.append(sb.length() > 1 ? "," : "").append(k).append(':').append(v));
        return sb.append('}').toString();
    }
}
