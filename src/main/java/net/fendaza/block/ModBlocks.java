/*
 * Registers one block with Forge under the "fendaza" namespace: the supplier builds a
 * NenWaterGlassBlock only when the deferred register fires, and "nen_glass", not the field name,
 * is the id stored in worlds.
 */
package net.fendaza.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModBlocks {

    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "fendaza");

    /**
     * Other code reaches the registered block through this handle once registration has run; the
     * chained property calls are kept exactly as written.
     */
    public static final RegistryObject<Block> WATER_GLASS_BLOCK =
            BLOCKS.register("nen_glass",
                    () -> new NenWaterGlassBlock(BlockBehaviour.Properties.m_284310_()
                            .m_60955_()
                            .m_60978_(0.5f)));

}
