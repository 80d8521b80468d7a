package net.fendaza.addon;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps the Nen dimension safe: no block breaking or placing outside creative, no
 * explosion damage, no master-key drops on a player's death, and a captive can't pearl
 * or chorus out. A player who dies, logs in outside the dimension, or leaves it is
 * forgotten as captive.
 */
@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class HideSeekEvents {
    private HideSeekEvents() {}

    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent e) {
        // Creative players may still build or break there; everyone else is blocked.
        if (NenRooms.isNen((Level) e.getLevel()) && !e.getPlayer().m_7500_()) e.setCanceled(true);
    }

    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent e) {
        // Non-player placers, such as mobs, are always blocked in the dimension.
        if (NenRooms.isNen((Level) e.getLevel()) && !(e.getEntity() instanceof Player p && p.m_7500_())) {
            e.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Detonate e) {
        // Clearing the affected blocks keeps the explosion's other effects but leaves every block
        // standing.
        if (NenRooms.isNen(e.getLevel())) e.getAffectedBlocks().clear();
    }

    private static boolean captive(Entity en) {
        // An entity with no server, as on the client side, never counts as captive.
        return en.m_20194_() != null
                && NenRooms.get(en.m_20194_()).isCaptive(en.m_20148_());
    }

    @SubscribeEvent
    public static void onPearl(EntityTeleportEvent.EnderPearl e) {
        if (captive(e.getPlayer())) e.setCanceled(true);
    }

    @SubscribeEvent
    public static void onChorus(EntityTeleportEvent.ChorusFruit e) {
        if (captive(e.getEntity())) e.setCanceled(true);
    }

    @SubscribeEvent
    public static void onDrops(LivingDropsEvent e) {
        if (e.getEntity() instanceof Player) {
            // A player's death never drops a master key.
            e.getDrops().removeIf(i -> i.m_32055_().m_41720_() instanceof MasterKeyItem);
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer sp) || sp.m_20194_() == null) return;
        // Death frees the captive in any dimension.
        NenRooms.get(sp.m_20194_()).forget(sp.m_20148_());
    }

    /** A player who logs in outside the Nen dimension is no longer a captive. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer sp) || sp.m_20194_() == null) return;
        // Logging in inside the dimension keeps captive status, since the player is still held
        // there.
        if (NenRooms.isNen(sp.m_9236_())) return;   // still standing in the realm: leave it be
        NenRooms.get(sp.m_20194_()).forget(sp.m_20148_());
    }

    /** A captive who leaves the Nen dimension some other way is simply free. */
    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        // Only departures from the Nen dimension count; arriving there leaves captive status
        // unchanged.
        if (e.getFrom().equals(NenRooms.DIM) && e.getEntity() instanceof ServerPlayer sp
                && sp.m_20194_() != null) {
            NenRooms rooms = NenRooms.get(sp.m_20194_());
            if (rooms.isCaptive(sp.m_20148_())) rooms.forget(sp.m_20148_());
        }
    }
}
