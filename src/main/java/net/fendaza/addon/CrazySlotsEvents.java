/*
 * Forge event handlers that pass game events on to CrazySlots. Each server tick drives
 * CrazySlots.serverTick. Tosses and death drops are filtered so rolled weapons stay out of the
 * world. Death, respawn and logout of server players are forwarded. On login, Chimera Ant tags are
 * reapplied from NenAddonData. When the server stops, CrazySlots is reset.
 */
package net.fendaza.addon;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CrazySlotsEvents {
    private CrazySlotsEvents() {}

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // ServerTickEvent fires in both the START and END phases, so filtering to END runs
        // serverTick once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        CrazySlots.serverTick(ServerLifecycleHooks.getCurrentServer());
    }

    /** Rolled weapons can't be tossed. */
    @SubscribeEvent
    public static void onToss(ItemTossEvent event) {
        if (CrazySlots.isWeapon(event.getEntity().m_32055_())) {
            // Cancelling the toss keeps the item out of the world; it is handed back to the player.
            event.setCanceled(true);
            ItemHandlerHelper.giveItemToPlayer(event.getPlayer(), event.getEntity().m_32055_());
        }
    }

    /** Rolled weapons are stripped from death drops. */
    @SubscribeEvent
    public static void onDrops(LivingDropsEvent event) {
        // This fires for every living entity, not only players. stripWeaponDrops decides which
        // stacks to remove.
        CrazySlots.stripWeaponDrops(event.getDrops());
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Only server players are forwarded; deaths of other entities are ignored here.
        if (event.getEntity() instanceof ServerPlayer sp) CrazySlots.onDeath(sp);
    }

    /** LOWEST, so this runs after the other respawn handlers. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) CrazySlots.onRespawn(sp);
    }

    /** Reapplies the Chimera Ant tags on login. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            // Only players whose NenAddonData has the chimera flag set get the tags; for everyone
            // else nothing happens.
            if (NenAddonData.get(sp).chimera) CrazySlots.applyChimeraTags(sp);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) CrazySlots.onLogout(sp);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Runs after the server has stopped, so no serverTick call can happen while reset is
        // clearing state.
        CrazySlots.reset();
    }
}
