// Stand-in for the host (Minecraft), not its code: height map kinds.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    /**
     * Minecraft's two worldgen (_WG) kinds are missing here.
     */
    public enum Types { WORLD_SURFACE, OCEAN_FLOOR, MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES }
}
