package net.fendaza.addon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Builds and restores player-owned Smoke Jails and drives them each tick. The saved data of every
 * level with jails is kept in memory so {@link #isTracked} can answer without a storage lookup.
 */
public final class SmokeJail {
    private SmokeJail() {}

    /** Saved jail data of each level that currently has jails. */
    private static final Map<ResourceKey<Level>, SmokeJailData> ACTIVE = new HashMap<>();

    /**
     * Returns the level's stored jail data, creating an empty instance when none is saved yet.
     */
    private static SmokeJailData data(ServerLevel level) {
        return level.m_8895_().m_164861_(SmokeJailData::load, SmokeJailData::new, SmokeJailData.ID);
    }

    /** True if any jail in {@code level} has {@code pos} as a tracked replaced position. */
    public static boolean isTracked(ServerLevel level, BlockPos pos) {
        // Only levels held in ACTIVE are searched, so a level with saved jails that was never put
        // there reports false.
        SmokeJailData d = ACTIVE.get(level.m_46472_());
        if (d == null) return false;
        long key = pos.m_121878_();
        // Checks every jail because domes may overlap and any of them can own the position.
        for (SmokeJailData.Jail j : d.jails.values()) {
            if (j.replaced.containsKey(key)) return true;
        }
        return false;
    }

    public static boolean isOpen(UUID owner) {
        for (SmokeJailData d : ACTIVE.values()) {
            for (SmokeJailData.Jail j : d.jails.values()) {
                // A jail that is already ending does not count as open, so the owner can open a
                // new one while the old one is still being restored.
                if (owner.equals(j.owner) && !j.ending) return true;
            }
        }
        return false;
    }

    /** Half-ball of radius r at and above dy == 0. */
    private static boolean inBall(int dx, int dy, int dz, int r) {
        // Example with r = 20: (0,20,0) is inside since 400 <= 400, (1,20,0) is outside since 401
        // > 400, and any dy below 0 is outside.
        return dy >= 0 && dx * dx + dy * dy + dz * dz <= r * r;
    }

    /** Open the binder jail at the user. Ends any existing jail the user owns. */
    public static void open(ServerPlayer sp, ServerLevel level) {
        // Runs before the new jail is added so an owner never has two building jails at once.
        close(sp.m_20148_());
        SmokeJailData d = data(level);
        SmokeJailData.Jail j = new SmokeJailData.Jail(UUID.randomUUID());
        j.owner = sp.m_20148_();
        j.center = sp.m_20183_().m_7495_(); // dome on the block under the player's feet
        j.expire = level.m_46467_() + SmokeTuning.JAIL_DURATION_TICKS; // 60 s
        int r = SmokeTuning.JAIL_RADIUS;
        List<Long> queue = new ArrayList<>();
        // Only the dome's outer shell (including its floor disc) is queued for smoke.
        for (int dy = 0; dy <= r; dy++) {
            int y = j.center.m_123342_() + dy;
            // Skips layers outside the level's build height; positions below the center never
            // occur because dy starts at 0.
            if (y < level.m_141937_() || y >= level.m_151558_()) continue;
            for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
                if (!inBall(dx, dy, dz, r)) continue;
                // A position is on the shell when any of its six neighbours falls outside the
                // half-ball. The dy - 1 test makes the whole dy == 0 layer count as shell, which
                // forms the floor disc.
                boolean edge = !inBall(dx + 1, dy, dz, r) || !inBall(dx - 1, dy, dz, r)
                        || !inBall(dx, dy + 1, dz, r) || !inBall(dx, dy - 1, dz, r)
                        || !inBall(dx, dy, dz + 1, r) || !inBall(dx, dy, dz - 1, r);
                if (edge) queue.add(BlockPos.m_121882_(j.center.m_123341_() + dx, y, j.center.m_123343_() + dz));
            }
        }
        j.queue = queue;
        d.jails.put(j.id, j);
        d.m_77762_();
        // Registering the level in ACTIVE is what makes tick and isTracked see this jail.
        ACTIVE.put(level.m_46472_(), d);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11937_, SoundSource.PLAYERS, 2.0F, 0.5F);
    }

    /** Close the user's jail (player-initiated). */
    public static void close(UUID owner) {
        for (SmokeJailData d : ACTIVE.values()) for (SmokeJailData.Jail j : d.jails.values()) {
            if (owner.equals(j.owner) && !j.ending) { j.ending = true; d.m_77762_(); }
        }
    }

    /** Per-level tick: end jails whose owner is gone or whose time is up, restore ending ones, build the rest. */
    public static void tick(MinecraftServer server) {
        // Returns early when no level has jails, so a tick with nothing to do costs almost
        // nothing.
        if (ACTIVE.isEmpty()) return;
        Iterator<Map.Entry<ResourceKey<Level>, SmokeJailData>> it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<ResourceKey<Level>, SmokeJailData> en = it.next();
            ServerLevel level = server.m_129880_(en.getKey());
            SmokeJailData d = en.getValue();
            // A level that is gone or has no jails left is dropped from ACTIVE. Its saved data is
            // left as it is.
            if (level == null || d.jails.isEmpty()) {
                it.remove();
                continue;
            }
            for (Iterator<SmokeJailData.Jail> ji = d.jails.values().iterator(); ji.hasNext(); ) {
                SmokeJailData.Jail j = ji.next();
                if (!j.ending) {
                    ServerPlayer owner = j.owner == null ? null : server.m_6846_().m_11259_(j.owner);
                    // Ending starts when the owner is offline, dead or in another level, or when
                    // the 1200-tick lifetime has passed.
                    if (owner == null || !owner.m_6084_() || owner.m_9236_() != level
                            || level.m_46467_() >= j.expire) {
                        j.ending = true;
                        d.m_77762_();
                    }
                }
                if (j.ending) {
                    // Restores at most 320 blocks per tick. The jail is removed only after every
                    // replaced position has been restored.
                    if (clear(level, j, SmokeTuning.JAIL_CLEAR_PER_TICK, true)) {
                        ji.remove();
                        d.m_77762_();
                    }
                } else {
                    build(level, j, d);
                }
            }
        }
    }

    private static void build(ServerLevel level, SmokeJailData.Jail j, SmokeJailData d) {
        // Does nothing once the queue is drained or while the smoke block is unregistered.
        if (j.queueIndex >= j.queue.size() || SmokeItems.SMOKE_BLOCK == null) return;
        BlockState smoke = SmokeItems.SMOKE_BLOCK.m_49966_();
        // Drain the rim queue in a capped slice each tick, mutating a reused pos.
        int placed = 0;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // At most 220 blocks are placed per tick. Skipped positions advance the index but do not
        // count toward the cap.
        while (j.queueIndex < j.queue.size() && placed < SmokeTuning.JAIL_BUILD_PER_TICK) {
            long key = j.queue.get(j.queueIndex++);
            p.m_122178_(BlockPos.m_121983_(key), BlockPos.m_122008_(key), BlockPos.m_122015_(key));
            // Positions in unloaded chunks are consumed and never retried.
            if (!level.m_46805_(p)) continue;
            BlockState old = level.m_8055_(p);
            // Leaves existing smoke, block entities and blocks with negative destroy speed
            // untouched. Because of that they never enter replaced and are never restored.
            if (old.m_60713_(SmokeItems.SMOKE_BLOCK) || old.m_155947_()
                    || old.m_60800_(level, p) < 0.0F) continue;
            // The original state is recorded before the smoke is placed, so clear can put it back.
            j.replaced.put(key, old);
            level.m_7731_(p, smoke, 2);
            placed++;
            // A particle is emitted on every eighth queue index rather than every eighth placed
            // block.
            if ((j.queueIndex & 7) == 0) {
                level.m_8767_(ParticleTypes.f_123777_, p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5,
                        1, 0.3, 0.3, 0.3, 0.01);
            }
        }
        if (placed > 0) d.m_77762_();
        // Frees the drained queue. queueIndex stays at its size, which keeps later calls at the
        // early return.
        if (j.queueIndex >= j.queue.size()) j.queue = new ArrayList<>();
    }

    /**
     * Restore up to {@code limit} replaced blocks (no limit when {@code limit <= 0}), with particles when
     * {@code fx}; positions in unloaded chunks are kept for later. True when nothing is left to restore.
     */
    private static boolean clear(ServerLevel level, SmokeJailData.Jail j, int limit, boolean fx) {
        // Drops any unbuilt queue so that an ending jail never places more smoke.
        j.queue = new ArrayList<>();
        j.queueIndex = 0;
        int done = 0;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        Iterator<Map.Entry<Long, BlockState>> it = j.replaced.entrySet().iterator();
        while (it.hasNext() && (limit <= 0 || done < limit)) {
            Map.Entry<Long, BlockState> e = it.next();
            long key = e.getKey();
            p.m_122178_(BlockPos.m_121983_(key), BlockPos.m_122008_(key), BlockPos.m_122015_(key));
            if (level.m_46805_(p)) {
                // The original state is written back only when smoke is still there, so a block
                // that replaced the smoke later is kept. The entry is removed either way.
                if (level.m_8055_(p).m_60713_(SmokeItems.SMOKE_BLOCK)) level.m_7731_(p, e.getValue(), 3);
                it.remove();
                done++;
                if (fx && (done & 7) == 0) {
                    level.m_8767_(ParticleTypes.f_123777_, p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5,
                            1, 0.3, 0.3, 0.3, 0.01);
                }
            }
        }
        return j.replaced.isEmpty();
    }

    public static void onLevelLoad(ServerLevel level) {
        // Reads the data without creating it, so levels that never had jails get no saved file.
        SmokeJailData d = level.m_8895_().m_164858_(SmokeJailData::load, SmokeJailData.ID);
        if (d != null && !d.jails.isEmpty()) ACTIVE.put(level.m_46472_(), d);
    }

    public static void onServerStopping(MinecraftServer server) {
        for (Map.Entry<ResourceKey<Level>, SmokeJailData> en : ACTIVE.entrySet()) {
            ServerLevel level = server.m_129880_(en.getKey());
            if (level == null) continue;
            SmokeJailData d = en.getValue();
            for (Iterator<SmokeJailData.Jail> ji = d.jails.values().iterator(); ji.hasNext(); ) {
                SmokeJailData.Jail j = ji.next();
                j.ending = true;
                // Restores with no cap and no particles. Jails with positions in unloaded chunks
                // stay saved, and load marks them ending.
                if (clear(level, j, 0, false)) ji.remove();
            }
            d.m_77762_();
        }
    }

    public static void reset() {
        // Clears only the in-memory map; the saved data is left alone.
        ACTIVE.clear();
    }
}
