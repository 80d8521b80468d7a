// Stand-in for the host (Minecraft), not its code: the server's players: look-ups, broadcast messages and the
// respawn of a dead player as a new ServerPlayer.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import org.jetbrains.annotations.Nullable;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    /** getPlayers */
    public List<ServerPlayer> m_11314_() { return players; }

    /** getPlayer by UUID */
    @Nullable
    public ServerPlayer m_11259_(UUID uuid) {
        for (ServerPlayer p : players) if (p.m_20148_().equals(uuid)) return p;
        return null;
    }

    /** broadcastSystemMessage: to every player, in chat or on the action bar. */
    public void m_240416_(Component message, boolean actionBar) {
        for (ServerPlayer p : players) p.m_5661_(message, actionBar);
    }

    public void standinAdd(ServerPlayer player) { players.add(player); }

    public void standinRemove(ServerPlayer player) { players.remove(player); }

    /**
     * Respawns a dead player: a new ServerPlayer (same profile, UUID and id, keeping what a respawned player
     * keeps, the connection moved over) at the world spawn (no respawn point is ever set here) replaces the old
     * one (removed from its level): PlayerEvent.Clone (wasDeath), the new one joins, then PlayerRespawnEvent.
     */
    public ServerPlayer standinRespawn(ServerPlayer old) {
        old.m_142687_(Entity.RemovalReason.KILLED);
        old.m_9236_().standinRemove(old);
        ServerLevel level = server.m_129783_();
        BlockPos at = level.m_220360_();
        ServerPlayer fresh = new ServerPlayer(server, level, old.m_36316_());
        fresh.standinSetId(old.m_19879_());
        fresh.standinRestoreFrom(old, false);
        fresh.f_8906_ = new ServerGamePacketListenerImpl(server, fresh);
        // This always uses the block centre of the world spawn, while the game scatters a player
        // with no respawn point within the spawn radius.
        fresh.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0.0F, 0.0F);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(fresh, old, true));
        players.set(players.indexOf(old), fresh);
        level.m_7967_(fresh);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(fresh, false));
        return fresh;
    }
}
