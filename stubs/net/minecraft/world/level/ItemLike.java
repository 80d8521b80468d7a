// Stand-in for the host (Minecraft), not its code: anything that names an item.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
    Item standinAsItem();
}
