// Stand-in for the host (Minecraft + Forge), not its code: the server side of a player: its server and
// connection, teleport between the server's levels (PlayerChangedDimensionEvent), respawn point, death
// message and respawn after death, what survives a respawn, tracking of entities (StartTracking).
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.Set;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class ServerPlayer extends Player {
    /** server */
    public final MinecraftServer f_8924_;
    /** connection */
    public ServerGamePacketListenerImpl f_8906_;
    private boolean disconnected;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, null, 0, profile);
        this.f_8924_ = server;
    }

    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); }

    /** hasDisconnected */
    public boolean m_9232_() { return disconnected; }
    public void standinSetDisconnected() { disconnected = true; }

    /** getRespawnPosition: there are no beds or anchors here, so none is set (null: the world spawn). */
    @Nullable public BlockPos m_8961_() { return null; }
    /** getRespawnDimension: the overworld, where the world spawn is. */
    public ResourceKey<Level> m_8963_() { return f_8924_.m_129783_().m_46472_(); }

    /** teleportTo(level, ...): moves to the level (PlayerChangedDimensionEvent when it changes) and there. */
    public void m_8999_(ServerLevel to, double x, double y, double z, float yRot, float xRot) {
        m_264318_(to, x, y, z, Set.of(), yRot, xRot);
    }

    @Override
    protected void standinChangeLevel(ServerLevel to) {
        ResourceKey<Level> from = m_9236_().m_46472_();
        super.standinChangeLevel(to); // ends in to.standinAdd: this player starts tracking what is there
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from, to.m_46472_()));
    }

    /** The player starts seeing an entity: startSeenByPlayer, then PlayerEvent.StartTracking. */
    public void standinStartTracking(Entity e) {
        e.m_6457_(this);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.StartTracking(this, e));
    }

    @Override
    public void m_6667_(DamageSource source) {
        boolean wasDead = f_20890_;
        super.m_6667_(source);
        // This broadcasts to every player, while the game also sends a combat-kill packet and
        // follows the team's death-message visibility.
        if (!wasDead && f_20890_ && m_9236_().m_46469_().m_46207_(GameRules.f_46142_)) {
            f_8924_.m_6846_().m_240416_(m_21231_().m_19293_(), false);
        }
    }

    /** After 20 ticks dead, the server respawns the player. */
    @Override
    protected void standinTickDeath() {
        // Respawns on its own after 20 ticks dead, while the game waits for the client to ask for
        // the respawn.
        if (++f_20919_ >= 20 && !m_213877_() && !disconnected) {
            f_8924_.m_6846_().standinRespawn(this);
        }
    }

    /** restoreFrom: what a respawned (or returning) player keeps of the old one. */
    public void standinRestoreFrom(ServerPlayer old, boolean keepEverything) {
        boolean keepInventory = m_9236_().m_46469_().m_46207_(GameRules.standinKeepInventory);
        if (keepEverything || keepInventory || old.m_5833_()) {
            m_150109_().standinReplaceWith(old.m_150109_());
            standinExperienceLevel = old.standinExperienceLevel;
            standinTotalExperience = old.standinTotalExperience;
            standinExperienceProgress = old.standinExperienceProgress;
        }
        if (keepEverything) {
            m_21153_(old.m_21223_());
            standinFood.standinCopyFrom(old.standinFood);
            f_19804_.standinCopyFrom(old.f_19804_);
        }
        m_150110_().standinCopyFrom(old.m_150110_());
        for (int i = 0; i < old.m_36327_().m_6643_(); i++) m_36327_().standinSetItem(i, old.m_36327_().m_8020_(i));
        standinSetUUID(old.m_20148_());
        CompoundTag oldData = old.getPersistentData();
        if (oldData.m_128441_("PlayerPersisted")) getPersistentData().m_128365_("PlayerPersisted", oldData.m_128469_("PlayerPersisted").m_6426_());
    }
}
