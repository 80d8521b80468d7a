// Stand-in for the host (Minecraft), not its code: the view volume; culling is inert.
package net.minecraft.client.renderer.culling;

public class Frustum {
}
