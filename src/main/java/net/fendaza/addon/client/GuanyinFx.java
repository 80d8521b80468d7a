package net.fendaza.addon.client;

import java.util.ArrayList;
import java.util.List;

import net.fendaza.addon.Guanyin;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side list of the active techniques, fed by the network.
 */
@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.FORGE,
        value = Dist.CLIENT)
public final class GuanyinFx {

    private GuanyinFx() {}

    /** One live technique. */
    public static final class Effect {
        public final int owner, type, extra;
        public final double x, y, z;
        public final double t0;            // game time it was received
        public final float dx, dy, dz;

        Effect(int owner, int type, double x, double y, double z,
               float dx, float dy, float dz, int extra, double t0) {
            this.owner = owner; this.type = type;
            this.x = x; this.y = y; this.z = z;
            this.dx = dx; this.dy = dy; this.dz = dz;
            this.extra = extra; this.t0 = t0;
        }

        /** Lifetime in ticks. */
        public int life() {
            // Lifetimes are in ticks. Most add extra to a fixed tail, type 7 floors extra at 3,
            // and unknown types return 0.
            return switch (type) {
                case 2 -> 14;
                case 3 -> extra + 16;
                case 4 -> extra + 8;
                case 5 -> extra + 6;
                case 6 -> extra + 18;
                case 7 -> Math.max(3, extra) + 2;
                default -> 0;
            };
        }
    }

    /** Currently playing techniques. */
    public static final List<Effect> ACTIVE = new ArrayList<>();

    /**
     * Types 0/1 switch the owner's state off/on; everything else is a technique.
     * A new technique replaces the owner's previous one of the same type, except type 2.
     */
    public static void receive(int owner, int type,
                               double x, double y, double z,
                               float dx, float dy, float dz, int extra) {
        // Effects are dropped when no level is loaded, because t0 needs the level's game time.
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;

        if (type == 0 || type == 1) {
            // Type 1 marks the owner active; type 0 marks them inactive and drops their effects.
            Guanyin.setClient(owner, type == 1);
            // Deactivating an owner also removes all of their effects, including type 2.
            if (type == 0) ACTIVE.removeIf(e -> e.owner == owner);
            return;
        }
        // Replace the owner's earlier effect of the same type, so re-casts restart it.
        if (type != 2) ACTIVE.removeIf(e -> e.owner == owner && e.type == type);
        // t0 comes from level.m_46467_, so age is measured against the game time at receipt.
        ACTIVE.add(new Effect(owner, type, x, y, z, dx, dy, dz, extra, level.m_46467_()));
    }

    /** Drop client state when the player leaves the world. */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut e) {
        // Clearing on logout keeps entity ids from the old world from matching owners in the next
        // one.
        Guanyin.clearClient();
        ACTIVE.clear();
    }
}
