package net.fendaza.addon.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side state of the needle effects, keyed by anchor entity id. Each record keeps its
 * style and the game times at which it started and ended.
 */
public final class NeedleFx {

    public static final int FOREHEAD = 1;
    public static final int SKULL = 2;

    /**
     * Tick lengths of the effect's start and end phases, measured in game time against born and
     * ended.
     */
    public static final double BORN_TICKS = 6.0;
    public static final double DIE_TICKS = 8.0;

    private NeedleFx() {}

    public static final class Rec {
        public final int anchor;
        public int style;
        public double born;
        /** Game time the effect ended, or -1 while it is still active. */
        public double ended = -1.0;
        /**
         * Not used in the code shown here.
         */
        public int missing;

        Rec(int anchor, double born) {
            this.anchor = anchor;
            this.born = born;
        }
    }

    private static final Map<Integer, Rec> ACTIVE = new HashMap<>();

    /**
     * Returns the live map itself, so callers can change the state through it.
     */
    public static Map<Integer, Rec> all() {
        return ACTIVE;
    }

    public static boolean isEmpty() {
        return ACTIVE.isEmpty();
    }

    /** A non-zero style starts or restyles the effect; style 0 ends it. */
    public static void set(int anchor, int style) {
        ClientLevel level =
                Minecraft.m_91087_().f_91073_;
        // Without a level there is no game time, so the call is ignored.
        if (level == null) return;
        double now = level.m_46467_();
        Rec r = ACTIVE.get(anchor);
        if (style != 0) {
            // An ended record is replaced, which restarts its born time; an active one only
            // changes style.
            if (r == null || r.ended >= 0) {
                r = new Rec(anchor, now);
                ACTIVE.put(anchor, r);
            }
            r.style = style;
        } else if (r != null && r.ended < 0) {
            // Marked as ended rather than removed, so the record stays available after it ends.
            r.ended = now;
        }
    }

    public static void clear() {
        ACTIVE.clear();
    }

    @Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.FORGE,
            value = Dist.CLIENT)
    public static final class NeedleClientHooks {
        private NeedleClientHooks() {}

        @SubscribeEvent
        public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
            // Clears all client effect state on logout so nothing carries over into the next
            // world.
            clear();
            NeedleDisguise.clear();
        }
    }
}
