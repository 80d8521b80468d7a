// Stand-in for the host (Forge), not its code: an item's client-side extras (here its custom item renderer).
package net.minecraftforge.client.extensions.common;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;

/**
 * Abstract here; Forge's default returns the vanilla item renderer.
 */
public interface IClientItemExtensions {
    /** getCustomRenderer: the renderer that draws the item. */
    BlockEntityWithoutLevelRenderer getCustomRenderer();
}
