// Stand-in for the host (Minecraft), not its code: block states to and from NBT ({Name: id, Properties: {..}}).
package net.minecraft.nbt;

import java.util.Map;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class NbtUtils {
    private NbtUtils() {}

    /** writeBlockState */
    public static CompoundTag m_129202_(BlockState state) {
        CompoundTag tag = new CompoundTag();
        // An unregistered block is written as "null", because this stub's lookup returns null; the
        // host's block registry falls back to its default id, minecraft:air.
        tag.m_128359_("Name", String.valueOf(BuiltInRegistries.f_256975_.m_7981_(state.m_60734_())));
        if (!state.standinValues().isEmpty()) {
            CompoundTag props = new CompoundTag();
            for (Map.Entry<Property<?>, Comparable<?>> e : state.standinValues().entrySet())
                props.m_128359_(e.getKey().standinName(), String.valueOf(e.getValue()));
            tag.m_128365_("Properties", props);
        }
        return tag;
    }

    /** readBlockState: the named block with the saved property values; air when the name is unknown */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static BlockState m_247651_(HolderGetter<Block> blocks, CompoundTag tag) {
        ResourceLocation id = tag.m_128441_("Name") ? ResourceLocation.m_135820_(tag.m_128461_("Name")) : null;
        Block block = id == null ? null : blocks.standinGet(id);
        if (block == null) return Blocks.f_50016_.m_49966_();
        BlockState state = block.m_49966_();
        CompoundTag props = tag.m_128469_("Properties");
        for (Property<?> p : state.standinValues().keySet()) {
            if (!props.m_128441_(p.standinName())) continue;
            for (Comparable<?> v : p.standinValues())
                if (String.valueOf(v).equals(props.m_128461_(p.standinName()))) state = state.m_61124_((Property) p, (Comparable) v);
        }
        return state;
    }
}
