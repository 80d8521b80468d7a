// Stand-in for the host (Minecraft), not its code: a block's shape, here either a full cube or empty.
package net.minecraft.world.phys.shapes;

public final class VoxelShape {
    public static final VoxelShape STANDIN_EMPTY = new VoxelShape(true);
    public static final VoxelShape STANDIN_BLOCK = new VoxelShape(false);

    private final boolean empty;

    private VoxelShape(boolean empty) { this.empty = empty; }

    /** isEmpty */
    public boolean m_83281_() { return empty; }
}
