// Stand-in for the host (Minecraft), not its code: the equipment slots.
package net.minecraft.world.entity;

/**
 * Minecraft's slots also carry a type and an index. These have neither.
 */
public enum EquipmentSlot { MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD }
