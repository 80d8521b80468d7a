// Stand-in for the host (Minecraft), not its code: an explosion: damage and knockback in a radius, and the blocks
// it breaks, with Forge's ExplosionEvent Start and Detonate.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ExplosionEvent;
import org.jetbrains.annotations.Nullable;

public class Explosion {
    private final Level level;
    @Nullable private final Entity source;
    private final Vec3 centre;
    private final float radius;
    private final boolean breaksBlocks;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, @Nullable Entity source, double x, double y, double z, float radius, boolean breaksBlocks) {
        this.level = level;
        this.source = source;
        this.centre = new Vec3(x, y, z);
        this.radius = radius;
        this.breaksBlocks = breaksBlocks;
    }

    public List<BlockPos> standinToBlow() { return toBlow; }

    @Nullable
    public Entity standinSource() { return source; }

    /** Start (cancelable), pick blocks and entities, Detonate (listeners may thin both lists), then hurt and break. */
    public void standinRun() {
        if (MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Start(level, this))) return;
        if (breaksBlocks) pickBlocks();
        double reach = radius * 2.0;
        List<Entity> hit = level.m_6249_(source, new AABB(centre.f_82479_ - reach, centre.f_82480_ - reach, centre.f_82481_ - reach,
                centre.f_82479_ + reach, centre.f_82480_ + reach, centre.f_82481_ + reach), e -> true);
        MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, this, hit));
        for (Entity e : hit) {
            Vec3 at = e.m_20182_();
            double ratio = at.m_82554_(centre) / reach;
            if (ratio > 1.0) continue;
            double impact = (1.0 - ratio) * exposure(e);
            if (impact <= 0) continue;
            e.m_6469_(level.m_269111_().m_269036_(source, source), (float) ((impact * impact + impact) / 2.0 * 7.0 * reach + 1.0));
            Vec3 away = at.m_82546_(centre);
            if (away.m_82553_() > 1.0E-4) e.m_20256_(e.m_20184_().m_82549_(away.m_82541_().m_82490_(impact)));
        }
        for (BlockPos pos : toBlow) {
            BlockState state = level.m_8055_(pos);
            if (state.m_60795_()) continue;
            if (level.f_46441_.m_188501_() < 1.0F / radius) Block.m_49950_(state, level, pos);
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
    }

    /** Blocks in the sphere whose blast resistance the blast, weakening with distance, overcomes. */
    private void pickBlocks() {
        int r = (int) Math.ceil(radius);
        BlockPos c = BlockPos.m_274446_(centre);
        for (int dx = -r; dx <= r; dx++)
            for (int dy = -r; dy <= r; dy++)
                for (int dz = -r; dz <= r; dz++) {
                    double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    if (d > radius) continue;
                    BlockPos pos = new BlockPos(c.m_123341_() + dx, c.m_123342_() + dy, c.m_123343_() + dz);
                    BlockState state = level.m_8055_(pos);
                    if (state.m_60795_() || state.m_60734_() instanceof LiquidBlock) continue;
                    float resistance = state.m_60734_().standinProperties().resistance;
                    // Each block is judged on its own distance alone, with no randomness, unlike
                    // Minecraft, which casts rays from the centre with a strength of 0.7 to 1.3
                    // times the radius that weakens by (resistance + 0.3) × 0.3 at each step, so
                    // strong blocks shield those behind them.
                    if ((resistance + 0.3F) * 0.3F < radius * 1.3F - d) toBlow.add(pos);
                }
    }

    /** 1 when nothing solid stands between the blast and the entity, else 0. */
    private double exposure(Entity e) {
        Vec3 to = e.m_20191_().m_82399_();
        // Minecraft instead samples a grid of rays across the entity's box and returns the
        // fraction that reach it.
        return level.m_45547_(new ClipContext(centre, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, e)).m_6662_() == HitResult.Type.MISS ? 1.0 : 0.0;
    }
}
