// Stand-in for the host (Minecraft), not its code: a block type: its states, item form and drops.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public class Block extends BlockBehaviour implements ItemLike {
    /** Every state of every block, in creation order: the index is the state id. */
    private static final List<BlockState> STATE_IDS = new ArrayList<>();

    protected final StateDefinition<Block, BlockState> f_49792_;
    private BlockState defaultState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        m_7926_(builder);
        f_49792_ = builder.standinCreate(BlockState::new);
        // State ids follow construction order here and include blocks never registered. Minecraft
        // numbers only registered blocks' states, after registration.
        STATE_IDS.addAll(f_49792_.standinStates());
        defaultState = f_49792_.m_61090_();
    }

    /** createBlockStateDefinition: adds the block's properties. */
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {}

    /** registerDefaultState */
    protected final void m_49959_(BlockState state) { defaultState = state; }

    /** defaultBlockState */
    public final BlockState m_49966_() { return defaultState; }

    /** getStateForPlacement */
    public BlockState m_5573_(BlockPlaceContext context) { return m_49966_(); }

    /** The block's item, or air. */
    @Override
    public Item standinAsItem() {
        Item item = BlockItem.standinItemOf(this);
        return item == null ? Items.standinAir : item;
    }

    /** byItem: the block an item places, or air. */
    public static Block m_49814_(Item item) {
        return item instanceof BlockItem bi ? bi.standinBlock() : Blocks.f_50016_;
    }

    /** getId: the state's number. */
    public static int m_49956_(BlockState state) { return STATE_IDS.indexOf(state); }

    /** dropResources: the block's item falls where the block was (no loot tables here). */
    public static void m_49950_(BlockState state, Level level, BlockPos pos) {
        Item item = state.m_60734_().standinAsItem();
        // There is no doTileDrops game rule check here, unlike Minecraft's drop.
        if (level.f_46443_ || item == Items.standinAir) return;
        ItemEntity drop = new ItemEntity(level, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, new ItemStack(item));
        drop.m_32010_(10);
        level.m_7967_(drop);
    }

    /** getExplosionResistance */
    public float m_7325_() { return properties.resistance; }

    /** getDescriptionId: block.namespace.path */
    public String m_7705_() {
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(this);
        return id == null ? "block.unregistered" : "block." + id.m_135827_() + "." + id.m_135815_();
    }

    public StateDefinition<Block, BlockState> standinDefinition() { return f_49792_; }

    public boolean standinIsAir() { return this == Blocks.f_50016_; }

    public boolean standinIsIn(TagKey<Block> tag) { return tag.standinContainsValue(this); }

    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(this);
        return "Block{" + (id == null ? getClass().getSimpleName() : id) + "}";
    }
}
