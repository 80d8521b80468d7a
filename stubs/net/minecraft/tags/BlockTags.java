// Stand-in for the host (Minecraft), not its code: the vanilla block tags the mod reads, with their members.
package net.minecraft.tags;

import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;

public final class BlockTags {
    /** LEAVES */
    public static final TagKey<Block> f_13035_ = TagKey.standinCreate(ForgeRegistries.Keys.BLOCKS, "leaves",
            "oak_leaves", "spruce_leaves", "birch_leaves", "jungle_leaves", "acacia_leaves", "dark_oak_leaves",
            "mangrove_leaves", "cherry_leaves", "azalea_leaves", "flowering_azalea_leaves");
    /** FIRE */
    public static final TagKey<Block> f_13076_ = TagKey.standinCreate(ForgeRegistries.Keys.BLOCKS, "fire",
            "fire", "soul_fire");

    private BlockTags() {}
}
