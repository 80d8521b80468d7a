/*
 * Subscribes to Forge game-bus events and forwards them to Hakoware: the end of each server tick,
 * every hurt event at LOWEST priority, deaths, logouts and server shutdown. It keeps no state of
 * its own.
 */
package net.fendaza.addon;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class HakowareEvents {

    private HakowareEvents() {
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent e) {
        // Only the END phase is handled, so Hakoware ticks once per server tick. serverTick
        // ignores a null server.
        if (e.phase == TickEvent.Phase.END) {
            Hakoware.serverTick(ServerLifecycleHooks.getCurrentServer());
        }
    }

    /** Loans go out, payments come back. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onHurt(LivingHurtEvent e) {
        // Lowest priority means the amount seen is what earlier handlers left, and the cancel here
        // still stops the damage.
        Hakoware.onHurt(e);
    }

    /** A dead debtor's contracts are dropped; a dead creditor loses their state. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent e) {
        // Debtor cleanup runs first, then the dead player's own creditor state, so a player who
        // was both gets both.
        Hakoware.onAnyDeath(e.getEntity());
        if (e.getEntity() instanceof ServerPlayer sp) {
            Hakoware.clear(sp);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (e.getEntity() instanceof ServerPlayer sp) {
            // Logging out ends the player's contracts and removes their A.P.R.s while the player's
            // level can still be reached.
            Hakoware.clear(sp);
        }
    }

    /** Forget all state when the server stops. */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent e) {
        Hakoware.reset();
    }
}
