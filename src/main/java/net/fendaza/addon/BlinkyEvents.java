package net.fendaza.addon;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.server.ServerLifecycleHooks;

/** Routes input and cleanup for the Blinky head. Punching blocks while holding
 *  the head is cancelled. */
@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BlinkyEvents {
    private BlinkyEvents() {}

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent e) {
        // Runs only in the END phase. Without the phase check, serverTick would run twice per
        // tick.
        if (e.phase == TickEvent.Phase.END) Blinky.serverTick(ServerLifecycleHooks.getCurrentServer());
    }

    /** Melee while holding the head = swing Blinky instead of the player's attack. */
    @SubscribeEvent
    public static void onAttackEntity(AttackEntityEvent e) {
        // Anything but a server-side ServerPlayer returns early and keeps its normal attack.
        if (e.getEntity().m_9236_().m_5776_() || !(e.getEntity() instanceof ServerPlayer sp)) return;
        if (!Blinky.holdingHead(sp)) return;
        // Cancelling drops the player's own hit, so Blinky's swing replaces it rather than adding
        // to it.
        e.setCanceled(true);
        Blinky.swingLight(sp);
    }

    @SubscribeEvent
    public static void onPunchBlock(PlayerInteractEvent.LeftClickBlock e) {
        // This has no side or player-type check, so any player holding the head can never break
        // blocks by punching.
        if (Blinky.holdingHead(e.getEntity())) e.setCanceled(true);
    }

    /** The head can never be tossed. */
    @SubscribeEvent
    public static void onToss(ItemTossEvent e) {
        if (Blinky.isHead(e.getEntity().m_32055_())) {
            e.setCanceled(true);
            // The tossed stack is already out of the inventory, so hand it back.
            ItemHandlerHelper.giveItemToPlayer(e.getPlayer(), e.getEntity().m_32055_());
        }
    }

    /** The head never drops on death. */
    @SubscribeEvent
    public static void onDrops(LivingDropsEvent e) { Blinky.stripHeadDrops(e.getDrops()); }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent e) {
        // Clearing on death as well as logout means no Blinky state outlives the player.
        if (e.getEntity() instanceof ServerPlayer sp) Blinky.clear(sp);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (e.getEntity() instanceof ServerPlayer sp) Blinky.clear(sp);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer sp) Blinky.onLogin(sp);
    }

    /**
     * Wiping all state on stop keeps it from carrying into the next server started in the same
     * process.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent e) { Blinky.reset(); }
}
