// Stand-in for the host (Minecraft), not its code: an item type, with the hooks the host calls when the
// matching thing happens (use, use on a block or a living entity, held use ticks; the tooltip is only drawn).
package net.minecraft.world.item;

import java.util.List;
import java.util.function.Consumer;
import net.minecraft.core.Registry;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.registries.ForgeRegistries;
import org.jetbrains.annotations.Nullable;

public class Item implements ItemLike {
    private static final Registry<Item> ITEMS = Registry.standinOf(ForgeRegistries.Keys.ITEMS);
    private final int maxStackSize;
    private IClientItemExtensions clientExtensions;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        initializeClient(ext -> clientExtensions = ext);
    }

    @Override
    public Item standinAsItem() { return this; }

    /** use: right-click with the item in hand (not aimed at a block or entity, or they passed). */
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // Always passes in this stub, unlike Minecraft, where an edible item starts being eaten.
        return InteractionResultHolder.m_19098_(player.m_21120_(hand));
    }

    /** A right-click on a block with the item. */
    public InteractionResult standinUseOn(UseOnContext context) { return InteractionResult.PASS; }

    /** interactLivingEntity: right-click on a living entity. */
    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /** getUseDuration: ticks of a held use, 0 for none. */
    public int m_8105_(ItemStack stack) { return 0; }

    /** getUseAnimation */
    public UseAnim m_6164_(ItemStack stack) { return UseAnim.NONE; }

    /** onUseTick: each tick of a held use. */
    public void m_5929_(Level level, LivingEntity entity, ItemStack stack, int remainingTicks) {}

    /** appendHoverText */
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {}

    /** Forge: whether the hand re-equips when the held stack changes (drawing only). */
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        return slotChanged || !ItemStack.m_41728_(oldStack, newStack);
    }

    /** Forge: client-side extensions (a custom item renderer); called once, from the constructor, as Forge does on the client. */
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {}

    public int standinMaxStackSize() { return maxStackSize; }

    /** The translation key: item.namespace.path. */
    public String standinDescriptionId() {
        ResourceLocation id = ITEMS.m_7981_(this);
        return id == null ? "item.unregistered" : "item." + id.m_135827_() + "." + id.m_135815_();
    }

    @Override
    public String toString() {
        ResourceLocation id = ITEMS.m_7981_(this);
        return id == null ? getClass().getSimpleName() : id.m_135815_();
    }

    public static class Properties {
        int maxStackSize = 64;

        /** stacksTo */
        public Properties m_41487_(int size) {
            maxStackSize = size;
            return this;
        }

        // Rarity only colours the name where it is drawn, and fire resistance only matters in fire and
        // lava, neither of which is here: both are taken and not kept.
        /** rarity */
        public Properties m_41497_(Rarity r) { return this; }

        /** fireResistant */
        public Properties m_41486_() { return this; }
    }
}
