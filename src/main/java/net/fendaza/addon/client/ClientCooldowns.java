package net.fendaza.addon.client;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;

/** Server-driven HUD cooldowns: each named cooldown is stored with a game-time deadline and drains
 *  on its own, without further updates. */
public final class ClientCooldowns {

    private ClientCooldowns() {}

    /** A running cooldown: {@code end} is the game time it expires, {@code total} its full length. */
    public record Entry(String name, long end, int total) {
        /**
         * Clamped at zero, so an entry past its deadline reads as 0 rather than negative; the cast
         * is safe because the duration fits in an int.
         */
        public int remaining(long now) { return (int) Math.max(0, end - now); }
    }

    /**
     * Insertion order is kept, so the HUD lists cooldowns in the order they were first started.
     */
    private static final Map<String, Entry> ACTIVE = new LinkedHashMap<>();

    private static long now() {
        Minecraft mc = Minecraft.m_91087_();
        // With no world loaded, time is taken as 0; deadlines set then are relative to 0, not to
        // the world clock.
        return mc.f_91073_ == null ? 0 : mc.f_91073_.m_46467_();
    }

    /** Start/refresh a named cooldown for {@code ticks}; ≤ 0 clears it. */
    public static void set(String name, int ticks) {
        if (ticks <= 0) { ACTIVE.remove(name); return; }
        // Replacing an entry restarts it: the deadline and total both come from this call, and the
        // old remainder is discarded.
        ACTIVE.put(name, new Entry(name, now() + ticks, ticks));
    }

    public static void clear() { ACTIVE.clear(); }

    /** Live cooldowns for the HUD — expired entries are dropped here, on read. */
    public static List<Entry> active() {
        long now = now();
        Iterator<Entry> it = ACTIVE.values().iterator();
        while (it.hasNext()) if (it.next().remaining(now) <= 0) it.remove();
        // A copy is returned, so callers can iterate while set or clear change the map.
        return new ArrayList<>(ACTIVE.values());
    }
}
