// Stand-in for the host (Minecraft), not its code: whether a tooltip shows the advanced lines (tooltips are only
// drawn, so nothing asks here).
package net.minecraft.world.item;

public interface TooltipFlag {
}
