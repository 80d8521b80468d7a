// Stand-in for the host (Minecraft), not its code: the local difficulty handed to spawn finalisation (nothing reads it here).
package net.minecraft.world;

public class DifficultyInstance {
}
