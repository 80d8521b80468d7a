/*
 * A card item thrown on right-click. The server checks the cooldown and calls GumCards.throwCard,
 * then consumes one card outside creative and starts the cooldown, only when the throw succeeds.
 */
package net.fendaza.addon;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * One playing card. Right-click throws it ({@link GumCards}), consuming the
 * card outside creative mode.
 */
public final class PlayingCardItem extends Item {

    public PlayingCardItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // The client reports success without acting; only the server throws.
        if (level.f_46443_) return InteractionResultHolder.m_19092_(stack, true);
        if (!(player instanceof ServerPlayer sp)) return InteractionResultHolder.m_19098_(stack);
        // While the cooldown runs, the use fails and nothing is thrown.
        if (sp.m_36335_().m_41519_(this)) return InteractionResultHolder.m_19100_(stack);

        // A failed throw leaves both the card and the cooldown untouched.
        if (!GumCards.throwCard(sp)) return InteractionResultHolder.m_19100_(stack);

        if (!sp.m_150110_().f_35937_) stack.m_41774_(1);
        // The cooldown is keyed on this item, so it blocks every stack of playing cards at once.
        sp.m_36335_().m_41524_(this, Tuning.PLAYING_CARD_COOLDOWN_TICKS);
        return InteractionResultHolder.m_19092_(stack, false);
    }
}
