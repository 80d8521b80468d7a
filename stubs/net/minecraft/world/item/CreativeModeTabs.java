// Stand-in for the host (Minecraft), not its code: the keys of the vanilla creative tabs the mod fills.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class CreativeModeTabs {
    /** building blocks */
    public static final ResourceKey<CreativeModeTab> f_256788_ = key("building_blocks");
    /** combat */
    public static final ResourceKey<CreativeModeTab> f_256797_ = key("combat");
    /** tools and utilities */
    public static final ResourceKey<CreativeModeTab> f_256869_ = key("tools_and_utilities");
    /** spawn eggs */
    public static final ResourceKey<CreativeModeTab> f_256731_ = key("spawn_eggs");

    private CreativeModeTabs() {}

    private static ResourceKey<CreativeModeTab> key(String id) {
        return ResourceKey.m_135785_(ResourceKey.standinRegistryKey(new ResourceLocation("creative_mode_tab")),
                new ResourceLocation("minecraft", id));
    }
}
