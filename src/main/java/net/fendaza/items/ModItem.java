/*
 * Registers two items through a DeferredRegister under the "fendaza" namespace: a block item for
 * ModBlocks.WATER_GLASS_BLOCK and a spawn egg for ModEntities.NEN_MASTER. The suppliers run only
 * when the register fires, so register(eventBus) must be called with the mod event bus for either
 * item to exist.
 */
package net.fendaza.items;

import net.fendaza.block.ModBlocks;
import net.fendaza.entity.ModEntities;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModItem {
        public static final DeferredRegister<Item> ITEM = DeferredRegister.create(ForgeRegistries.ITEMS, "fendaza");
        /**
         * The block is fetched inside the supplier, so WATER_GLASS_BLOCK has to be registered by
         * the time items are built.
         */
        public static final RegistryObject<Item> NEN_GLASS = ITEM.register("nen_glass",
                () -> new BlockItem(ModBlocks.WATER_GLASS_BLOCK.get(), new Item.Properties().m_41487_(1)));
        public static final RegistryObject<Item> NEN_MASTER_SPAWN_EGG = ITEM.register("nen_master_spawn_egg",
                () -> new ForgeSpawnEggItem(ModEntities.NEN_MASTER, 0xFFFFFF, 0xFFFFFF, new Item.Properties()));
        public static void register(IEventBus eventBus) {
       ITEM.register(eventBus);

}}
