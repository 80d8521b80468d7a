// Stand-in for the host (Minecraft), not its code: looks up registered values by id.
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

public interface HolderGetter<T> {
    /** The value registered under {@code id}, or null. */
    T standinGet(ResourceLocation id);
}
