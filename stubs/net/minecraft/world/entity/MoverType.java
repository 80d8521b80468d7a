// Stand-in for the host (Minecraft), not its code: who moves an entity.
package net.minecraft.world.entity;

/**
 * Minecraft has more movers.
 */
public enum MoverType { SELF }
