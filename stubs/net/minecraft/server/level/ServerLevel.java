// Stand-in for the host (Minecraft), not its code: a server level: ticks its entities and random block ticks,
// keeps its saved data, counts the particles it sends, and takes players' block breaking.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;
import org.jetbrains.annotations.Nullable;

public class ServerLevel extends Level implements ServerLevelAccessor {
    /** Random ticks per 16x16x16 section and tick, as the vanilla default. */
    private static final int RANDOM_TICK_SPEED = 3;

    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private long particlesSent;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, List<BlockState> ground) {
        super(dimension, false, ground);
        this.server = server;
    }

    @Override
    public MinecraftServer m_7654_() { return server; }

    @Override
    public GameRules m_46469_() { return server.m_129900_(); }

    @Override
    public Scoreboard m_6188_() { return server.standinScoreboard(); }

    @Override
    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : standinEntities()) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }

    /**
     * Puts the entity in (no event; addFreshEntity and a change of level both end here): the players here
     * start tracking it, then an arriving player tracks everything here.
     */
    @Override
    public void standinAdd(Entity entity) {
        super.standinAdd(entity);
        for (ServerPlayer p : m_6907_()) if (p != entity) p.standinStartTracking(entity);
        if (entity instanceof ServerPlayer arriving) {
            for (Entity e : standinEntities()) if (e != arriving) arriving.standinStartTracking(e);
        }
    }

    /** getEntity by UUID */
    @Nullable
    public Entity m_8791_(UUID uuid) { return standinEntity(uuid); }

    /** getDataStorage */
    public DimensionDataStorage m_8895_() { return dataStorage; }

    /** mayInteract: no spawn protection here, any place inside the build height. */
    public boolean m_7966_(Player player, BlockPos pos) { return !standinOutside(pos); }

    /** registryAccess */
    public RegistryAccess m_9598_() { return RegistryAccess.STANDIN; }

    /**
     * The position is ignored here. Minecraft scales this with the local time and moon.
     */
    public DifficultyInstance standinDifficultyAt(BlockPos pos) { return new DifficultyInstance(); }

    /** getSharedSpawnPos */
    public BlockPos m_220360_() { return new BlockPos(0, 64, 0); }

    /** getChunk: chunks are not kept apart here, nothing to load. */
    public void m_6325_(int chunkX, int chunkZ) {}

    /**
     * sendParticles: nothing is drawn; counts the particles and returns how many players are near enough
     * (32 blocks) to have been sent them.
     */
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count,
                                                   double dx, double dy, double dz, double speed) {
        particlesSent += count;
        int players = 0;
        for (ServerPlayer p : m_6907_()) if (p.m_20275_(x, y, z) < 32 * 32) players++;
        return players;
    }

    public long standinParticlesSent() { return particlesSent; }

    /** One tick: time, entities, random block ticks. */
    public void standinTick() {
        gameTime++;
        dayTime++;
        standinTickEntities();
        for (Map.Entry<BlockPos, BlockState> e : standinChangedBlocks().entrySet()) {
            BlockState state = e.getValue();
            // Only blocks set since the level was made can tick, each with a 3 in 4096 chance per
            // tick (about once in 1365 ticks), so the flat ground never ticks. The speed is fixed
            // at 3 here, unlike Minecraft, which reads the randomTickSpeed game rule.
            if (state.m_60734_().m_6724_(state) && f_46441_.m_188503_(4096) < RANDOM_TICK_SPEED && m_8055_(e.getKey()) == state) {
                state.m_60734_().m_213898_(state, this, e.getKey(), f_46441_);
            }
        }
    }

    /**
     * A player breaks a block: unbreakable blocks stay (unless in creative), BlockEvent.BreakEvent may keep it,
     * else it becomes air and drops its item outside creative. True when the block was broken.
     */
    public boolean standinBreakBlock(ServerPlayer player, BlockPos pos) {
        BlockState state = m_8055_(pos);
        if (state.m_60795_()) return false;
        if (state.m_60800_(this, pos) < 0 && !player.m_7500_()) return false;
        if (MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(this, pos, state, player))) return false;
        return m_46953_(pos, !player.m_7500_(), player);
    }
}
