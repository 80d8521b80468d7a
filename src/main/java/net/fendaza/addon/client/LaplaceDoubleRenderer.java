/*
 * Draws the double through NpcPlayerRenderer, which takes the skin and the arm-model choice as
 * per-entity functions. Both look up the owner's PlayerInfo on the current connection. With no
 * info they fall back to the default skin for the owner's UUID, or for an all-zero UUID when there
 * is no owner.
 */
package net.fendaza.addon.client;

import java.util.UUID;

import net.fendaza.addon.LaplaceDoubleEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;

/** Draws the double with the player model, wearing its owner's skin and arm model. */
public class LaplaceDoubleRenderer extends NpcPlayerRenderer<LaplaceDoubleEntity> {

    public LaplaceDoubleRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, LaplaceDoubleRenderer::skin, LaplaceDoubleRenderer::slim);
    }

    private static PlayerInfo info(LaplaceDoubleEntity e) {
        UUID id = e.ownerId();
        ClientPacketListener conn = Minecraft.m_91087_().m_91403_();
        // Null when there is no owner or no connection, and the callers then use the default skin.
        return id == null || conn == null ? null : conn.m_104949_(id);
    }

    private static ResourceLocation skin(LaplaceDoubleEntity e) {
        PlayerInfo pi = info(e);
        UUID id = e.ownerId();
        return pi != null ? pi.m_105337_() : DefaultPlayerSkin.m_118627_(id == null ? new UUID(0, 0) : id);
    }

    private static boolean slim(LaplaceDoubleEntity e) {
        PlayerInfo pi = info(e);
        UUID id = e.ownerId();
        String model = pi != null ? pi.m_105336_() : DefaultPlayerSkin.m_118629_(id == null ? new UUID(0, 0) : id);
        // Any model string other than "slim" gives wide arms.
        return "slim".equals(model);
    }
}
