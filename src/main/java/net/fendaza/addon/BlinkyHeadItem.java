/*
 * Item behind the Blinky head: using it begins a continuous hold only when Blinky.isOwnHead
 * accepts the stack for this player, and each server-side call during that hold forwards the
 * player to Blinky.suckTick. It also limits the re-equip animation to real item or slot changes
 * and builds a tooltip that names the owner from the stack's tag.
 */
package net.fendaza.addon;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** Holding right-click sucks up blocks; attacks are handled by {@link BlinkyEvents}.
 *  Only the owner can use the head. */
public class BlinkyHeadItem extends Item {
    public BlinkyHeadItem(Properties props) { super(props); }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Anyone but the owner gets the stack back before m_6672_ is called, so no hold begins and
        // nothing is sucked up.
        if (!Blinky.isOwnHead(stack, player)) return InteractionResultHolder.m_19098_(stack);
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override public int m_8105_(ItemStack stack) { return 72000; }
    @Override public UseAnim m_6164_(ItemStack stack) { return UseAnim.NONE; }

    @Override
    public void m_5929_(Level level, LivingEntity user, ItemStack stack, int remaining) {
        // Client-side levels and users that are not a ServerPlayer stop here, so suckTick only
        // ever receives a ServerPlayer.
        if (level.f_46443_ || !(user instanceof ServerPlayer sp)) return;
        Blinky.suckTick(sp);
    }

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        // The same item in the same slot returns false even when its tag changed, so updates to
        // the head's data do not replay the animation.
        return slotChanged || !oldStack.m_150930_(newStack.m_41720_());
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tip, TooltipFlag flag) {
        // The owner line is added only when the stack has a tag holding "OwnerName"; the three
        // usage lines are always added.
        if (stack.m_41782_() && stack.m_41783_().m_128441_("OwnerName"))
            tip.add(Component.m_237113_("\u00a77Blinky of " + stack.m_41783_().m_128461_("OwnerName")));
        tip.add(Component.m_237113_("\u00a78Hold right-click: suck up blocks (no drops)"));
        tip.add(Component.m_237113_("\u00a78Attack: swing the head and bite"));
        tip.add(Component.m_237113_("\u00a78Z: Exsanguinate whoever it bit"));
    }
}
