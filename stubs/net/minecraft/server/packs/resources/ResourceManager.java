// Stand-in for the host (Minecraft), not its code: the resource manager handed to reload listeners (nothing to read here).
package net.minecraft.server.packs.resources;

public interface ResourceManager {
}
