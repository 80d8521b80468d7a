// Stand-in for the host (Minecraft), not its code: data kept with a level; it lives in memory for the server's life.
package net.minecraft.world.level.saveddata;

import net.minecraft.nbt.CompoundTag;

public abstract class SavedData {
    /** save: writes the data into the tag. */
    public abstract CompoundTag m_7176_(CompoundTag tag);

    /** setDirty: nothing is written to disk here, the data stays in memory. */
    public void m_77762_() {}
}
