// Stand-in for the host (Minecraft), not its code: the baked-model store; models and textures are inert, so it holds nothing.
package net.minecraft.client.resources.model;

public class ModelManager {
}
