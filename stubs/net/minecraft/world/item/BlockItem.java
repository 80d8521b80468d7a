// Stand-in for the host (Minecraft), not its code: an item that places its block when used on a block
// (server side, with Forge's BlockEvent.EntityPlaceEvent).
package net.minecraft.world.item;

import java.util.IdentityHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;

public class BlockItem extends Item {
    private static final Map<Block, BlockItem> BY_BLOCK = new IdentityHashMap<>();

    private final Block block;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.put(block, this);
    }

    public Block standinBlock() { return block; }

    /** The item that places this block, or null. */
    public static BlockItem standinItemOf(Block block) { return BY_BLOCK.get(block); }

    /** Places the block; the client only answers success (the server's block reaches it through the mirror). */
    @Override
    public InteractionResult standinUseOn(UseOnContext use) {
        BlockPlaceContext ctx = new BlockPlaceContext(use);
        if (!ctx.standinCanPlace()) return InteractionResult.FAIL;
        BlockState state = block.m_5573_(ctx);
        if (state == null) return InteractionResult.FAIL;
        Level level = ctx.standinLevel();
        if (level.f_46443_) return InteractionResult.SUCCESS;
        BlockPos pos = ctx.standinPlacePos();
        Player player = ctx.standinPlayer();
        if (MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, pos, state, player))) return InteractionResult.FAIL;
        // Unlike Minecraft, no place sound, setPlacedBy call or block-entity data follows a
        // placement here.
        if (!level.m_7731_(pos, state, 11)) return InteractionResult.FAIL;
        if (!player.m_7500_()) ctx.standinStack().m_41774_(1);
        return InteractionResult.CONSUME;
    }

    /** Block items are named after their block: block.namespace.path. */
    @Override
    public String standinDescriptionId() {
        return block.m_7705_();
    }
}
