// Stand-in for the host (Minecraft), not its code: access to the registries (the shared stores).
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public class RegistryAccess {
    public static final RegistryAccess STANDIN = new RegistryAccess();

    /** registryOrThrow */
    @SuppressWarnings("unchecked")
    public <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) {
        // Unknown keys get a new empty store here; Minecraft throws.
        return Registry.standinOf((ResourceKey<Registry<E>>) key);
    }
}
