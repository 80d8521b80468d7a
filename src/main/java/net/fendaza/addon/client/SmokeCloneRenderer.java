package net.fendaza.addon.client;

import java.util.UUID;

import net.fendaza.addon.SmokeCloneEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;

/**
 * Renders the smoke clone through {@link NpcPlayerRenderer}, skinned with its owner's skin and
 * arm model as resolved from the client's {@link PlayerInfo}; falls back to the default skin for
 * the owner's UUID when no player info is available.
 */
public class SmokeCloneRenderer extends NpcPlayerRenderer<SmokeCloneEntity> {
	public SmokeCloneRenderer(EntityRendererProvider.Context ctx) {
		super(ctx, SmokeCloneRenderer::skin, SmokeCloneRenderer::slim);
	}

	private static PlayerInfo info(SmokeCloneEntity e) {
		UUID id = e.ownerId();
		ClientPacketListener conn = Minecraft.m_91087_().m_91403_();
		// Returns null when there is no owner, no connection, or the owner is not in the player
		// list, so callers must fall back.
		return id != null && conn != null ? conn.m_104949_(id) : null;
	}

	private static ResourceLocation skin(SmokeCloneEntity e) {
		PlayerInfo pi = info(e);
		UUID id = e.ownerId();
		// A missing owner id falls back to a fixed UUID, so the default skin is still chosen
		// deterministically.
		return pi != null ? pi.m_105337_() : DefaultPlayerSkin.m_118627_(id == null ? new UUID(0, 0) : id);
	}

	private static boolean slim(SmokeCloneEntity e) {
		PlayerInfo pi = info(e);
		UUID id = e.ownerId();
		String model = pi != null ? pi.m_105336_() : DefaultPlayerSkin.m_118629_(id == null ? new UUID(0, 0) : id);
		// Only the "slim" model name selects slim arms; any other value uses the wide arm model.
		return "slim".equals(model);
	}
}
