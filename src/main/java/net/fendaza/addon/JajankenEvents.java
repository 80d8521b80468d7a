/*
 * Connects Forge events to Jajanken and GonVow on the server side. Each player tick advances both,
 * and hurt and damage events let Jajanken scale or correct incoming damage. Death and logout clear
 * both. When a viewer starts tracking a player, the viewer receives that player's state from each.
 */
package net.fendaza.addon;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Per-tick and cleanup hooks for Jajanken and Gon's vow. */
@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class JajankenEvents {

    private JajankenEvents() { }

    @SubscribeEvent
    public static void onJajankenTick(TickEvent.PlayerTickEvent e) {
        // This runs once per tick, only in the START phase and only for server players; GonVow
        // ticks before Jajanken.
        if (e.phase == TickEvent.Phase.START && e.player instanceof ServerPlayer sp) {
            GonVow.tick(sp);
            Jajanken.tick(sp);
        }
    }

    // incoming damage scaled by the current Jajanken state
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onHurt(LivingHurtEvent e) {
        if (e.getEntity() instanceof ServerPlayer sp) {
            float m = Jajanken.incomingMult(sp);
            if (m != 1f) e.setAmount(e.getAmount() * m);
        }
    }

    // piercing: record the hurt amount
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onHurtRecord(LivingHurtEvent e) {
        // Unlike onHurt, this records the amount for every living entity, not only players, so
        // that pierceAfter has a value to compare the final damage against.
        Jajanken.pierceBefore(e.getEntity(), e.getAmount());
    }

    // piercing: correct the final damage against the recorded amount
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent e) {
        float out = Jajanken.pierceAfter(e.getEntity(), e.getAmount());
        if (out != e.getAmount()) e.setAmount(out);
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent e) {
        if (e.getEntity() instanceof ServerPlayer sp) {
            Jajanken.clear(sp);
            GonVow.clear(sp, false);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (e.getEntity() instanceof ServerPlayer sp) {
            Jajanken.clear(sp);
            // Logout passes true here where death passes false, so the vow's cleanup can tell the
            // two cases apart.
            GonVow.clear(sp, true);
        }
    }

    // a viewer starting to track a player gets that player's current state
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking e) {
        if (e.getEntity() instanceof ServerPlayer viewer
                && e.getTarget() instanceof ServerPlayer owner) {
            // State is sent only when both the viewer and the target are server players.
            Jajanken.sendTo(owner, viewer);
            GonVow.sendTo(owner, viewer);
        }
    }
}
