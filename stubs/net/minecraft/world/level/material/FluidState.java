// Stand-in for the host (Minecraft), not its code: the fluid in a block space (water or none).
package net.minecraft.world.level.material;

public final class FluidState {
    public static final FluidState STANDIN_EMPTY = new FluidState(false);
    public static final FluidState STANDIN_WATER = new FluidState(true);

    private final boolean water;

    private FluidState(boolean water) { this.water = water; }

    /** isEmpty */
    public boolean m_76178_() { return !water; }
}
