/*
 * Registers four CrazyWeaponItem items during Forge's RegisterEvent on the mod bus and keeps each
 * one in a static field for other code to read. All four share the same properties. Each is told
 * which CrazySlots.Weapon it is, and a flag marks the big scythe. The fields stay null until this
 * event has run for the item registry.
 */
package net.fendaza.addon;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

/**
 * Registers the Crazy Slots weapon items.
 */
@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class CrazySlotsItems {
    private CrazySlotsItems() {}

    public static Item SCYTHE;
    /** The big scythe variant. */
    public static Item SCYTHE_BIG;
    public static Item STAFF;
    public static Item CARBINE;

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        // RegisterEvent fires once per registry. Passing the ITEMS key means the lambda runs only
        // when the item registry is being filled.
        event.register(ForgeRegistries.Keys.ITEMS, helper -> {
            SCYTHE = new CrazyWeaponItem(
                    new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC),
                    CrazySlots.Weapon.SCYTHE, false);

            // Same weapon value as SCYTHE. The true flag is the only thing that separates the big
            // variant.
            SCYTHE_BIG = new CrazyWeaponItem(
                    new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC),
                    CrazySlots.Weapon.SCYTHE, true);

            STAFF = new CrazyWeaponItem(
                    new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC),
                    CrazySlots.Weapon.STAFF, false);

            CARBINE = new CrazyWeaponItem(
                    new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC),
                    CrazySlots.Weapon.CARBINE, false);

            // Saved stacks and commands refer to items by these ids, so renaming one separates the
            // item from stacks saved under the old id.
            helper.register(ResourceLocation.fromNamespaceAndPath("fendaza", "crazy_scythe"), SCYTHE);
            helper.register(ResourceLocation.fromNamespaceAndPath("fendaza", "crazy_scythe_big"), SCYTHE_BIG);
            helper.register(ResourceLocation.fromNamespaceAndPath("fendaza", "crazy_staff"), STAFF);
            helper.register(ResourceLocation.fromNamespaceAndPath("fendaza", "crazy_carbine"), CARBINE);
        });
    }
}
