// Stand-in for the host (Minecraft), not its code: the vanilla blocks the mod names and the flat ground is made of,
// registered under their vanilla ids when this class initialises.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Registers a few vanilla blocks under their vanilla ids with vanilla strengths, but every one
 * except water is a plain Block here, unlike vanilla. So magma, campfires, berry bushes, cobwebs,
 * powder snow and wither roses neither hurt nor slow entities, and the log has no axis.
 */
public class Blocks {
    /** air */
    public static final Block f_50016_ = register("air", new Block(Properties.m_284310_().standinNoCollision()));
    public static final Block standinStone = register("stone", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /** dirt */
    public static final Block f_50493_ = register("dirt", new Block(Properties.m_284310_().m_60978_(0.5F)));
    public static final Block standinGrassBlock = register("grass_block", new Block(Properties.m_284310_().m_60978_(0.6F)));
    public static final Block standinWater = register("water", new LiquidBlock(Properties.m_284310_().m_60978_(100.0F)));
    public static final Block standinOakLeaves = register("oak_leaves", new Block(Properties.m_284310_().m_60978_(0.2F).m_60955_()));
    public static final Block standinOakLog = register("oak_log", new Block(Properties.m_284310_().m_60978_(2.0F)));
    /** white concrete */
    public static final Block f_50542_ = register("white_concrete", new Block(Properties.m_284310_().m_60978_(1.8F)));
    /** light blue concrete */
    public static final Block f_50545_ = register("light_blue_concrete", new Block(Properties.m_284310_().m_60978_(1.8F)));
    /** redstone block */
    public static final Block f_50330_ = register("redstone_block", new Block(Properties.m_284310_().m_60913_(5.0F, 6.0F)));
    /** magma block */
    public static final Block f_50450_ = register("magma_block", new Block(Properties.m_284310_().m_60978_(0.5F)));
    /** campfire */
    public static final Block f_50683_ = register("campfire", new Block(Properties.m_284310_().m_60978_(2.0F).m_60955_()));
    /** soul campfire */
    public static final Block f_50684_ = register("soul_campfire", new Block(Properties.m_284310_().m_60978_(2.0F).m_60955_()));
    /** sweet berry bush */
    public static final Block f_50685_ = register("sweet_berry_bush", new Block(Properties.m_284310_().standinNoCollision()));
    /** cobweb */
    public static final Block f_50033_ = register("cobweb", new Block(Properties.m_284310_().m_60978_(4.0F).standinNoCollision()));
    /** powder snow */
    public static final Block f_152499_ = register("powder_snow", new Block(Properties.m_284310_().m_60978_(0.25F).standinNoCollision()));
    /** wither rose */
    public static final Block f_50070_ = register("wither_rose", new Block(Properties.m_284310_().standinNoCollision()));

    private Blocks() {}

    private static Block register(String id, Block block) {
        return Registry.standinRegister(ForgeRegistries.Keys.BLOCKS, id, block);
    }
}
