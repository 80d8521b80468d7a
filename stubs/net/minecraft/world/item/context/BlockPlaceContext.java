// Stand-in for the host (Minecraft), not its code: a use of a held item that places a block: where it goes
// (the clicked space if it can be replaced, else the one against the clicked face).
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;

public class BlockPlaceContext extends UseOnContext {
    private final BlockPos pos;

    public BlockPlaceContext(UseOnContext use) {
        super(use.standinPlayer(), use.standinHand(), use.standinHit());
        BlockPos clicked = use.standinClickedPos();
        this.pos = replaceable(use.standinLevel().m_8055_(clicked)) ? clicked : clicked.m_121945_(use.standinHit().m_82434_());
    }

    private static boolean replaceable(BlockState state) {
        // Only air and liquids are replaceable here, unlike Minecraft's wider rule.
        return state.m_60795_() || state.m_60734_() instanceof LiquidBlock;
    }

    /** Where the block goes. */
    public BlockPos standinPlacePos() { return pos; }

    /** canPlace: the place is free and inside the build height. */
    public boolean standinCanPlace() {
        return replaceable(standinLevel().m_8055_(pos)) && !standinLevel().standinOutside(pos);
    }
}
