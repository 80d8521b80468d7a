// Stand-in for the host (Minecraft), not its code: the client's level, a mirror of the server
// level of the same dimension: its blocks and time are copied, and each server entity has a client
// copy made from the same EntityType with the same id and UUID.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    /**
     * Server ids already offered to this level: a copy refused on joining (EntityJoinLevelEvent
     * cancelled) or removed on the client is not made again while the server keeps the entity.
     */
    private final Set<Integer> offered = new HashSet<>();

    public ClientLevel(Level server) {
        super(server.m_46472_(), true, List.of());
        standinMirrorBlocks(server);
    }

    /** entitiesForRendering */
    public Iterable<Entity> m_104735_() {
        return standinEntities();
    }

    /** players: the client's are client players. */
    @Override
    public List<AbstractClientPlayer> m_6907_() {
        List<AbstractClientPlayer> out = new ArrayList<>();
        for (Entity e : standinEntities()) if (e instanceof AbstractClientPlayer p) out.add(p);
        return out;
    }

    /**
     * Copies the server level: time, blocks, then the entities (new ones are copied and added
     * through the level's add, so EntityJoinLevelEvent fires; the ones the server dropped are
     * removed; the rest take the server state). The local player is left to the client.
     */
    public void standinMirror(Level server, Entity localPlayer) {
        gameTime = server.m_46467_();
        dayTime = server.standinDayTime();
        standinMirrorBlocks(server);
        for (Entity se : server.standinEntities()) {
            Entity ce = m_6815_(se.m_19879_());
            if (ce == localPlayer) continue;
            if (ce == null) {
                if (!offered.add(se.m_19879_())) continue;
                ce = standinCopyOf(se);
                if (ce == null) continue;
                ce.standinSetId(se.m_19879_());
                ce.standinSetUUID(se.m_20148_());
                ce.standinMirrorFrom(se);
                m_7967_(ce);
            } else {
                ce.standinMirrorFrom(se);
            }
        }
        for (Entity ce : standinEntities()) {
            if (ce == localPlayer) continue;
            Entity se = server.m_6815_(ce.m_19879_());
            if (se == null || se.m_6095_() != ce.m_6095_()) {
                ce.m_142687_(Entity.RemovalReason.DISCARDED);
                standinRemove(ce);
            }
        }
        offered.removeIf(id -> server.m_6815_(id) == null);
    }

    private Entity standinCopyOf(Entity server) {
        if (server instanceof Player p) return new RemotePlayer(this, p.m_36316_());
        return server.m_6095_().m_20615_(this);
    }

    /** removeEntity: gone from this client only (the server's entity is not offered again). */
    public void m_171642_(int id, Entity.RemovalReason reason) {
        Entity e = m_6815_(id);
        if (e == null) return;
        e.m_142687_(reason);
        standinRemove(e);
    }

    /** Ticks every client entity (the client's share of the game tick). */
    public void standinTick() {
        standinTickEntities();
    }
}
