// Stand-in for the host (Minecraft), not its code: a ray that hit a block face, or missed.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockHitResult extends HitResult {
    private final Direction direction;
    private final BlockPos pos;
    private final boolean miss;

    public BlockHitResult(Vec3 location, Direction direction, BlockPos pos, boolean inside) {
        // The inside flag is dropped here, though Minecraft keeps it for isInside.
        this(location, direction, pos, inside, false);
    }

    private BlockHitResult(Vec3 location, Direction direction, BlockPos pos, boolean inside, boolean miss) {
        super(location);
        this.direction = direction;
        this.pos = pos;
        this.miss = miss;
    }

    /** A miss ending at {@code location}. */
    public static BlockHitResult standinMiss(Vec3 location, Direction direction, BlockPos pos) {
        return new BlockHitResult(location, direction, pos, false, true);
    }

    /** getBlockPos */
    public BlockPos m_82425_() { return pos; }

    /** getDirection: the face that was hit */
    public Direction m_82434_() { return direction; }

    @Override public Type m_6662_() { return miss ? Type.MISS : Type.BLOCK; }
}
