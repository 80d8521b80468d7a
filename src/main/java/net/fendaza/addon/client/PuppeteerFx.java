/*
 * Tracks one record per anchor entity id on the client. set() creates or revives a record when
 * given a non-zero mode, and marks it as dying when given mode 0. Each record holds its mode, its
 * creation tick and the tick its death fade began. all() hands out the map itself, so callers read
 * and change the same records. Everything is cleared on logout, and the puppeteer model layer is
 * registered from here.
 */
package net.fendaza.addon.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client-side Puppeteer records: mode and timing per anchor entity. */
public final class PuppeteerFx {
    private PuppeteerFx() {}

    /**
     * Non-zero modes are stored by set(); a mode of 0 ends the record instead.
     */
    public static final int READY = 1, ATTACHED = 2;

    /** Fade-in and fade-out lengths, in ticks. */
    public static final double BORN_TICKS = 14;
    public static final double DIE_TICKS = 12;

    public static final class Rec {
        public final int anchor;
        public int mode;
        public double born;   // client-level time of creation
        public double ended = -1; // -1 ⇒ alive; otherwise when death began
        public double sx, sy, sz;
        public double base = 0.75;
        public float yaw;
        public boolean placed;
        public double last = Double.NaN;
        public int missing;
        Rec(int anchor, double born) { this.anchor = anchor; this.born = born; }
    }

    private static final Map<Integer, Rec> ACTIVE = new HashMap<>();

    /**
     * Returns the map itself, not a copy.
     */
    public static Map<Integer, Rec> all() { return ACTIVE; }

    public static boolean isEmpty() { return ACTIVE.isEmpty(); }

    public static void set(int anchor, int mode) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        double now = level.m_46467_();
        Rec r = ACTIVE.get(anchor);
        if (mode != 0) {
            // A dying record is replaced by a fresh one, so its creation tick restarts and the
            // fade-in plays again.
            if (r == null || r.ended >= 0) {
                r = new Rec(anchor, now);
                ACTIVE.put(anchor, r);
            }
            // A mode change on a living record keeps its creation tick.
            r.mode = mode;
        } else if (r != null && r.ended < 0) {
            // Mark the start of the death fade instead of removing the record.
            r.ended = now;
        }
    }

    public static void clear() { ACTIVE.clear(); }

    /** Drops all records on logout. */
    @Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
    public static final class PuppeteerClientHooks {
        private PuppeteerClientHooks() {}

        @SubscribeEvent
        public static void onLogout(ClientPlayerNetworkEvent.LoggingOut e) {
            clear();
        }
    }

    @Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class ModEvents {
        private ModEvents() {}

        @SubscribeEvent
        public static void layers(EntityRenderersEvent.RegisterLayerDefinitions e) {
            e.registerLayerDefinition(PuppeteerModel.LAYER, PuppeteerModel::createLayer);
        }
    }
}
