// Stand-in for the host (Minecraft), not its code: the client's connection; its player list
// follows the server's online players.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public class ClientPacketListener {
    private final Map<UUID, PlayerInfo> infos = new HashMap<>();

    /** getPlayerInfo: null when no such player is online. */
    public PlayerInfo m_104949_(UUID id) {
        ServerPlayer online = standin.Host.server().m_6846_().m_11259_(id);
        if (online == null) {
            infos.remove(id);
            return null;
        }
        return infos.computeIfAbsent(id, k -> new PlayerInfo(online.m_36316_()));
    }
}
