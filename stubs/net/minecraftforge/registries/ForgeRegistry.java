// Stand-in for the host (Forge), not its code: Forge's view on one vanilla registry store.
package net.minecraftforge.registries;

import java.util.Set;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final ResourceKey<Registry<V>> key;

    ForgeRegistry(ResourceKey<Registry<V>> key) {
        this.key = key;
    }

    private Registry<V> store() { return Registry.standinOf(key); }

    @Override public ResourceKey<Registry<V>> getRegistryKey() { return key; }

    @Override public ResourceLocation getKey(V value) { return store().m_7981_(value); }

    /**
     * In Forge an unknown id gives a defaulted registry's default, air for blocks and items,
     * rather than null.
     */
    @Override public V getValue(ResourceLocation id) { return store().standinGet(id); }

    @Override public boolean containsKey(ResourceLocation id) { return store().standinIds().contains(id); }

    @Override public Set<ResourceLocation> getKeys() { return store().standinIds(); }
}
