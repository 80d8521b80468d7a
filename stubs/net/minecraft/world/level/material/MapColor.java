// Stand-in for the host (Minecraft), not its code: a block's colour on maps (only named, maps are not drawn).
package net.minecraft.world.level.material;

public final class MapColor {
    private MapColor() {}

    /** the colour the mod gives its smoke block */
    public static final MapColor f_283889_ = new MapColor();
}
