/*
 * Registers the fan item as fendaza:kallutos_fan during item registration on the mod bus, then
 * adds it to one vanilla creative tab.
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

@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class PaperItems {

    public static Item FAN;

    private PaperItems() {}

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(ForgeRegistries.Keys.ITEMS, helper -> {
            // The fan stacks to 1 with uncommon rarity; FAN stays null until this registry
            // callback runs.
            FAN = new PaperFanItem(new Item.Properties()
                    .m_41487_(1)
                    .m_41497_(Rarity.UNCOMMON));
            helper.register(ResourceLocation.fromNamespaceAndPath("fendaza", "kallutos_fan"), FAN);
        });
    }

    @SubscribeEvent
    public static void creativeTab(BuildCreativeModeTabContentsEvent e) {
        // The null check skips the tab if it is built before the fan was registered.
        if (e.getTabKey() == CreativeModeTabs.f_256869_ && FAN != null) {
            e.m_246326_(FAN);
        }
    }
}
