/*
 * Keeps one Terpsichora record per owner entity id, changed through set() and read by localMode,
 * localDeadAge and isActive. applyArms uses isActive to pose a player model's arms straight out to
 * the sides. A nonzero mode starts a record stamped with the level time, or reuses the current one
 * if it hasn't ended. Mode 0 stamps an end time instead of removing the record, so ended records
 * stay in the static HashMap until clear().
 */
package net.fendaza.addon.client;

import java.util.HashMap;
import java.util.Map;

import net.fendaza.addon.Terpsichora;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Client-side state for Terpsichora per owner entity: the active (mode 3) and
 * emitter (mode 2) states, and the outstretched arm pose they apply to player
 * models outside the local first-person view.
 */
public final class TerpsichoraFx {
    private TerpsichoraFx() {}

    public static final double BORN_TICKS = 14.0;
    public static final double DIE_TICKS = 12.0;

    /**
     * ended < 0 means the record is live. deadSince holds the time of the latest switch into DEAD
     * and stays -1 if the record never entered DEAD.
     */
    public static final class Rec {
        public final int owner;
        public int mode;          // 0 / 3 active / 2 emitter
        public double born;       // client gameTime
        public double ended = -1; // < 0 while active
        public double deadSince = -1;
        public double sx, sy, sz;
        public float yaw;
        public boolean placed;
        public double last = Double.NaN;
        public long lastParticleTick = Long.MIN_VALUE;
        Rec(int owner, double born) { this.owner = owner; this.born = born; }
    }

    private static final Map<Integer, Rec> ACTIVE = new HashMap<>();

    /**
     * Returns the live map rather than a snapshot, so callers see later changes and can modify it.
     */
    public static Map<Integer, Rec> all() { return ACTIVE; }
    public static boolean isEmpty() { return ACTIVE.isEmpty(); }

    public static void set(int owner, int mode) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        double now = level.m_46467_();
        Rec r = ACTIVE.get(owner);
        if (mode != 0) {
            // An ended record is replaced, not revived, so born and deadSince restart for the new
            // run.
            if (r == null || r.ended >= 0) {
                r = new Rec(owner, now);
                ACTIVE.put(owner, r);
            }
            if (mode == Terpsichora.DEAD && r.mode != Terpsichora.DEAD) r.deadSince = now;
            r.mode = mode;
        } else if (r != null && r.ended < 0) {
            r.ended = now;
        }
    }

    public static int localMode() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || ACTIVE.isEmpty()) return 0;
        Rec r = ACTIVE.get(mc.f_91074_.m_19879_());
        // A missing or ended record reports 0, the same as no mode.
        return r == null || r.ended >= 0 ? 0 : r.mode;
    }

    public static double localDeadAge(float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return 0.0;
        Rec r = ACTIVE.get(mc.f_91074_.m_19879_());
        // Ticks since entering DEAD, partial tick included, floored at 0; it is 0 when DEAD was
        // never reached.
        return r == null || r.deadSince < 0
                ? 0.0
                : Math.max(0.0, mc.f_91073_.m_46467_() + partialTick - r.deadSince);
    }

    public static boolean isActive(int entityId) {
        if (ACTIVE.isEmpty()) return false;
        Rec r = ACTIVE.get(entityId);
        return r != null && r.ended < 0 && (r.mode == Terpsichora.MANIFEST || r.mode == Terpsichora.DEAD);
    }

    public static void applyArms(PlayerModel<?> model, LivingEntity entity) {
        if (ACTIVE.isEmpty()) return;
        if (entity instanceof AbstractClientPlayer p && isActive(p.m_19879_())) {
            Minecraft mc = Minecraft.m_91087_();
            // The local player's model is left unposed in first person.
            if (p == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_()) return;
            model.f_102811_.f_104203_ = 0.0F;
            model.f_102811_.f_104204_ = 0.0F;
            // Opposite z rotations of π/2 and -π/2 swing f_102811_ and f_102812_ out to opposite
            // sides; f_103375_ and f_103374_ are then given the same pose through m_104315_.
            model.f_102811_.f_104205_ = (float) (Math.PI / 2.0);
            model.f_102812_.f_104203_ = 0.0F;
            model.f_102812_.f_104204_ = 0.0F;
            model.f_102812_.f_104205_ = (float) (-Math.PI / 2.0);
            model.f_103375_.m_104315_(model.f_102811_);
            model.f_103374_.m_104315_(model.f_102812_);
        }
    }

    public static void clear() { ACTIVE.clear(); }
}
