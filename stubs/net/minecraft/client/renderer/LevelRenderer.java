// Stand-in for the host (Minecraft), not its code: the world drawer; here only the light lookup, and lighting is
// inert, so every place is lit by full block and sky light.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

public class LevelRenderer {
    /** getLightColor: block light in the low half, sky light in the high half (15 each, lighting being inert). */
    public static int m_109541_(BlockGetter level, BlockPos pos) {
        int block = 15, sky = 15;
        return block << 4 | sky << 20;
    }
}
