package net.fendaza.addon.client;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.fendaza.addon.network.PacketPainFx;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

/**
 * Client-side state for Pain Packer: which players wear the armor (drawn by
 * {@link PainArmorLayer}) and the live Rising Suns (drawn by {@link SunRenderer}).
 */
public final class PainFx {
    private PainFx() {}

    /** One Rising Sun, as received; SunRenderer animates it from t0 on and drops it after life. */
    public static final class Sun {
        public final double t0;
        public final double fromX, fromY, fromZ;
        public final double toX, toY, toZ;
        public final float diameter;
        public final float range;
        public final int deploy;
        public double life;
        /** Last game tick particles were spawned for this sun; written by SunRenderer. */
        public long lastTick = -1;

        Sun(double t0, double fromX, double fromY, double fromZ, double toX, double toY, double toZ,
            float diameter, float range, int deploy, int life) {
            this.t0 = t0;
            this.fromX = fromX;
            this.fromY = fromY;
            this.fromZ = fromZ;
            this.toX = toX;
            this.toY = toY;
            this.toZ = toZ;
            this.diameter = diameter;
            this.range = range;
            this.deploy = deploy;
            this.life = life;
        }
    }

    /** Keyed by sun id. */
    public static final Map<Integer, Sun> SUNS = new HashMap<>();
    /** Entity ids of the players whose armor is on. */
    private static final Set<Integer> ARMOR = new HashSet<>();

    public static void handle(byte kind, int id, boolean flag, double fx, double fy, double fz,
                              double tx, double ty, double tz, float size, float range, int deploy, int life) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Without a level there is no game time to stamp the start with, so the packet is dropped.
        if (level == null) return;
        double now = level.m_46467_();
        switch (kind) {
            case PacketPainFx.ARMOR -> {
                // Removing an id that is not in the set does nothing.
                if (flag) ARMOR.add(id); else ARMOR.remove(id);
            }
            // A repeated id replaces the old sun and restarts its animation from now.
            case PacketPainFx.SUN -> SUNS.put(id, new Sun(now, fx, fy, fz, tx, ty, tz, size, range, deploy, life));
            case PacketPainFx.SUN_END -> {
                // The sun is cut short to 20 ticks from now, so SunRenderer's fade still plays.
                Sun s = SUNS.get(id);
                // Example: t0 = 100, life = 200, now = 150 gives min(200, 70) = 70, so the sun
                // ends at tick 170. A sun with less than 20 ticks left keeps its life. An unknown
                // id is ignored.
                if (s != null) s.life = Math.min(s.life, now - s.t0 + 20);
            }
            // HEAT has nothing of its own to draw on the client.
            default -> { }
        }
    }

    public static boolean hasSuns() {
        return !SUNS.isEmpty();
    }

    public static boolean hasArmor(int id) {
        return ARMOR.contains(id);
    }

    /**
     * Both maps are wiped together. Entity ids and sun ids from one world mean nothing in the
     * next.
     */
    public static void clear() {
        SUNS.clear();
        ARMOR.clear();
    }
}
