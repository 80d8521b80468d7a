/*
 * Creates the playing card item inside the item registry event, stores it in a shared static field
 * for other code to use, and lists it in one creative tab.
 */
package net.fendaza.addon;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

/** Registers the playing card item and adds it to its creative tab. */
@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class GumItems {
    private GumItems() {}

    /**
     * Stays null until the item registry event runs; GumCards.giveBack builds card stacks from it,
     * so registration must come first.
     */
    public static Item PLAYING_CARD;

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(ForgeRegistries.Keys.ITEMS, helper -> {
            PLAYING_CARD = new PlayingCardItem(new Item.Properties().m_41487_(64));
            helper.register(ResourceLocation.fromNamespaceAndPath("fendaza", "playing_card"),
                    PLAYING_CARD);
        });
    }

    @SubscribeEvent
    public static void creativeTab(BuildCreativeModeTabContentsEvent e) {
        // The null check skips the tab entry if registration has not yet filled the field.
        if (e.getTabKey() == CreativeModeTabs.f_256797_ && PLAYING_CARD != null)
            e.m_246326_(PLAYING_CARD);
    }
}
