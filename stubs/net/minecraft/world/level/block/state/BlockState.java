// Stand-in for the host (Minecraft), not its code: a block with values for its properties.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Pairs a block with its property values and answers only from the block's properties, unlike
 * vanilla: collision is a full cube or nothing, so a campfire collides as a whole cube. No state
 * has a block entity, and every LiquidBlock gives one water fluid state with no level.
 */
public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public Map<Property<?>, Comparable<?>> standinValues() { return values; }

    /** getBlock */
    public Block m_60734_() { return block; }

    /** is(block) */
    public boolean m_60713_(Block b) { return block == b; }

    /** is(tag) */
    public boolean m_204336_(TagKey<Block> tag) { return block.standinIsIn(tag); }

    /** isAir */
    public boolean m_60795_() { return block.standinIsAir(); }

    /** getValue */
    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        Comparable<?> v = values.get(property);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        return (T) v;
    }

    /** setValue: the sibling state with this one value changed. */
    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        if (!property.standinValues().contains(value)) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + block);
        Map<Property<?>, Comparable<?>> changed = new HashMap<>(values);
        changed.put(property, value);
        return block.standinDefinition().standinLookup(changed);
    }

    /** getDestroySpeed: the hardness, -1 for unbreakable. */
    public float m_60800_(BlockGetter level, BlockPos pos) { return block.standinProperties().hardness; }

    /** isSolid: blocks movement. */
    public boolean m_280555_() { return block.standinProperties().hasCollision; }

    /** canOcclude */
    public boolean m_60815_() { return block.standinProperties().canOcclude; }

    /** hasBlockEntity: there are no block entities here. */
    public boolean m_155947_() { return false; }

    /** getFluidState */
    public FluidState m_60819_() { return block instanceof LiquidBlock ? FluidState.STANDIN_WATER : FluidState.STANDIN_EMPTY; }

    /** getCollisionShape: a full cube or nothing. */
    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
        return block.standinProperties().hasCollision ? VoxelShape.STANDIN_BLOCK : VoxelShape.STANDIN_EMPTY;
    }

    /** isFaceSturdy: every colliding block here is a full cube. */
    public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) { return block.standinProperties().hasCollision; }

    /** The block's own use hook (a right-click on it). */
    public InteractionResult standinUse(Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        return block.m_6227_(this, level, hit.m_82425_(), player, hand, hit);
    }

    @Override
    public String toString() { return values.isEmpty() ? block.toString() : block + values.toString(); }
}
