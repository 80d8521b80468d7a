/*
 * Item class for the Skill Hunter book. On the server, a right-click by the book's owner toggles
 * the book through SkillHunter. Rendering goes through a lazily built BookItemRenderer, and the
 * tooltip reads the OwnerName string from the stack's NBT.
 */
package net.fendaza.addon;

import java.util.List;
import java.util.function.Consumer;

import net.fendaza.addon.client.BookItemRenderer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import org.jetbrains.annotations.Nullable;

/**
 * The Skill Hunter book. Right-clicking the owner's own book opens it;
 * right-clicking again closes it.
 */
public class SkillHunterBookItem extends Item {
    public SkillHunterBookItem(Item.Properties props) {
        super(props);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // f_46443_ is the level's client-side flag, so the toggle runs only on the server and only
        // when SkillHunter.isOwnerBook accepts this stack for this player; anyone else's click
        // changes nothing.
        if (!level.f_46443_ && player instanceof ServerPlayer sp && SkillHunter.isOwnerBook(stack, sp)) {
            SkillHunter.toggleBook(sp);
        }
        // The stack is handed back unchanged whether or not the toggle ran, with the result chosen
        // by the client flag.
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        // no re-equip animation when only the stack's data changes
        return slotChanged || !oldStack.m_150930_(newStack.m_41720_());
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            private BlockEntityWithoutLevelRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // The renderer is built on the first request and cached in this anonymous
                // extension, so one BookItemRenderer serves every later render of the item.
                if (renderer == null) {
                    Minecraft mc = Minecraft.m_91087_();
                    renderer = new BookItemRenderer(mc.m_167982_(), mc.m_167973_());
                }
                return renderer;
            }
        });
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level,
                        List<Component> tip, TooltipFlag flag) {
        // The tag's presence is checked before m_41783_ is read, so a stack with no NBT or no
        // OwnerName shows only the usage line.
        if (stack.m_41782_() && stack.m_41783_().m_128441_("OwnerName")) {
            tip.add(Component.m_237113_("§7Skill Hunter of " + stack.m_41783_()
                    .m_128461_("OwnerName")));
        }
        tip.add(Component.m_237113_("§8Right-click to open or close"));
    }
}
