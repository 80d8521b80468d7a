// Stand-in for the host (Minecraft), not its code: a reference to a registered value.
package net.minecraft.core;

import java.util.function.Supplier;
import net.minecraft.resources.ResourceKey;

public interface Holder<T> extends Supplier<T> {
    /** value */
    T m_203334_();

    default T get() { return m_203334_(); }

    /** The registry key of the value, or null for a direct holder. */
    ResourceKey<T> standinKey();

    /** A holder of a registered value, made by its registry. */
    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;

        Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        @Override public T m_203334_() { return value; }

        @Override public ResourceKey<T> standinKey() { return key; }

        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
