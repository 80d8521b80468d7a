package net.fendaza.addon.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

/**
 * Client-side store of falling arrow bursts. Each {@link Arrow} is one arrow's xz, start
 * height and the impact height it streaks down to; {@link DiveArrowRenderer} animates them
 * and removes them once they land.
 */
public final class DiveArrowFx {
    private DiveArrowFx() {
    }

    /** One falling arrow: its horizontal column, where it starts, where it impacts,
     *  its fall speed, and the level time when it launched. */
    public static final class Arrow {
        /**
         * World coordinates; speed is in blocks per level tick.
         */
        public final float x, startY, z, impactY, speed;
        /**
         * Level game time at launch; the renderer measures fall time against it.
         */
        public final long t0;

        Arrow(float x, float startY, float z, float impactY, float speed, long t0) {
            this.x = x;
            this.startY = startY;
            this.z = z;
            this.impactY = impactY;
            this.speed = speed;
            this.t0 = t0;
        }
    }

    /** Arrows still in flight (the renderer removes them). */
    public static final java.util.List<Arrow> ACTIVE = new java.util.ArrayList<>();

    /** Cap on arrows in flight at once. */
    private static final int MAX = 4000;

    /** Adds a burst's arrows. {@code data} packs four floats per arrow (x, startY, z,
     *  impactY). */
    public static void add(float speed, float[] data) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // With no level loaded the burst is dropped, since there is no time to stamp it with.
        if (level == null) return;
        long now = level.m_46467_();
        // Stops at the last full group of four, so trailing leftover floats are ignored; arrows
        // beyond MAX in flight are dropped, not queued.
        for (int i = 0; i + 3 < data.length && ACTIVE.size() < MAX; i += 4) {
            ACTIVE.add(new Arrow(data[i], data[i + 1], data[i + 2], data[i + 3], speed, now));
        }
    }

    /** Drop every in-flight arrow. */
    public static void clear() {
        ACTIVE.clear();
    }
}
