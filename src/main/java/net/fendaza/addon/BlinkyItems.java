/*
 * Registers the single Blinky head item under "fendaza:blinky" on the mod event bus, creating it
 * inside the item-registry callback and publishing it through a static field.
 */
package net.fendaza.addon;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

/** Registers the Blinky head item. */
@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class BlinkyItems {
    private BlinkyItems() {}

    /**
     * Stays null until the ITEMS registration callback runs, so any code that reads it earlier
     * gets null.
     */
    public static Item HEAD;

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(ForgeRegistries.Keys.ITEMS, helper -> {
            HEAD = new BlinkyHeadItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC));
            helper.register(ResourceLocation.fromNamespaceAndPath("fendaza", "blinky"), HEAD);
        });
    }
}
