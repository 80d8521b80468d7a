// Stand-in for the host (Minecraft), not its code: a player on the client, with the skin and
// model name of its player info (the default skin for its UUID when it has none).
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.client.event.ComputeFovModifierEvent;
import net.minecraftforge.common.MinecraftForge;

public abstract class AbstractClientPlayer extends Player {
    /** A player's walking speed, in movement speed units. */
    private static final float WALKING_SPEED = 0.1F;

    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, BlockPos.f_121853_, 0.0F, profile);
    }

    private PlayerInfo info() {
        ClientPacketListener conn = Minecraft.m_91087_().m_91403_();
        return conn == null ? null : conn.m_104949_(m_20148_());
    }

    /** getSkinTextureLocation */
    public ResourceLocation m_108560_() {
        PlayerInfo info = info();
        return info != null ? info.m_105337_() : DefaultPlayerSkin.m_118627_(m_20148_());
    }

    /** getModelName: "default" or "slim". */
    public String m_108564_() {
        PlayerInfo info = info();
        return info != null ? info.m_105336_() : DefaultPlayerSkin.m_118629_(m_20148_());
    }

    /**
     * The field of view modifier of a frame: wider when flying and when faster than walking speed,
     * then ComputeFovModifierEvent.
     */
    public float standinFovModifier() {
        float f = m_150110_().standinFlying ? 1.1F : 1.0F;
        // Divides by a fixed 0.1, where Minecraft uses the abilities' walking speed; the
        // bow-drawing zoom is left out.
        f *= ((float) m_21133_(Attributes.f_22279_) / WALKING_SPEED + 1.0F) / 2.0F;
        if (Float.isNaN(f) || Float.isInfinite(f)) f = 1.0F;
        ComputeFovModifierEvent event = new ComputeFovModifierEvent(this, f);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getNewFovModifier();
    }
}
