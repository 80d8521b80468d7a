/*
 * Registers one smoke block and one pipe item on the mod event bus, then adds the pipe to a single
 * creative tab. Both static fields stay null until their registry callback runs; SmokeJail reads
 * SMOKE_BLOCK and skips building while it is null.
 */
package net.fendaza.addon;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

/**
 * Registers the smoke block and Morel's pipe item, and adds the pipe to a creative tab.
 */
@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class SmokeItems {
    public static Item PIPE;
    public static Block SMOKE_BLOCK;

    private SmokeItems() {}

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        // The lambda runs only when this event fires for the block registry, so the block is
        // created there and not when the class loads.
        event.register(ForgeRegistries.Keys.BLOCKS, h -> {
            SMOKE_BLOCK = new SmokeBlock();
            h.register(ResourceLocation.fromNamespaceAndPath("fendaza", "smoke"), SMOKE_BLOCK);
        });
        event.register(ForgeRegistries.Keys.ITEMS, h -> {
            PIPE = new SmokePipeItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE));
            h.register(ResourceLocation.fromNamespaceAndPath("fendaza", "morels_pipe"), PIPE);
        });
    }

    @SubscribeEvent
    public static void creativeTab(BuildCreativeModeTabContentsEvent e) {
        // If registration never set PIPE, the tab is left without it instead of receiving null.
        if (e.getTabKey() == CreativeModeTabs.f_256869_ && PIPE != null) e.m_246326_(PIPE);
    }
}
