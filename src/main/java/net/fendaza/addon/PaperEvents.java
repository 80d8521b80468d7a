/*
 * Forwards Forge game events to PaperManipulation: once per server tick, on any living entity's
 * death, on player logout, and when the server stops. A player's death or logout clears that
 * player's state, and a server stop resets everything.
 */
package net.fendaza.addon;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PaperEvents {

    private PaperEvents() {}

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent e) {
        // Server ticks fire in both START and END phases; skipping START keeps serverTick to one
        // call per tick.
        if (e.phase != TickEvent.Phase.END) return;
        PaperManipulation.serverTick(ServerLifecycleHooks.getCurrentServer());
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent e) {
        // Every dying entity, player or not, is passed on first; a dying player's own state is
        // cleared only afterwards.
        PaperManipulation.onDeath(e.getEntity());
        if (e.getEntity() instanceof ServerPlayer sp) PaperManipulation.clear(sp);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (e.getEntity() instanceof ServerPlayer sp) PaperManipulation.clear(sp);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent e) {
        PaperManipulation.reset();
    }
}
