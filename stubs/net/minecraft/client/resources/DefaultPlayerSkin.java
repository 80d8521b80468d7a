// Stand-in for the host (Minecraft), not its code: the two built-in skins (wide Steve, slim Alex), chosen by the
// player's UUID.
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public class DefaultPlayerSkin {
    private static boolean slim(UUID id) {
        return (id.hashCode() & 1) == 1;
    }

    /** getDefaultSkin */
    public static ResourceLocation m_118627_(UUID id) {
        return new ResourceLocation("minecraft", slim(id) ? "textures/entity/alex.png" : "textures/entity/steve.png");
    }

    /** getSkinModelName: "slim" or "default" */
    public static String m_118629_(UUID id) {
        return slim(id) ? "slim" : "default";
    }
}
