package net.fendaza.addon.client;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.fendaza.abilities.AnimationHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Holds animations that could not be played yet and retries them each client tick until the
 * target player can run them. Entries are dropped once they've lived longer than {@link #MAX_AGE}
 * ticks, so nothing ever wedges. Client-only; bounded by {@link #MAX_QUEUE}.
 */
@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class PendingAnimations {

    private PendingAnimations() {}

    private static final int MAX_AGE = 20; // ~1s worth of ticks before we give up on a stale entry
    private static final int MAX_QUEUE = 64;

    private static final class Entry {
        final UUID id;
        final String anim;
        final boolean barrage;
        int age;

        Entry(UUID id, String anim, boolean barrage) {
            this.id = id;
            this.anim = anim;
            this.barrage = barrage;
        }
    }

    private static final List<Entry> QUEUE = new ArrayList<>();

    /** Queue an animation to fire once the target player can run it; ignored when the queue is full. */
    public static void add(UUID id, String anim, boolean barrage) {
        // Entries past the 64th are silently discarded; duplicates are not merged.
        if (QUEUE.size() < MAX_QUEUE) QUEUE.add(new Entry(id, anim, barrage));
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent e) {
        // Runs once per tick, at the end phase only, and returns at once when nothing is queued.
        if (e.phase != TickEvent.Phase.END || QUEUE.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            // With no client level no player can be resolved, so every pending entry is discarded
            // rather than aged.
            QUEUE.clear();
            return;
        }
        Iterator<Entry> it = QUEUE.iterator();
        while (it.hasNext()) {
            Entry en = it.next();
            // The player is looked up again each tick, so an entry waits until that UUID is
            // present in the level.
            Player p = mc.f_91073_.m_46003_(en.id);
            if (p != null && AnimationHandler.canPlay(p)) {
                AnimationHandler.playAnimation(p, en.anim, en.barrage);
                it.remove();
            } else if (++en.age > MAX_AGE) {
                it.remove();
            }
        }
    }
}
