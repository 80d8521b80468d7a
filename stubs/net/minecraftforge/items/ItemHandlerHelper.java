// Stand-in for the host (Forge), not its code: hands an item stack to a player.
package net.minecraftforge.items;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ItemHandlerHelper {
    /** Into the player's inventory; what does not fit lands at the player's feet. */
    public static void giveItemToPlayer(Player player, ItemStack stack) {
        // No pickup sound is played here, unlike Forge, which plays one when items enter the
        // inventory.
        if (player.m_150109_().m_36054_(stack) || stack.m_41619_()) return;
        player.m_9236_().m_7967_(new ItemEntity(player.m_9236_(), player.m_20185_(), player.m_20186_(),
                player.m_20189_(), stack));
    }
}
