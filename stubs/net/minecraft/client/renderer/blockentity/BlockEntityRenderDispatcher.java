// Stand-in for the host (Minecraft), not its code: the block-entity renderer registry; the mod registers none,
// so it holds nothing.
package net.minecraft.client.renderer.blockentity;

public class BlockEntityRenderDispatcher {
}
