// Stand-in for the host (Minecraft), not its code: a stack of one item with its count and tag.
package net.minecraft.world.item;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public final class ItemStack {
    private static final Registry<Item> ITEMS = Registry.standinOf(ForgeRegistries.Keys.ITEMS);
    /** EMPTY */
    public static final ItemStack f_41583_ = new ItemStack((ItemLike) null);

    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(ItemLike item) { this(item, 1); }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.standinAsItem();
        this.count = count;
    }

    /** getItem: air for an empty stack. */
    public Item m_41720_() { return m_41619_() ? Items.standinAir : item; }

    /** is(item) */
    public boolean m_150930_(Item other) { return m_41720_() == other; }

    /** isEmpty */
    public boolean m_41619_() { return this == f_41583_ || item == null || item == Items.standinAir || count <= 0; }

    public int standinCount() { return m_41619_() ? 0 : count; }

    public void standinSetCount(int n) { if (this != f_41583_) count = n; }

    public void standinGrow(int n) { standinSetCount(count + n); }

    /** shrink */
    public void m_41774_(int n) { standinSetCount(count - n); }

    public int standinMaxStackSize() { return m_41720_().standinMaxStackSize(); }

    /** copy */
    public ItemStack m_41777_() {
        if (m_41619_()) return f_41583_;
        ItemStack c = new ItemStack(item, count);
        if (tag != null) c.tag = tag.m_6426_();
        return c;
    }

    /** hasTag */
    public boolean m_41782_() { return !m_41619_() && tag != null; }

    /** getTag: null when there is none. */
    public CompoundTag m_41783_() { return tag; }

    /** getOrCreateTag */
    public CompoundTag m_41784_() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    /** setTag */
    public void m_41751_(CompoundTag t) { tag = t; }

    /** The item's translated name (no language files here: the key). */
    public Component standinHoverName() { return Component.m_237110_(m_41720_().standinDescriptionId()); }

    /** The item's own use hook (a right-click with it). */
    public InteractionResultHolder<ItemStack> standinUse(Level level, Player player, InteractionHand hand) {
        return m_41720_().m_7203_(level, player, hand);
    }

    /** The item's hook for a right-click on a block. */
    public InteractionResult standinUseOn(UseOnContext context) { return m_41720_().standinUseOn(context); }

    /** getAttributeModifiers: no item here carries attribute modifiers, so every lookup is empty. */
    public Map<Attribute, Collection<AttributeModifier>> m_41638_(EquipmentSlot slot) {
        return new HashMap<>() {
            @Override public Collection<AttributeModifier> get(Object key) { return getOrDefault(key, List.of()); }
        };
    }

    /** isSameItemSameTags */
    public static boolean m_41728_(ItemStack a, ItemStack b) {
        return a.m_41720_() == b.m_41720_() && (a.m_41619_() && b.m_41619_() || Objects.equals(a.tag, b.tag));
    }

    /** Writes id, Count and tag. */
    public CompoundTag standinSave(CompoundTag out) {
        ResourceLocation id = ITEMS.m_7981_(m_41720_());
        out.m_128359_("id", id == null ? "minecraft:air" : id.toString());
        // Count is written as an int here; Minecraft writes it as a byte.
        out.m_128405_("Count", standinCount());
        if (tag != null) out.m_128365_("tag", tag.m_6426_());
        return out;
    }

    /** A stack read back from what save wrote. */
    public static ItemStack standinOf(CompoundTag in) {
        Item item = ITEMS.standinGet(new ResourceLocation(in.m_128461_("id")));
        if (item == null || item == Items.standinAir) return f_41583_;
        ItemStack s = new ItemStack(item, in.m_128451_("Count"));
        if (in.m_128441_("tag")) s.tag = in.m_128469_("tag").m_6426_();
        return s;
    }

    @Override
    public String toString() { return standinCount() + " " + m_41720_(); }
}
