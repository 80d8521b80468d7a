// Stand-in for the host (Minecraft), not its code: a level: the entities in it, the block states over its flat
// ground (changes kept in a map), time, ray clips, explosions; sounds and particles are inert.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import org.jetbrains.annotations.Nullable;

public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> STANDIN_OVERWORLD = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "overworld"));
    public static final int MIN_Y = -64;
    public static final int MAX_Y = 319;

    /** isClientSide */
    public final boolean f_46443_;
    /** random */
    public final RandomSource f_46441_ = RandomSource.m_216327_();
    private final ResourceKey<Level> dimension;
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final Map<UUID, Entity> byUuid = new HashMap<>();
    /** Block states that differ from the ground, by packed position. */
    private Map<Long, BlockState> blocks = new HashMap<>();
    /** The ground's state at each height from MIN_Y up (air above the last layer). */
    private List<BlockState> ground;
    private DamageSources damageSources;
    private final GameRules gameRules = new GameRules();
    private final Scoreboard scoreboard = new Scoreboard();
    protected long gameTime;
    protected long dayTime;

    protected Level(ResourceKey<Level> dimension, boolean clientSide, List<BlockState> ground) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
        this.ground = ground;
    }

    /** dimension */
    public ResourceKey<Level> m_46472_() { return dimension; }

    /** isClientSide */
    public boolean m_5776_() { return f_46443_; }

    /** getServer: null on the client. */
    @Nullable
    public MinecraftServer m_7654_() { return null; }

    /** getGameRules: the server's on a server level, the client's own copy on the client. */
    public GameRules m_46469_() { return gameRules; }

    /** getScoreboard: the server's on a server level, the client's own on the client. */
    public Scoreboard m_6188_() { return scoreboard; }

    /** getGameTime */
    public long m_46467_() { return gameTime; }

    public long standinDayTime() { return dayTime; }

    /** damageSources */
    public DamageSources m_269111_() {
        if (damageSources == null) damageSources = new DamageSources();
        return damageSources;
    }

    // ---- entities ----

    /** addFreshEntity: joins unless an EntityJoinLevelEvent listener cancels. */
    public boolean m_7967_(Entity entity) {
        if (entity.m_213877_()) return false;
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) return false;
        standinAdd(entity);
        return true;
    }

    /** Puts the entity in this level as it is (no event): for an entity arriving from another level. */
    public void standinAdd(Entity entity) {
        entities.put(entity.m_19879_(), entity);
        byUuid.put(entity.m_20148_(), entity);
    }

    /** Takes the entity out of this level (it left for another level or was removed). */
    public void standinRemove(Entity entity) {
        if (entities.get(entity.m_19879_()) == entity) {
            entities.remove(entity.m_19879_());
            byUuid.remove(entity.m_20148_());
        }
    }

    /** getEntity by id */
    @Nullable
    public Entity m_6815_(int id) {
        Entity e = entities.get(id);
        return e == null || e.m_213877_() ? null : e;
    }

    @Nullable
    public Entity standinEntity(UUID uuid) {
        Entity e = byUuid.get(uuid);
        return e == null || e.m_213877_() ? null : e;
    }

    /** Every entity present (not removed), in the order they joined. */
    public List<Entity> standinEntities() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities.values()) if (!e.m_213877_()) out.add(e);
        return out;
    }

    /** getEntitiesOfClass */
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : standinEntities()) {
            if (type.isInstance(e) && e.m_20191_().m_82381_(box)) {
                T t = type.cast(e);
                if (filter.test(t)) out.add(t);
            }
        }
        return out;
    }

    /** getEntitiesOfClass, all that touch the box */
    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) { return m_6443_(type, box, e -> true); }

    /** getEntities: all but one that touch the box and pass the filter. */
    public List<Entity> m_6249_(@Nullable Entity except, AABB box, Predicate<? super Entity> filter) {
        return m_6443_(Entity.class, box, e -> e != except && filter.test(e));
    }

    /** getPlayerByUUID */
    @Nullable
    public Player m_46003_(UUID uuid) { return standinEntity(uuid) instanceof Player p ? p : null; }

    /** players (each side lists its own kind) */
    public abstract List<? extends Player> m_6907_();

    /** Ticks each entity present that rides nothing (riders are ticked by their vehicle), then drops the removed ones. */
    protected void standinTickEntities() {
        for (Entity e : standinEntities()) {
            if (!e.m_213877_() && !e.m_20159_()) e.standinLevelTick();
        }
        entities.values().removeIf(e -> {
            if (!e.m_213877_()) return false;
            byUuid.remove(e.m_20148_());
            return true;
        });
    }

    // ---- blocks ----

    private static long pack(int x, int y, int z) {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | (long) (y & 0xFFF);
    }

    private static BlockPos unpack(long key) {
        return new BlockPos((int) (key >> 38), (int) (key << 52 >> 52), (int) (key << 26 >> 38));
    }

    private BlockState groundAt(int y) {
        int i = y - MIN_Y;
        return i >= 0 && i < ground.size() ? ground.get(i) : Blocks.f_50016_.m_49966_();
    }

    /** getBlockState */
    @Override
    public BlockState m_8055_(BlockPos pos) {
        BlockState s = blocks.get(pack(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()));
        return s != null ? s : groundAt(pos.m_123342_());
    }

    /** isOutsideBuildHeight */
    public boolean standinOutside(BlockPos pos) { return pos.m_123342_() < MIN_Y || pos.m_123342_() > MAX_Y; }

    /** setBlock: false when nothing changed; there are no neighbour updates to send here, so the flags do not matter. */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        if (standinOutside(pos) || m_8055_(pos) == state) return false;
        long key = pack(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        if (state == groundAt(pos.m_123342_())) blocks.remove(key);
        else blocks.put(key, state);
        return true;
    }

    /** removeBlock: becomes air. */
    public boolean m_7471_(BlockPos pos, boolean isMoving) {
        // The space always becomes air here, even where Minecraft would leave the block's fluid
        // behind.
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    /** destroyBlock: becomes air, dropping the block's item when asked. */
    public boolean m_46953_(BlockPos pos, boolean drop, @Nullable Entity breaker) {
        BlockState state = m_8055_(pos);
        if (state.m_60795_()) return false;
        if (drop) Block.m_49950_(state, this, pos);
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    /** getMinBuildHeight */
    public int m_141937_() { return MIN_Y; }

    /** getMaxBuildHeight */
    public int m_151558_() { return MAX_Y + 1; }

    // Every chunk is present here: the chunk checks only ask whether the place is inside the build height.
    /** hasChunkAt */
    public boolean m_46739_(BlockPos pos) { return !standinOutside(pos); }

    /** isInWorldBounds */
    public boolean m_46749_(BlockPos pos) { return !standinOutside(pos); }

    /** isLoaded */
    public boolean m_46805_(BlockPos pos) { return !standinOutside(pos); }

    /** hasChunk */
    public boolean m_7232_(int chunkX, int chunkZ) { return true; }

    /** getChunkAt: chunks are not kept apart here, nothing to load. */
    public void m_46745_(BlockPos pos) {}

    /**
     * getHeight: the lowest y above every block of the column that blocks motion or holds a fluid (MOTION_BLOCKING,
     * the kind the mod asks for; the other kinds are not told apart).
     */
    public int m_6924_(Heightmap.Types type, int x, int z) {
        int top = MIN_Y;
        for (int i = ground.size() - 1; i >= 0; i--) {
            if (blocksMotion(ground.get(i))) { top = MIN_Y + i + 1; break; }
        }
        for (Map.Entry<Long, BlockState> e : blocks.entrySet()) {
            BlockPos p = unpack(e.getKey());
            if (p.m_123341_() == x && p.m_123343_() == z && p.m_123342_() >= top && blocksMotion(e.getValue())) top = p.m_123342_() + 1;
        }
        while (top > MIN_Y && !blocksMotion(m_8055_(new BlockPos(x, top - 1, z)))) top--;
        return top;
    }

    private static boolean blocksMotion(BlockState state) {
        return state.m_280555_() || !state.m_60819_().m_76178_();
    }

    /** canSeeSky: nothing solid above. */
    public boolean m_45527_(BlockPos pos) {
        return pos.m_123342_() >= m_6924_(Heightmap.Types.MOTION_BLOCKING, pos.m_123341_(), pos.m_123343_());
    }

    /** isDay: the first half of the 24000-tick day. */
    public boolean m_46461_() { return Math.floorMod(dayTime, 24000L) < 12000L; }

    /** noCollision: no colliding block inside the box (entities are not obstacles here). */
    public boolean m_45756_(@Nullable Entity entity, AABB box) {
        int x0 = (int) Math.floor(box.f_82288_), x1 = (int) Math.floor(box.f_82291_ - 1.0E-7);
        int y0 = (int) Math.floor(box.f_82289_), y1 = (int) Math.floor(box.f_82292_ - 1.0E-7);
        int z0 = (int) Math.floor(box.f_82290_), z1 = (int) Math.floor(box.f_82293_ - 1.0E-7);
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++)
                    if (!m_8055_(new BlockPos(x, y, z)).m_60812_(this, null).m_83281_()) return false;
        return true;
    }

    /** The block changes, for the client's mirror and the random ticks. */
    public Map<BlockPos, BlockState> standinChangedBlocks() {
        Map<BlockPos, BlockState> out = new LinkedHashMap<>();
        for (Map.Entry<Long, BlockState> e : blocks.entrySet()) out.put(unpack(e.getKey()), e.getValue());
        return out;
    }

    /** Makes this level's blocks a copy of another's (the client mirroring the server). */
    public void standinMirrorBlocks(Level from) {
        ground = from.ground;
        blocks = new HashMap<>(from.blocks);
    }

    /** clip: the first block the ray meets (stepping through the block spaces), else a miss at its end. */
    public BlockHitResult m_45547_(ClipContext ctx) {
        Vec3 from = ctx.standinFrom(), to = ctx.standinTo();
        double dx = to.f_82479_ - from.f_82479_, dy = to.f_82480_ - from.f_82480_, dz = to.f_82481_ - from.f_82481_;
        int x = (int) Math.floor(from.f_82479_), y = (int) Math.floor(from.f_82480_), z = (int) Math.floor(from.f_82481_);
        BlockPos start = new BlockPos(x, y, z);
        Direction back = facing(-dx, -dy, -dz);
        if (ctx.standinHits(m_8055_(start))) return new BlockHitResult(from, back, start, true);
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
        double tx = next(from.f_82479_, x, dx), ty = next(from.f_82480_, y, dy), tz = next(from.f_82481_, z, dz);
        double ddx = sx == 0 ? Double.MAX_VALUE : Math.abs(1 / dx);
        double ddy = sy == 0 ? Double.MAX_VALUE : Math.abs(1 / dy);
        double ddz = sz == 0 ? Double.MAX_VALUE : Math.abs(1 / dz);
        while (true) {
            double t;
            Direction face;
            if (tx <= ty && tx <= tz) { t = tx; x += sx; tx += ddx; face = sx > 0 ? Direction.WEST : Direction.EAST; }
            else if (ty <= tz) { t = ty; y += sy; ty += ddy; face = sy > 0 ? Direction.DOWN : Direction.UP; }
            else { t = tz; z += sz; tz += ddz; face = sz > 0 ? Direction.NORTH : Direction.SOUTH; }
            if (t > 1) break;
            BlockPos pos = new BlockPos(x, y, z);
            // The whole space counts as hit here; Minecraft clips against the block's shape, so
            // the hit point and face can differ.
            if (ctx.standinHits(m_8055_(pos))) {
                return new BlockHitResult(new Vec3(from.f_82479_ + dx * t, from.f_82480_ + dy * t, from.f_82481_ + dz * t), face, pos, false);
            }
        }
        return BlockHitResult.standinMiss(to, back, BlockPos.m_274446_(to));
    }

    /** The direction nearest to a vector. */
    private static Direction facing(double x, double y, double z) {
        double ax = Math.abs(x), ay = Math.abs(y), az = Math.abs(z);
        if (ay >= ax && ay >= az) return y > 0 ? Direction.UP : Direction.DOWN;
        if (ax >= az) return x > 0 ? Direction.EAST : Direction.WEST;
        return z > 0 ? Direction.SOUTH : Direction.NORTH;
    }

    /** The ray's fraction at which it first leaves the start space along one axis. */
    private static double next(double start, int cell, double d) {
        if (d > 0) return (cell + 1 - start) / d;
        if (d < 0) return (start - cell) / -d;
        return Double.MAX_VALUE;
    }

    // ---- explosions ----

    /** How an explosion treats blocks. */
    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT }

    /** An explosion: damage in the radius, and broken blocks unless NONE (or MOB with mobGriefing off). */
    public Explosion standinExplode(@Nullable Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        boolean breaks = switch (interaction) {
            case NONE -> false;
            case MOB -> m_46469_().m_46207_(GameRules.f_46132_);
            default -> true;
        };
        Explosion explosion = new Explosion(this, source, x, y, z, radius, breaks);
        if (!f_46443_) explosion.standinRun();
        return explosion;
    }

    // ---- inert: sounds, particles, level events ----

    /** playSound at a block (sounds are not played). */
    public void m_5594_(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    /** playSound at a point (sounds are not played). */
    public void m_6263_(@Nullable Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    /** addParticle: client particles are not shown. */
    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}

    /** levelEvent: sounds and particles of block events, not shown. */
    public void m_46796_(int event, BlockPos pos, int data) {}
}
