/*
 * Registers the Master Key item during the item RegisterEvent on the mod event bus, then lists it
 * in one creative tab. KEY stays null until that registration has run.
 */
package net.fendaza.addon;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

/**
 * The Master Key item and its creative-tab entry.
 */
@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class HideSeekItems {
    private HideSeekItems() {}

    /**
     * This is null until the ITEMS registration callback runs; creativeTab checks for that before
     * adding the item.
     */
    public static Item KEY;

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(ForgeRegistries.Keys.ITEMS, helper -> {
            KEY = new MasterKeyItem(new Item.Properties()
                    .m_41487_(1).m_41497_(Rarity.RARE).m_41486_());
            helper.register(ResourceLocation.fromNamespaceAndPath("fendaza", "master_key"), KEY);
        });
    }

    @SubscribeEvent
    public static void creativeTab(BuildCreativeModeTabContentsEvent e) {
        // Only the tab whose key matches this one registry key gets the item, and only after KEY
        // has been set, so a tab event that fires earlier adds nothing.
        if (e.getTabKey() == CreativeModeTabs.f_256869_ && KEY != null) e.m_246326_(KEY);
    }
}
