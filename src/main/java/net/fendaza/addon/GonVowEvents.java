package net.fendaza.addon;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Forge events for the vow: body size while active and crater processing.
 */
@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GonVowEvents {

    private GonVowEvents() {}

    @SubscribeEvent
    public static void onSize(EntityEvent.Size e) {
        // The size is scaled in both worlds because isActive uses the client mirror there.
        if (e.getEntity() instanceof Player p && GonVow.isActive(p))
            e.setNewSize(e.getNewSize().m_20388_(GonVow.HEIGHT_MULT), true);
    }

    /** Digs pending craters a bit each server tick. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent e) {
        // Runs once per tick, after the world has ticked, in END phase only.
        if (e.phase == TickEvent.Phase.END) GonVow.tickCraters();
    }

    /** Pending craters do not outlive the server. */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent e) {
        // Craters hold ServerLevel references, which must not survive into a new server.
        GonVow.clearCraters();
    }
}
