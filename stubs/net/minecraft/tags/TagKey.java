// Stand-in for the host (Minecraft), not its code: a tag of one registry, holding the ids of its members.
package net.minecraft.tags;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class TagKey<T> {
    private final ResourceKey<? extends Registry<T>> registry;
    private final ResourceLocation location;
    private final Set<ResourceLocation> members;

    private TagKey(ResourceKey<? extends Registry<T>> registry, ResourceLocation location, Set<ResourceLocation> members) {
        this.registry = registry;
        this.location = location;
        this.members = members;
    }

    /** A tag {@code namespace:path} whose members are the given ids (without namespace: minecraft). */
    public static <T> TagKey<T> standinCreate(ResourceKey<? extends Registry<T>> registry, String id, String... members) {
        // Members are fixed here, while the game fills tags from data packs on reload.
        Set<ResourceLocation> set = new HashSet<>();
        for (String m : members) set.add(new ResourceLocation(m));
        return new TagKey<>(registry, new ResourceLocation(id), set);
    }

    public boolean standinContains(ResourceLocation id) { return members.contains(id); }

    /** True when the value is registered in the tag's registry under a member id. */
    public boolean standinContainsValue(T value) {
        ResourceLocation id = Registry.standinOf(registry).m_7981_(value);
        return id != null && members.contains(id);
    }

    @Override public String toString() { return "TagKey[" + registry.m_135782_() + " / " + location + "]"; }
}
