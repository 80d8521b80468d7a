// Stand-in for the host (Minecraft), not its code: an entity's width and height.
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;

public class EntityDimensions {
    /** width */
    public final float standinWidth;
    /** height */
    public final float standinHeight;
    /** fixed: scaling leaves it as it is */
    public final boolean standinFixed;

    public EntityDimensions(float width, float height, boolean fixed) {
        this.standinWidth = width;
        this.standinHeight = height;
        this.standinFixed = fixed;
    }

    /** scalable */
    public static EntityDimensions m_20398_(float width, float height) { return new EntityDimensions(width, height, false); }

    /** fixed */
    public static EntityDimensions m_20395_(float width, float height) { return new EntityDimensions(width, height, true); }

    /** scale */
    public EntityDimensions m_20388_(float factor) {
        return standinFixed || factor == 1 ? this : new EntityDimensions(standinWidth * factor, standinHeight * factor, false);
    }

    /** The box of these dimensions standing at x, y, z. */
    public AABB standinBox(double x, double y, double z) {
        double r = standinWidth / 2.0;
        return new AABB(x - r, y, z - r, x + r, y + standinHeight, z + r);
    }

    @Override public String toString() { return "EntityDimensions w=" + standinWidth + ", h=" + standinHeight + ", fixed=" + standinFixed; }
}
