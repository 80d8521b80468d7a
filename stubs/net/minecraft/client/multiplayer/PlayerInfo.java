// Stand-in for the host (Minecraft), not its code: an online player's profile as the client knows
// it; no skin textures are downloaded, so the skin is the default one for the UUID.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;

public class PlayerInfo {
    private final GameProfile profile;

    public PlayerInfo(GameProfile profile) {
        this.profile = profile;
    }

    /** getSkinLocation */
    public ResourceLocation m_105337_() {
        return DefaultPlayerSkin.m_118627_(profile.getId());
    }

    /** getModelName */
    public String m_105336_() {
        return DefaultPlayerSkin.m_118629_(profile.getId());
    }
}
