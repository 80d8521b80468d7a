package net.fendaza.addon.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

/**
 * Client-side live list of pillar effects, drawn by {@link PillarRenderer}. Each pillar's t0 is
 * stamped with the client level's game time, so its lifetime is computed from render-time game time.
 * Effect-only.
 */
public final class PillarFx {

    private PillarFx() {}

    public static final class Pillar {
        public final double x;
        public final double y; // ground (Y) of the base
        public final double z;
        public final double t0; // client level game time at which this pillar was added
        public final int ticks;

        Pillar(double x, double y, double z, double t0, int ticks) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.t0 = t0;
            this.ticks = ticks;
        }
    }

    /** Live pillars; several may share the same position. */
    public static final List<Pillar> ACTIVE = new ArrayList<>();

    /** Registers a pillar springing up at ({@code x},{@code groundY},{@code z}). */
    public static void add(double x, double groundY, double z, int lifetimeTicks) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Without a client level there is no clock to stamp, so the pillar is dropped.
        if (level == null) return;
        // The start is stamped from level game time, the same clock the renderer reads, and the
        // lifetime is clamped to at least one tick so the progress divisor is never zero.
        ACTIVE.add(new Pillar(x, groundY, z, level.m_46467_(), Math.max(1, lifetimeTicks)));
    }

    /** Removes all pillars. */
    public static void clear() {
        ACTIVE.clear();
    }
}
