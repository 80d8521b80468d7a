// Stand-in for the host (Minecraft), not its code: data shared by a group of spawned mobs (a marker).
package net.minecraft.world.entity;

public interface SpawnGroupData {
}
