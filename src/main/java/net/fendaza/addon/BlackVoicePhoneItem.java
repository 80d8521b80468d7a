/*
 * Builds the phone's tooltip: an owner line when the stack's tag holds an OwnerName entry, then
 * two fixed control hints that every phone shows.
 */
package net.fendaza.addon;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** The Black Voice phone; the tooltip shows the owner's name and the controls. */
public class BlackVoicePhoneItem extends Item {
    public BlackVoicePhoneItem(Properties props) {
        super(props);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tip, TooltipFlag flag) {
        // The tag is tested before it is read, so a phone with no tag or no OwnerName entry just
        // skips the owner line.
        if (stack.m_41782_() && stack.m_41783_().m_128441_("OwnerName")) {
            tip.add(Component.m_237113_("§7Black Voice of " + stack.m_41783_().m_128461_("OwnerName")));
        }
        tip.add(Component.m_237113_("§8Right-click someone: plant an antenna"));
        tip.add(Component.m_237113_("§8Shift+Z: take over an antenna'd body, Z: come back"));
    }
}
