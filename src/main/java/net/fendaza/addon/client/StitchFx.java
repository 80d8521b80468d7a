/*
 * Holds the client-side render state for Stitch effects (traps, slashes, binds, sews, snap bursts
 * and a pending marker) in static collections shared by every caller. receive applies one packet
 * per call and stamps new entries with the level's whole game tick. A change of level object wipes
 * everything first. applyArm reads the sew map while a player model is posed, and Hooks prunes
 * expired or orphaned entries at the end of each client tick and wipes all state on logout.
 */
package net.fendaza.addon.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fendaza.addon.NenStitches;
import net.fendaza.addon.network.PacketStitchFx;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side state for Stitch effects, filled from
 * {@link net.fendaza.addon.network.PacketStitchFx}.
 *
 * <p>Animation time uses the client level's game time plus the partial tick.
 */
public final class StitchFx {

    /** Snap life in ticks. */
    public static final double SNAP_TICKS = 8.0;

    /**
     * Static-only holder; it is never instantiated.
     */
    private StitchFx() {
    }

    /**
     * Stored in TRAPS under its id, so a later packet with the same id replaces it rather than
     * duplicating it.
     */
    public static final class Trap {
        public final int id;
        public final int owner;
        public final Vec3 a;
        public final Vec3 b;

        Trap(int id, int owner, Vec3 a, Vec3 b) {
            this.id = id;
            this.owner = owner;
            this.a = a;
            this.b = b;
        }
    }

    /**
     * t0 is the game tick at which the packet arrived; the slash stays until the tick hook finds
     * it older than life() plus 2 ticks.
     */
    public static final class Slash {
        public final int owner;
        public final int kind;
        public final boolean left;
        public final double t0;
        public final double fx;
        public final double fz;
        public final double length;
        public final double width;
        /** Arc root, from the packet. */
        public final Vec3 origin;

        Slash(int owner, int kind, boolean left, double t0,
                Vec3 origin, double fx, double fz, double length, double width) {
            this.owner = owner;
            this.kind = kind;
            this.left = left;
            this.t0 = t0;
            this.origin = origin;
            this.fx = fx;
            this.fz = fz;
            this.length = length;
            this.width = width;
        }

        /** Linger ticks. */
        public double life() {
            // A STRONG slash lingers 11 ticks, a BARRAGE 6 and any other kind 8; for example, a
            // STRONG slash received at tick 100 survives until an end-of-tick check sees now above
            // 113.
            return kind == NenStitches.STRONG ? 11 : kind == NenStitches.BARRAGE ? 6 : 8;
        }
    }

    /** One pair bind. {@code seen} refreshes each sync; expiry is the fallback
     *  if an unbind packet is ever lost. */
    public static final class Bind {
        /**
         * Stored in BINDS under target, so each target holds at most one bind at a time.
         */
        public final int owner;
        public final int target;
        public final double t0;
        /**
         * Moved forward by each heartbeat; the tick hook drops the bind once 70 ticks pass without
         * one.
         */
        public double seen;

        Bind(int owner, int target, double t0) {
            this.owner = owner;
            this.target = target;
            this.t0 = t0;
            this.seen = t0;
        }
    }

    /** One sewing pair, keyed by owner; refreshed while active and dropped
     *  when stale or when the owner is gone. */
    public static final class Sew {
        /**
         * target is mutable because a renewed SEW packet can retarget the pair without resetting
         * t0.
         */
        public final int owner;
        public int target;
        public final double t0;
        /**
         * The tick hook drops the sew once 25 ticks pass without renewal.
         */
        public double seen;

        Sew(int owner, int target, double t0) {
            this.owner = owner;
            this.target = target;
            this.t0 = t0;
            this.seen = t0;
        }
    }

    /** Short-lived burst where a trap snapped. */
    public static final class Snap {
        /**
         * Kept for SNAP_TICKS plus 2 ticks after t0.
         */
        public final Vec3 at;
        public final double t0;

        Snap(Vec3 at, double t0) {
            this.at = at;
            this.t0 = t0;
        }
    }

    /**
     * Mutated only by receive, clear and the tick hook; the accessors below hand out these same
     * live collections, not copies.
     */
    private static final Map<Integer, Trap> TRAPS = new HashMap<>();
    private static final List<Slash> SLASHES = new ArrayList<>();
    private static final Map<Integer, Bind> BINDS = new HashMap<>();
    private static final Map<Integer, Sew> SEWS = new HashMap<>();
    private static final List<Snap> SNAPS = new ArrayList<>();
    /** Pending hold marker position, or null. */
    private static Vec3 pending;
    /**
     * The level the current state belongs to; a mismatch in receive or the tick hook triggers
     * clear().
     */
    private static ClientLevel levelOf;

    public static Map<Integer, Trap> traps() {
        return TRAPS;
    }

    public static List<Slash> slashes() {
        return SLASHES;
    }

    public static Map<Integer, Bind> binds() {
        return BINDS;
    }

    public static Map<Integer, Sew> sews() {
        return SEWS;
    }

    public static List<Snap> snaps() {
        return SNAPS;
    }

    public static Vec3 pending() {
        return pending;
    }

    /**
     * Lets the tick hook skip all work when nothing is active; levelOf is not part of the test.
     */
    public static boolean isEmpty() {
        return TRAPS.isEmpty() && SLASHES.isEmpty() && BINDS.isEmpty() && SEWS.isEmpty()
                && SNAPS.isEmpty() && pending == null;
    }

    public static void clear() {
        TRAPS.clear();
        SLASHES.clear();
        BINDS.clear();
        SEWS.clear();
        SNAPS.clear();
        pending = null;
        // Resetting levelOf makes the next receive adopt whatever level is then loaded.
        levelOf = null;
    }

    /** Apply one packet. Does not mutate the argument lists. */
    public static void receive(int mode, int id, int value, int flag,
            double[] data, List<PacketStitchFx.TrapData> traps) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // With no level loaded, the packet is dropped rather than queued.
        if (level == null) {
            return;
        }
        if (level != levelOf) { // new world / dimension — never carry stale state over
            clear();
            levelOf = level;
        }
        // Whole ticks only; the partial tick is added at draw time.
        double now = level.m_46467_();
        switch (mode) {
            // A sync replaces the whole trap set, while TRAP_ADD below merges into it.
            case PacketStitchFx.TRAP_SYNC -> {
                TRAPS.clear();
                for (PacketStitchFx.TrapData t : traps) {
                    TRAPS.put(t.id(), new Trap(t.id(), t.owner(), t.a(), t.b()));
                }
            }
            case PacketStitchFx.TRAP_ADD -> {
                for (PacketStitchFx.TrapData t : traps) {
                    TRAPS.put(t.id(), new Trap(t.id(), t.owner(), t.a(), t.b()));
                }
            }
            case PacketStitchFx.TRAP_BREAK -> {
                // The removal by id happens even when data is too short to place a snap.
                Trap t = TRAPS.remove(id);
                if (data.length >= 3 && t != null) { // snap only when a known trap was removed
                    SNAPS.add(new Snap(new Vec3(data[0], data[1], data[2]), now));
                }
            }
            // data[0..2] is the marker position.
            case PacketStitchFx.PENDING -> pending = new Vec3(data[0], data[1], data[2]);
            case PacketStitchFx.PENDING_CLEAR -> pending = null;
            // Layout: id is the owner, value the kind, flag 1 means left, data[0..2] the origin,
            // data[3] and data[4] fx and fz, data[5] length and data[6] width.
            case PacketStitchFx.SLASH -> SLASHES.add(new Slash(id, value, flag == 1, now,
                    new Vec3(data[0], data[1], data[2]), data[3], data[4], data[5], data[6]));
            case PacketStitchFx.BIND -> {
                // Binds are found by target; only a packet from the same owner counts as a
                // heartbeat, and it keeps the original t0.
                Bind old = BINDS.get(value);
                if (old != null && old.owner == id) {
                    old.seen = now; // continuation heartbeat
                } else {
                    BINDS.put(value, new Bind(id, value, now)); // add / rebind target-swap
                }
            }
            // Removes by target whatever owner holds it.
            case PacketStitchFx.BIND_END -> BINDS.remove(value);
            case PacketStitchFx.SEW -> {
                // Sews are keyed by owner; renewing in place keeps t0, so the arm settle does not
                // replay.
                Sew s = SEWS.get(id);
                if (s == null) {
                    SEWS.put(id, new Sew(id, value, now));
                } else {
                    s.target = value; // renew in place
                    s.seen = now;
                }
            }
            case PacketStitchFx.SEW_END -> SEWS.remove(id);
            // Unknown modes are ignored.
            default -> {
            }
        }
    }

    /**
     * Eases a sewn player's drawn arms into a limp forward hold with a slight sway.
     */
    public static void applyArm(PlayerModel<?> model, LivingEntity entity) {
        if (SEWS.isEmpty() || !(entity instanceof AbstractClientPlayer p)) {
            return;
        }
        // Because sews are keyed by owner, only a player who owns an active sew is posed here.
        Sew s = SEWS.get(p.m_19879_());
        if (s == null) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        // The local player's arms are left untouched in first person.
        if (p == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_()) {
            return;
        }
        // Ticks since the sew began, including the partial tick for smooth frames; at t = 1.5
        // eased is 0.5, halfway from the current pose to the target.
        double t = mc.f_91073_.m_46467_() + mc.m_91296_() - s.t0;
        float eased = (float) Mth.m_14008_(t / 3.0, 0, 1); // 3-tick settle into the limp hold
        // Distinct frequencies and phase offsets keep sway, bob and twist out of step.
        float sway = (float) Math.sin(t * 2.3) * 0.10F;
        float bob = (float) Math.sin(t * 2.9 + 1.3) * 0.10F;
        float twist = (float) Math.sin(t * 3.7 + 2.1) * 0.06F;
        // Each angle is blended from what the model already holds toward its target; the two arms
        // get mirrored targets, with opposite-sign yaw offsets and negated twist.
        model.f_102811_.f_104203_ = Mth.m_14179_(eased, model.f_102811_.f_104203_, -1.15F + sway);
        model.f_102811_.f_104204_ = Mth.m_14179_(eased, model.f_102811_.f_104204_, 0.55F + bob * 0.6F);
        model.f_102811_.f_104205_ = Mth.m_14179_(eased, model.f_102811_.f_104205_, twist);
        model.f_102812_.f_104203_ = Mth.m_14179_(eased, model.f_102812_.f_104203_, -1.20F + bob);
        model.f_102812_.f_104204_ = Mth.m_14179_(eased, model.f_102812_.f_104204_, -0.55F - sway * 0.6F);
        model.f_102812_.f_104205_ = Mth.m_14179_(eased, model.f_102812_.f_104205_, -twist);
        // Sleeves follow the arms.
        model.f_103375_.m_104315_(model.f_102811_);
        model.f_103374_.m_104315_(model.f_102812_);
    }

    @Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
    public static final class Hooks {
        private Hooks() {
        }

        @SubscribeEvent
        public static void onClientTick(TickEvent.ClientTickEvent e) {
            // Runs once per tick at the END phase and does nothing when all state is already
            // empty.
            if (e.phase != TickEvent.Phase.END || isEmpty()) {
                return;
            }
            Minecraft mc = Minecraft.m_91087_();
            // If the level was unloaded or swapped with no packet since, all state is dropped.
            if (mc.f_91073_ == null || mc.f_91073_ != levelOf) {
                clear();
                return;
            }
            double now = mc.f_91073_.m_46467_();
            // Slashes and snaps are kept 2 ticks past their life before removal.
            SLASHES.removeIf(s -> now - s.t0 > s.life() + 2);
            SNAPS.removeIf(s -> now - s.t0 > SNAP_TICKS + 2);
            // Fallback for a lost unbind packet, or a target that is gone.
            BINDS.values().removeIf(b -> (now - b.seen) > 70
                    || mc.f_91073_.m_6815_(b.target) == null);
            // Sews drop when stale or when the owner is gone.
            SEWS.values().removeIf(s -> (now - s.seen) > 25
                    || mc.f_91073_.m_6815_(s.owner) == null);
        }

        @SubscribeEvent
        public static void onLogout(ClientPlayerNetworkEvent.LoggingOut e) {
            // Logging out wipes the state, so nothing carries into the next session.
            clear();
        }
    }
}
