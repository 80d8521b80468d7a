// Stand-in for the host (Minecraft), not its code: what spawn finalisation gets to reach the server level
// (the server level itself here).
package net.minecraft.world.level;

/**
 * Minecraft's getLevel is missing here.
 */
public interface ServerLevelAccessor extends BlockGetter {
}
