// Stand-in for the host (Minecraft), not its code: spawn categories.
package net.minecraft.world.entity;

/**
 * Minecraft has more categories.
 */
public enum MobCategory { MONSTER, CREATURE, MISC }
