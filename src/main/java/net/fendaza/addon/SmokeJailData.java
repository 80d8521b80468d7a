package net.fendaza.addon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Per-level saved data: every persisted Binder jail (Smoke Jail) with each replaced position's exact
 * original {@link BlockState}, so the blocks can be restored exactly across server restarts. NBT uses
 * a block-state palette with an index array so a few thousand state references stay small.
 */
public class SmokeJailData extends SavedData {
    public static final String ID = "hxh_smoke_jails";

    public static final class Jail {
        public final UUID id;
        public UUID owner;
        public BlockPos center = BlockPos.f_121853_;
        public long expire;
        /** True once cancelled/expired — tick() then restores replaced blocks every tick. */
        public boolean ending;
        /** Replaced position (packed long) → exact original state. */
        public final Map<Long, BlockState> replaced = new LinkedHashMap<>();
        /** Packed positions still to be filled with smoke; queueIndex is the next one to place. */
        public List<Long> queue = new ArrayList<>();
        public int queueIndex;

        public Jail(UUID id) {
            this.id = id;
        }
    }

    public final Map<UUID, Jail> jails = new LinkedHashMap<>();

    public static SmokeJailData load(CompoundTag tag) {
        SmokeJailData d = new SmokeJailData();
        ListTag list = tag.m_128437_("Jails", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            if (!t.m_128403_("Id")) continue;
            Jail j = new Jail(t.m_128342_("Id"));
            if (t.m_128403_("Owner")) j.owner = t.m_128342_("Owner");
            j.center = new BlockPos(t.m_128451_("X"), t.m_128451_("Y"), t.m_128451_("Z"));
            // Building state such as the queue, expire and queueIndex is not saved, so a loaded
            // jail can only be restored.
            j.ending = true; // loaded jails are only restored, never resumed
            ListTag paletteTag = t.m_128437_("Palette", 10);
            List<BlockState> palette = new ArrayList<>();
            for (int p = 0; p < paletteTag.size(); p++) {
                palette.add(NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), paletteTag.m_128728_(p)));
            }
            // Keys and Idx are parallel arrays. A missing tag reads as an empty array, and a
            // length mismatch is cut to the shorter one.
            long[] keys = t.m_128467_("Keys");
            int[] idx = t.m_128465_("Idx");
            for (int k = 0; k < keys.length && k < idx.length; k++) {
                // Indexes outside the palette are dropped, so that position is never restored.
                if (idx[k] >= 0 && idx[k] < palette.size()) j.replaced.put(keys[k], palette.get(idx[k]));
            }
            d.jails.put(j.id, j);
        }
        return d;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Jail j : jails.values()) {
            CompoundTag t = new CompoundTag();
            t.m_128362_("Id", j.id);
            if (j.owner != null) t.m_128362_("Owner", j.owner);
            t.m_128405_("X", j.center.m_123341_());
            t.m_128405_("Y", j.center.m_123342_());
            t.m_128405_("Z", j.center.m_123343_());
            // State palette + per-position index keeps save size tiny for a dome of thousands.
            List<BlockState> palette = new ArrayList<>();
            // Maps each distinct state to its palette slot. For example, 3000 positions holding
            // only stone and dirt store two palette entries and 3000 small indices.
            Map<BlockState, Integer> index = new HashMap<>();
            // Both arrays are sized to replaced, and n fills every slot in the map's insertion
            // order.
            long[] keys = new long[j.replaced.size()];
            int[] idx = new int[j.replaced.size()];
            int n = 0;
            for (Map.Entry<Long, BlockState> e : j.replaced.entrySet()) {
                Integer at = index.get(e.getValue());
                if (at == null) {
                    at = palette.size();
                    palette.add(e.getValue());
                    index.put(e.getValue(), at);
                }
                keys[n] = e.getKey();
                idx[n] = at;
                n++;
            }
            ListTag paletteTag = new ListTag();
            for (BlockState s : palette) paletteTag.add(NbtUtils.m_129202_(s));
            t.m_128365_("Palette", paletteTag);
            t.m_128388_("Keys", keys);
            t.m_128385_("Idx", idx);
            list.add(t);
        }
        tag.m_128365_("Jails", list);
        return tag;
    }
}
