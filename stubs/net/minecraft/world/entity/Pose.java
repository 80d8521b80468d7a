// Stand-in for the host (Minecraft), not its code: entity poses.
package net.minecraft.world.entity;

/**
 * Minecraft has more poses.
 */
public enum Pose { STANDING, CROUCHING, DYING }
