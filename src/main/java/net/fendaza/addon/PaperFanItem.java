/*
 * A fan item whose folded or unfolded state is a boolean stored under "Open" in the stack's tag.
 * isOpen reads that flag, setOpen writes it, and right-click flips it and plays a sound. heldIn
 * reports which hand holds a fan, and the tooltip shows the current state.
 */
package net.fendaza.addon;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * The paper fan used by Paper Manipulation. Right-click folds it open or shut.
 */
public class PaperFanItem extends Item {

    public static final String OPEN_TAG = "Open";

    public PaperFanItem(Properties props) { super(props); }

    // --- state helpers -------------------------------------------------------

    public static boolean isOpen(ItemStack stack) {
        // Null stacks, non-fan stacks and stacks with no tag all read as folded; the tag check
        // comes before the flag is read.
        return stack != null && stack.m_41720_() instanceof PaperFanItem
                && stack.m_41782_() && stack.m_41783_().m_128471_(OPEN_TAG);
    }

    public static void setOpen(ItemStack stack, boolean open) {
        stack.m_41784_().m_128379_(OPEN_TAG, open);
    }

    @Nullable
    public static InteractionHand heldIn(LivingEntity e) {
        // The main hand is checked first, so it wins when both hands hold a fan; null means
        // neither hand holds one.
        if (e.m_21205_().m_41720_() instanceof PaperFanItem)
            return InteractionHand.MAIN_HAND;
        if (e.m_21206_().m_41720_() instanceof PaperFanItem)
            return InteractionHand.OFF_HAND;
        return null;
    }

    // --- folding ------------------------------------------------------------

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Both client and server flip the flag, so the client shows the new state without waiting
        // for the server.
        boolean open = !isOpen(stack);
        setOpen(stack, open);
        // The sound plays only on the server; a null player means everyone nearby hears it, the
        // user included.
        if (!level.f_46443_) {
            level.m_5594_(null, player.m_20183_(),
                    open ? SoundEvents.f_11713_ : SoundEvents.f_11678_,
                    SoundSource.PLAYERS, 0.7f, open ? 1.5f : 1.1f);
        }
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    /** Unfolding mid-swing must not reset the animation. */
    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        // Only a slot change or a different item triggers the re-equip animation, so flipping the
        // Open flag alone leaves the swing alone.
        return slotChanged || !oldStack.m_150930_(newStack.m_41720_());
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level,
                        List<Component> tooltip, TooltipFlag flag) {
        // Lines use § colour codes; the second line changes with the fan's current state.
        tooltip.add(Component.m_237113_("§7Right-click to fold or unfold"));
        tooltip.add(Component.m_237113_(isOpen(stack) ? "§fUnfolded" : "§8Folded"));
        tooltip.add(Component.m_237113_("§5Used by Paper Manipulation"));
    }
}
