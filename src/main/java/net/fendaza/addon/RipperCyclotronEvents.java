/*
 * Forwards Forge game-bus events to RipperCyclotron's static per-player state. The START phase of
 * each server player's tick drives the spin. Death and logout both call clear, so no spin or
 * cooldown entry outlives the player. When one player starts tracking another, a spin that is
 * already under way is replayed to the newcomer.
 */
package net.fendaza.addon;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Drives Ripper Cyclotron's per-tick spin, keeps its state tidy on death and
 * logout, and tells late viewers about an aura that's already spinning.
 */
@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RipperCyclotronEvents {
    private RipperCyclotronEvents() {
    }

    @SubscribeEvent
    public static void onRipperTick(TickEvent.PlayerTickEvent e) {
        // Filtering on START means tick runs once per player tick, and the ServerPlayer check
        // drops client-side player instances.
        if (e.phase != TickEvent.Phase.START || !(e.player instanceof ServerPlayer sp)) {
            return;
        }
        RipperCyclotron.tick(sp);
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent e) {
        if (e.getEntity() instanceof ServerPlayer sp) {
            RipperCyclotron.clear(sp);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (e.getEntity() instanceof ServerPlayer sp) {
            RipperCyclotron.clear(sp);
        }
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking e) {
        // Only player-to-player tracking is forwarded, and sendTo returns at once unless the owner
        // is spinning.
        if (e.getEntity() instanceof ServerPlayer viewer && e.getTarget() instanceof ServerPlayer owner) {
            RipperCyclotron.sendTo(owner, viewer);
        }
    }
}
