// Stand-in for the host (Minecraft), not its code: an NBT value, with its type id.
package net.minecraft.nbt;

public interface Tag {
    byte standinType();

    /** copy */
    Tag m_6426_();
}
