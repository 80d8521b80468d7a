// Stand-in for the host (Minecraft), not its code: the six block directions.
package net.minecraft.core;

public enum Direction {
    DOWN(0, -1, 0), UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);

    private final Vec3i normal;

    Direction(int x, int y, int z) {
        this.normal = new Vec3i(x, y, z);
    }

    /** from3DDataValue: the direction of index {@code i} (wrapped into 0..5) */
    public static Direction m_122376_(int i) { return values()[Math.floorMod(i, 6)]; }

    /** get3DDataValue */
    public int m_122411_() { return ordinal(); }

    /** getNormal */
    public Vec3i m_122436_() { return normal; }

    /** getStepX */
    public int m_122429_() { return normal.m_123341_(); }

    /** getStepY */
    public int m_122430_() { return normal.m_123342_(); }

    /** getStepZ */
    public int m_122431_() { return normal.m_123343_(); }

    /** getAxis */
    public Axis m_122434_() { return m_122429_() != 0 ? Axis.X : m_122430_() != 0 ? Axis.Y : Axis.Z; }

    /** getAxisDirection */
    public AxisDirection m_122421_() {
        return m_122429_() + m_122430_() + m_122431_() > 0 ? AxisDirection.POSITIVE : AxisDirection.NEGATIVE;
    }

    /** toYRot: the yaw (degrees) facing this way; south 0, west 90, north 180, east 270; 0 for up/down */
    public float m_122435_() {
        // Up and down give 0 here; Minecraft gives them 270, from their horizontal index of -1.
        if (this == UP || this == DOWN) return 0.0F;
        return (float) Math.floorMod((int) Math.round(Math.toDegrees(Math.atan2(-m_122429_(), m_122431_()))), 360);
    }

    public enum Axis {
        X, Y, Z;

        /** isHorizontal */
        public boolean m_122479_() { return this != Y; }
    }

    public enum AxisDirection { POSITIVE, NEGATIVE }
}
