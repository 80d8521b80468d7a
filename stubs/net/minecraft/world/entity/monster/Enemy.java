// Stand-in for the host (Minecraft), not its code: marks hostile entities.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
