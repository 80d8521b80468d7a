// Stand-in for the host (Minecraft), not its code: a player's ender chest: 27 slots kept with the player.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public class PlayerEnderChestContainer {
    private final NonNullList<ItemStack> items = NonNullList.standinWithSize(27, ItemStack.f_41583_);

    /** getContainerSize */
    public int m_6643_() { return items.size(); }
    /** getItem */
    public ItemStack m_8020_(int slot) { return items.get(slot); }
    public void standinSetItem(int slot, ItemStack stack) { items.set(slot, stack); }
}
