// Stand-in for the host (Minecraft), not its code: whether a tooltip shows the advanced lines.
package net.minecraft.world.item;

public interface TooltipFlag {
    boolean standinAdvanced();

    TooltipFlag standinNormal = () -> false;
}
