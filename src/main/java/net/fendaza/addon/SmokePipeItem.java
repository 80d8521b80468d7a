/*
 * Held item that puffs smoke when used, plus a helper that reports which hand holds it. heldIn
 * checks the main hand first, so a pipe in both hands reports MAIN_HAND, and it returns null when
 * neither hand has one. On use, particles and a sound appear only on the server. The method
 * returns the unchanged stack wrapped with the level's side flag. Re-equip animation is limited to
 * real slot or item changes.
 */
package net.fendaza.addon;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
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
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** A smoking pipe; Smoke Manipulation's Hatsu needs it held. */
public class SmokePipeItem extends Item {

    public SmokePipeItem(Properties props) {
        super(props);
    }

    /** Which hand (if any) is currently holding the pipe. */
    @Nullable
    public static InteractionHand heldIn(LivingEntity e) {
        if (e.m_21205_().m_41720_() instanceof SmokePipeItem) return InteractionHand.MAIN_HAND;
        if (e.m_21206_().m_41720_() instanceof SmokePipeItem) return InteractionHand.OFF_HAND;
        return null;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (level instanceof ServerLevel sl) {
            // Puff origin: the m_146892_ point moved half a block along the m_20154_ vector, then
            // lowered 0.15 blocks.
            Vec3 mouth = player.m_146892_().m_82549_(player.m_20154_().m_82490_(0.5)).m_82520_(0, -0.15, 0);
            sl.m_8767_(ParticleTypes.f_123777_, mouth.f_82479_, mouth.f_82480_, mouth.f_82481_, 6, 0.1, 0.05, 0.1, 0.01);
            sl.m_5594_(null, player.m_20183_(), SoundEvents.f_11784_, SoundSource.PLAYERS, 0.5f, 1.4f);
        }
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        // Changes that keep the same item in the same slot do not replay the equip animation.
        return slotChanged || !oldStack.m_150930_(newStack.m_41720_());
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tip, TooltipFlag flag) {
        tip.add(Component.m_237113_("§7A pipe as big as a man's shoulder."));
        tip.add(Component.m_237113_("§5Used by Smoke Manipulation (hold it to use Hatsu)"));
        tip.add(Component.m_237113_("§8Z: Deep Purple - Shift+Z: clones"));
    }
}
