package net.fendaza.addon.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fendaza.addon.network.PacketOrbFx;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.LivingEntity;

/**
 * Client-side store of all orb visuals: charging-in-hands, flying orbs, and
 * explosion pop-shells. Pure data + math; {@link OrbRenderer} draws it.
 */
public final class OrbFx {
    public static final class Held {
        public double start, duration;
    }

    public static final class Flying {
        public double x, y, z, t0;
        public float vx, vy, vz, radius;
        public int life;
    }

    public static final class Boom {
        public double x, y, z, t0;
        public float radius;
    }

    /**
     * Held and flying entries are keyed by entity id, so a second packet for the same id replaces
     * the earlier entry.
     */
    public static final Map<Integer, Held> HELD = new HashMap<>();
    public static final Map<Integer, Flying> FLYING = new HashMap<>();
    public static final List<Boom> BOOMS = new ArrayList<>();

    private OrbFx() {}

    public static boolean isEmpty() {
        return HELD.isEmpty() && FLYING.isEmpty() && BOOMS.isEmpty();
    }

    /** 0..1 charge of a held pair, or -1 if not charging. */
    public static float charge(int owner, double time) {
        Held h = HELD.get(owner);
        if (h == null) return -1f;
        // Clamped to 0..1, so time before the start or past the end never gives a charge outside
        // that range.
        return (float) Math.max(0.0, Math.min(1.0, (time - h.start) / h.duration));
    }

    // ---- packet handlers ----

    /**
     * @param size  held: charge fraction already reached; fired: radius in blocks;
     *              exploded: core radius for the pop-shells.
     */
    public static void handle(byte kind, int id, double x, double y, double z,
            float vx, float vy, float vz, float size, int ticks) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        // Timestamps use level game time, which onRender also reads, so ages stay consistent
        // between the two.
        double now = level.m_46467_();
        switch (kind) {
            case PacketOrbFx.CHARGE -> { // charge begins
                Held h = new Held();
                // Duration is at least one tick, so a zero or negative tick count cannot divide by
                // zero in charge().
                h.duration = Math.max(1, ticks);
                // Backdates the start so charge() resumes at the fraction already reached; with
                // size 0.5 and 40 ticks the start is 20 ticks ago.
                h.start = now - size * h.duration;
                HELD.put(id, h);
            }
            case PacketOrbFx.END -> HELD.remove(id); // charge ends
            case PacketOrbFx.LAUNCH -> { // fired
                Flying f = new Flying();
                f.x = x; f.y = y; f.z = z;
                f.vx = vx; f.vy = vy; f.vz = vz;
                // life is the flight length in ticks; the renderer keeps the orb for six ticks
                // past it before dropping it.
                f.radius = size; f.life = ticks; f.t0 = now;
                FLYING.put(id, f);
            }
            case PacketOrbFx.BOOM -> { // exploded
                FLYING.remove(id);
                Boom b = new Boom();
                b.x = x; b.y = y; b.z = z; b.radius = size; b.t0 = now;
                BOOMS.add(b);
                // A few burst particles scattered around the blast.
                for (int i = 0; i < 4; i++) {
                    level.m_7106_(ParticleTypes.f_123812_,
                            x + (level.f_46441_.m_188500_() - 0.5) * size * 0.8,
                            y + (level.f_46441_.m_188500_() - 0.3) * size * 0.5,
                            z + (level.f_46441_.m_188500_() - 0.5) * size * 0.8,
                            1.0, 0.0, 0.0);
                }
            }
            case PacketOrbFx.REMOVE -> FLYING.remove(id); // gone without exploding
        }
    }

    /**
     * Pose the player model's arms straight out to the sides while the
     * player is charging orbs.
     */
    public static void applyArms(PlayerModel<?> model, LivingEntity entity) {
        // Cheap empty check first, since this runs for every player model on every frame.
        if (HELD.isEmpty() || !(entity instanceof AbstractClientPlayer p)) return;
        if (!HELD.containsKey(p.m_19879_())) return;
        // Don't hijack the owner's own first-person view.
        Minecraft mc = Minecraft.m_91087_();
        // Skipped only for the local player in first-person view; in third person their own arms
        // are still posed.
        if (p == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_()) return;
        model.f_102811_.f_104203_ = 0.0F;
        model.f_102811_.f_104204_ = 0.0F;
        // A quarter turn about the roll axis, which raises the arm straight out to the side.
        model.f_102811_.f_104205_ = 1.5707964F;
        model.f_102812_.f_104203_ = 0.0F;
        model.f_102812_.f_104204_ = 0.0F;
        model.f_102812_.f_104205_ = -1.5707964F;
        // The sleeve layers copy the arm rotation so they stay on the moved arms.
        model.f_103375_.m_104315_(model.f_102811_);
        model.f_103374_.m_104315_(model.f_102812_);
    }

    public static void clear() {
        HELD.clear();
        FLYING.clear();
        BOOMS.clear();
    }
}
