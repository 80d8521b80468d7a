// Stand-in for the host (Minecraft), not its code: an NBT list whose elements share one type.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte elementType;

    public ListTag() {}

    @Override public byte standinType() { return 9; }

    public byte standinElementType() { return elementType; }

    @Override public Tag get(int i) { return list.get(i); }

    @Override public int size() { return list.size(); }

    private void check(Tag t) {
        if (t == null) throw new NullPointerException();
        if (!list.isEmpty() && t.standinType() != elementType)
            throw new UnsupportedOperationException("Trying to add tag of type " + t.standinType() + " to list of " + elementType);
        elementType = t.standinType();
    }

    @Override public Tag set(int i, Tag t) {
        // With at most one element any type may replace it here; Minecraft keeps the list's type
        // and throws on a mismatch.
        if (list.size() > 1) check(t);
        else elementType = t.standinType();
        return list.set(i, t);
    }

    @Override public void add(int i, Tag t) {
        check(t);
        list.add(i, t);
    }

    @Override public Tag remove(int i) { return list.remove(i); }

    /** getCompound: the element at i, or a new empty compound when out of range or not a compound */
    public CompoundTag m_128728_(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof CompoundTag c ? c : new CompoundTag();
    }

    /** getString: the element at i as text, "" when out of range */
    public String m_128778_(int i) {
        if (i < 0 || i >= list.size()) return "";
        Tag t = list.get(i);
        return t instanceof StringTag s ? s.standinValue() : t.toString();
    }

    @Override public ListTag m_6426_() {
        ListTag copy = new ListTag();
        for (Tag t : list) copy.add(t.m_6426_());
        return copy;
    }

    @Override public String toString() { return list.toString().replace(" ", ""); }
}
