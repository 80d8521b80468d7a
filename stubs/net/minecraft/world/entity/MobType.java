// Stand-in for the host (Minecraft), not its code: the creature kinds (undead ...).
package net.minecraft.world.entity;

/**
 * Minecraft has more kinds.
 */
public class MobType {
    public static final MobType STANDIN_UNDEFINED = new MobType();
    /** UNDEAD */
    public static final MobType f_21641_ = new MobType();
}
