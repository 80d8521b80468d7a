// Stand-in for the host (Minecraft), not its code: the skin layers the mod asks about.
package net.minecraft.world.entity.player;

/**
 * Only two of Minecraft's seven skin layers are defined in this stub.
 */
public enum PlayerModelPart { LEFT_SLEEVE, RIGHT_SLEEVE }
