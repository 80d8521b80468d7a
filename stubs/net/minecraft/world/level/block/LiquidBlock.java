// Stand-in for the host (Minecraft), not its code: a still fluid block (water): no collision, no flow.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class LiquidBlock extends Block {
    public LiquidBlock(BlockBehaviour.Properties properties) { super(properties.standinNoCollision()); }
}
