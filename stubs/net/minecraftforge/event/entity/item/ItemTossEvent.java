// Stand-in for the host (Forge), not its code: posted when a player tosses an item (cancel: it is not dropped).
package net.minecraftforge.event.entity.item;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class ItemTossEvent extends EntityEvent {
    public ItemTossEvent(ItemEntity entityItem, Player player) {
        super(entityItem);
    }

    @Override public ItemEntity getEntity() { return (ItemEntity) super.getEntity(); }
}
