// Stand-in for the host (Minecraft), not its code: a ray for clipping against blocks, and which blocks and fluids stop it.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
    /** Which block shape stops the ray: colliding blocks, or every block but air and fluids. */
    public enum Block { COLLIDER, OUTLINE, VISUAL, FALLDAMAGE_RESETTING }

    /** Whether fluids stop the ray. */
    public enum Fluid { NONE, SOURCE_ONLY, ANY, WATER }

    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
    }

    public Vec3 standinFrom() { return from; }

    public Vec3 standinTo() { return to; }

    /** Whether the ray stops in a space holding this state. */
    public boolean standinHits(BlockState state) {
        // Any mode but NONE stops at every liquid here, unlike Minecraft's SOURCE_ONLY and WATER
        // modes.
        if (state.m_60734_() instanceof LiquidBlock) return fluid != Fluid.NONE;
        if (block == Block.OUTLINE) return !state.m_60795_();
        return !state.m_60812_(null, null).m_83281_();
    }
}
