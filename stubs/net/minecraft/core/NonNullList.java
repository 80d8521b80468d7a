// Stand-in for the host (Minecraft), not its code: a fixed-size list that refuses nulls, made with a default value.
package net.minecraft.core;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class NonNullList<E> extends AbstractList<E> {
    private final List<E> list;
    private final E defaultValue;

    private NonNullList(List<E> list, E defaultValue) {
        this.list = list;
        this.defaultValue = defaultValue;
    }

    /** A fixed-size list, every element {@code defaultValue}. */
    @SuppressWarnings("unchecked")
    public static <E> NonNullList<E> standinWithSize(int size, E defaultValue) {
        Objects.requireNonNull(defaultValue);
        Object[] a = new Object[size];
        Arrays.fill(a, defaultValue);
        return new NonNullList<>((List<E>) Arrays.asList(a), defaultValue);
    }

    @Override public E get(int i) { return list.get(i); }

    @Override public E set(int i, E e) { return list.set(i, Objects.requireNonNull(e)); }

    @Override public int size() { return list.size(); }

    /** clear: every element back to the default value */
    @Override public void clear() {
        for (int i = 0; i < size(); i++) list.set(i, defaultValue);
    }
}
