// Stand-in for the host (Minecraft), not its code: one store of registered values by id. There is one
// store per registry key, shared by the vanilla view (BuiltInRegistries, RegistryAccess) and Forge's view.
package net.minecraft.core;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Registry<T> implements HolderGetter<T> {
    private static final Map<ResourceKey<?>, Registry<?>> STORES = new LinkedHashMap<>();
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

    private Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /** The store of the registry {@code key}, made on first use. */
    @SuppressWarnings("unchecked")
    public static <T> Registry<T> standinOf(ResourceKey<? extends Registry<T>> key) {
        return (Registry<T>) STORES.computeIfAbsent(key, k -> new Registry<>(key));
    }

    /** Registers a vanilla entry as minecraft:{@code id}; returns the value (for the constants classes). */
    public static <T, V extends T> V standinRegister(ResourceKey<? extends Registry<T>> key, String id, V value) {
        return standinOf(key).standinRegister(new ResourceLocation("minecraft", id), value);
    }

    public <V extends T> V standinRegister(ResourceLocation id, V value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id + " in " + key);
        Holder.Reference<T> holder = new Holder.Reference<>(ResourceKey.m_135785_(key, id), value);
        byId.put(id, holder);
        byValue.put(value, holder);
        return value;
    }

    /** getKey: the id of a registered value, or null. */
    public ResourceLocation m_7981_(T value) {
        Holder.Reference<T> h = byValue.get(value);
        // Unknown values give null here; Minecraft's defaulted registries, such as blocks, give
        // their default id instead.
        return h == null ? null : h.standinKey().m_135782_();
    }

    @Override public T standinGet(ResourceLocation id) {
        Holder.Reference<T> h = byId.get(id);
        return h == null ? null : h.m_203334_();
    }

    /** The holder of a registered value, or null. */
    public Holder.Reference<T> standinHolder(T value) { return byValue.get(value); }

    /** getHolderOrThrow */
    public Holder.Reference<T> m_246971_(ResourceKey<T> entry) {
        Holder.Reference<T> h = byId.get(entry.m_135782_());
        if (h == null) throw new IllegalStateException("Missing key in " + key + ": " + entry);
        return h;
    }

    /** asLookup */
    public HolderGetter<T> m_255303_() { return this; }

    public Set<ResourceLocation> standinIds() { return Collections.unmodifiableSet(byId.keySet()); }

    @Override public String toString() { return "Registry[" + key.m_135782_() + "]"; }
}
