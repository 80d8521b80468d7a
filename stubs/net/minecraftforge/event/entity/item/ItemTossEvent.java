// Stand-in for the host (Forge), not its code: posted when a player tosses an item that has already left the
// inventory (cancel: it does not enter the world, and is lost unless a listener hands it back).
package net.minecraftforge.event.entity.item;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class ItemTossEvent extends EntityEvent {
    private final Player player;

    public ItemTossEvent(ItemEntity entityItem, Player player) {
        super(entityItem);
        this.player = player;
    }

    public Player getPlayer() { return player; }

    @Override public ItemEntity getEntity() { return (ItemEntity) super.getEntity(); }
}
