/*
 * Drives NenStitches from Forge game-bus events for the "fendaza" mod. NenStitches.tick runs on
 * each server player tick, and NenStitches.clear runs when a server player dies or logs out.
 */
package net.fendaza.addon;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Per-tick upkeep for the Stitches stand, and cleanup on death or logout.
 */
@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class NenStitchesEvents {

    private NenStitchesEvents() {}

    @SubscribeEvent
    public static void onStitchesTick(TickEvent.PlayerTickEvent e) {
        // Player ticks fire in both START and END phases. Filtering to START makes tick run once
        // per game tick.
        if (e.phase != TickEvent.Phase.START) return;
        // Skips client-side players and binds the server player for the call.
        if (!(e.player instanceof ServerPlayer sp)) return;
        NenStitches.tick(sp);
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent e) {
        // LivingDeathEvent fires for every living entity, so the pattern limits clearing to server
        // players.
        if (e.getEntity() instanceof ServerPlayer sp) NenStitches.clear(sp);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (e.getEntity() instanceof ServerPlayer sp) NenStitches.clear(sp);
    }
}
