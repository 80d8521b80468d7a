// Stand-in for the host (Minecraft), not its code: a server player's connection: vanilla packets to the typing
// player go to the one client (applied at the start of its next tick), and teleports move the player.
package net.minecraft.server.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    private final ServerPlayer player;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) { this.player = player; }

    /** send */
    public void m_9829_(Packet<?> packet) {
        // Packets to any other player are dropped here, unlike the game.
        if (player == standin.Host.player()) Minecraft.m_91087_().standinExecute(packet::standinHandle);
    }

    /** teleport */
    public void m_9774_(double x, double y, double z, float yRot, float xRot) { player.m_7678_(x, y, z, yRot, xRot); }
}
