// Stand-in for the host (Minecraft), not its code: the vanilla items the mod names, and the item forms of the
// stand-in's blocks, registered under their vanilla ids when this class initialises.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.registries.ForgeRegistries;

public class Items {
    public static final Item standinAir = register("air", new Item(new Item.Properties()));
    /** bucket */
    public static final Item f_42446_ = register("bucket", new Item(new Item.Properties().m_41487_(16)));
    /** water bucket */
    public static final Item f_42447_ = register("water_bucket", new Item(new Item.Properties().m_41487_(1)));
    /** paper */
    public static final Item f_42516_ = register("paper", new Item(new Item.Properties()));
    /** skeleton skull */
    public static final Item f_42678_ = register("skeleton_skull", new Item(new Item.Properties()));
    /** wither skeleton skull */
    public static final Item f_42679_ = register("wither_skeleton_skull", new Item(new Item.Properties()));
    /** player head */
    public static final Item f_42680_ = register("player_head", new Item(new Item.Properties()));
    /** zombie head */
    public static final Item f_42681_ = register("zombie_head", new Item(new Item.Properties()));
    /** creeper head */
    public static final Item f_42682_ = register("creeper_head", new Item(new Item.Properties()));
    /** piglin head */
    public static final Item f_260451_ = register("piglin_head", new Item(new Item.Properties()));

    static {
        for (Block b : new Block[] {Blocks.standinStone, Blocks.f_50493_, Blocks.standinGrassBlock, Blocks.standinOakLeaves,
                Blocks.standinOakLog, Blocks.f_50542_, Blocks.f_50545_, Blocks.f_50330_, Blocks.f_50450_, Blocks.f_50683_,
                Blocks.f_50684_, Blocks.f_50033_, Blocks.f_50070_}) {
            register(net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_7981_(b).m_135815_(), new BlockItem(b, new Item.Properties()));
        }
    }

    private Items() {}

    private static Item register(String id, Item item) {
        return Registry.standinRegister(ForgeRegistries.Keys.ITEMS, id, item);
    }
}
