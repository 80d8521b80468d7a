/*
 * Registers the addon's one item, the Skill Hunter book, when the mod bus fires the item registry
 * event, and publishes it in the static BOOK field. BOOK stays null until that event has run.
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
 * Item registrations owned by the addon.
 */
@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class SkillHunterItems {
    public static Item BOOK;

    private SkillHunterItems() {
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(ForgeRegistries.Keys.ITEMS, helper -> {
            // The item is built inside the callback, so it exists only once the item registry is
            // open; it stacks to 1 and has epic rarity.
            BOOK = new SkillHunterBookItem(new Item.Properties()
                    .m_41487_(1)
                    .m_41497_(Rarity.EPIC));
            helper.register(ResourceLocation.fromNamespaceAndPath("fendaza", "skill_hunter_book"), BOOK);
        });
    }
}
