// Stand-in for the host (Minecraft), not its code: the built-in registries the mod reads (the shared stores).
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;

public final class BuiltInRegistries {
    /** BLOCK */
    public static final Registry<Block> f_256975_ = Registry.standinOf(ForgeRegistries.Keys.BLOCKS);
    /** ENTITY_TYPE */
    public static final Registry<EntityType<?>> f_256780_ = Registry.standinOf(ForgeRegistries.Keys.ENTITY_TYPES);

    private BuiltInRegistries() {}
}
