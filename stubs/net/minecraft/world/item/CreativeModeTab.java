// Stand-in for the host (Minecraft), not its code: a creative inventory tab (only its key is used here).
package net.minecraft.world.item;

public class CreativeModeTab {
    private CreativeModeTab() {}
}
