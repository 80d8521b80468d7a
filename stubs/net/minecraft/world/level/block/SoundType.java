// Stand-in for the host (Minecraft), not its code: a block's sounds (only named, sounds are not played).
package net.minecraft.world.level.block;

public class SoundType {
    private SoundType() {}

    /** the sound set the mod gives its smoke block */
    public static final SoundType f_56745_ = new SoundType();
}
