package net.fendaza.addon.client;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.fendaza.addon.network.PacketGumFx;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Client-side state for gum strands, tethers and binds received from the server; also points the caster's arm
 * at its strand.
 */
public final class GumFx {
    private GumFx() {}

    /** One live strand: caster → attached entity (or a fixed anchor point). */
    public static final class Strand {
        public int target;              // entity id, or negative for an anchored point
        public Vec3 point = Vec3.f_82478_;  // anchor, when target is negative (in transit: the end being eased to)
        public Vec3 prev = Vec3.f_82478_;   // transit start point — glides to {@link #point}
        public double t0;               // game time the current segment began — drives the anchor transit
        public double born;             // game time the strand first appeared — drives the arm-raise ramp
    }

    /** A chained victim and the caster whose strand tethers it (one caster per victim). */
    public static final class Tether {
        public int caster;     // the caster whose strand binds this victim
        public int stage;      // chain weight: more aura particles per stage
    }

    private static final Map<Integer, Strand> THREADS = new HashMap<>();
    private static final Map<Integer, Tether> TETHERS = new HashMap<>();
    /** Gum-bound mobs → game time the bind runs out; drawn by {@link GumRenderer#bindStrands}. */
    private static final Map<Integer, Double> BINDS = new HashMap<>();
    /** Pink dust shed by a chained mob, more of it per stage. */
    private static final ParticleOptions AURA_DUST = new DustParticleOptions(new Vector3f(0.93F, 0.45F, 0.85F), 0.7F);
    /** How far the beam root sits out from the caster's face (first person) or shoulder. */
    private static final double ARM_REACH = 0.8;

    /**
     * Applies one server update by kind: 0 upserts a strand, 1 drops it, 2 sets a tether, 3 drops
     * it, 4 sets a bind, 5 drops it. Unknown kinds are ignored.
     */
    public static void handle(byte kind, int id, int target, double x, double y, double z) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // With no level loaded, times are stamped as 0.
        double now = level == null ? 0 : level.m_46467_();
        switch (kind) {
            case PacketGumFx.THREAD -> {
                Strand s = THREADS.get(id);
                Vec3 p = new Vec3(x, y, z);
                if (s == null) {
                    s = new Strand();
                    s.born = now;
                    // First sighting: no segment in flight — origin == endpoint keeps it from swinging across the screen.
                    s.prev = p;
                    THREADS.put(id, s);
                } else {
                    // Later updates glide from the old anchor to the new one instead of jumping.
                    s.prev = s.point;
                }
                s.point = p;
                s.target = target;
                s.t0 = now;
            }
            case PacketGumFx.THREAD_OFF -> THREADS.remove(id);
            case PacketGumFx.TETHER -> {
                Tether t = new Tether();
                t.caster = target;
                // Stage is the truncated x; a new tether for the same victim replaces the old one.
                t.stage = (int) x;
                TETHERS.put(id, t);
            }
            case PacketGumFx.TETHER_OFF -> TETHERS.remove(id);
            // x is a duration in game ticks: x = 40 at time 1000 expires at 1040. Only the
            // renderer purges binds, not tick().
            case PacketGumFx.BIND -> BINDS.put(id, now + x);
            case PacketGumFx.BIND_OFF -> BINDS.remove(id);
            default -> {}
        }
    }

    public static void clear() {
        THREADS.clear();
        TETHERS.clear();
        BINDS.clear();
    }

    public static Map<Integer, Double> binds() {
        return BINDS;
    }

    public static Map<Integer, Strand> threads() {
        return THREADS;
    }

    public static Map<Integer, Tether> tethers() {
        return TETHERS;
    }

    public static boolean hasThread(int casterId) {
        return !THREADS.isEmpty() && THREADS.containsKey(casterId);
    }

    /** Live point a strand currently ends at (null = lost entity). Used by the beam and the arm so both agree. */
    public static Vec3 endOf(ClientLevel level, Strand s, float pt) {
        // Entity targets follow the interpolated position lifted to mid-height; negative ids take
        // the anchor path below.
        if (s.target >= 0) {
            Entity e = level.m_6815_(s.target);
            if (e == null || e.m_213877_()) return null;
            return e.m_20318_(pt).m_82520_(0, e.m_20206_() * 0.5, 0);
        }
        // Anchor transit: a linear glide from prev to point over one tick.
        double f = Mth.m_14008_(level.m_46467_() + pt - s.t0, 0.0, 1.0);
        // With t0 = 100, game time 100 and pt 0.5, f = 0.5 (halfway); after one tick it rests at
        // point.
        return s.prev.m_165921_(s.point, f);
    }

    /** The caster's shoulder — where strand beams leave the body in third person. */
    public static Vec3 shoulderOf(Entity caster, float pt) {
        float yaw = caster instanceof LivingEntity le
                ? Mth.m_14189_(pt, le.f_20884_, le.f_20883_) : caster.m_146908_();
        double rad = Math.toRadians(yaw);
        Vec3 right = new Vec3(-Math.cos(rad), 0, -Math.sin(rad));
        // 0.31 to the side and 0.77 of the height: a 1.8-tall caster gives about 1.39 up.
        return caster.m_20318_(pt).m_82549_(right.m_82490_(0.31)).m_82520_(0, caster.m_20206_() * 0.77, 0);
    }

    /** Where the beam root sits this frame: first-person casters see it leave from in front of their own face. */
    public static Vec3 handOf(Minecraft mc, Camera camera, Entity caster, Vec3 end, float pt) {
        // Local player in first-person view: the root sits in front of the camera, 0.34 right and
        // 0.30 down, rather than at the shoulder.
        if (caster == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_()) {
            Vec3 c = camera.m_90583_();
            Vector3f look = camera.m_253058_();
            Vector3f left = camera.m_252775_();
            Vector3f up = camera.m_253028_();
            return c.m_82520_(look.x() * ARM_REACH - left.x() * 0.34 - up.x() * 0.30,
                    look.y() * ARM_REACH - left.y() * 0.34 - up.y() * 0.30,
                    look.z() * ARM_REACH - left.z() * 0.34 - up.z() * 0.30);
        }
        Vec3 sh = shoulderOf(caster, pt);
        Vec3 d = end.m_82546_(sh);
        double len = d.m_82553_();
        // Guards the division below when the end sits on the shoulder.
        if (len < 1.0E-4) return sh;
        // Root is ARM_REACH toward the end, capped at the end: 3 blocks away gives 0.8 along; 0.5
        // away gives the end itself.
        return sh.m_82549_(d.m_82490_(Math.min(ARM_REACH, len) / len));
    }

    /** Strand casters put their arm up: point the arm at the endpoint — rendering-only. */
    public static void applyArm(PlayerModel<?> model, LivingEntity entity) {
        if (THREADS.isEmpty() || !(entity instanceof AbstractClientPlayer p)) return;
        Minecraft mc = Minecraft.m_91087_();
        // The local first-person player is skipped; their beam leaves from the face.
        if (mc.f_91073_ == null || (p == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_())) return;
        Strand s = THREADS.get(p.m_19879_());
        if (s == null) return;
        float pt = mc.m_91296_();
        Vec3 end = endOf(mc.f_91073_, s, pt);
        if (end == null) return;
        Vec3 d = end.m_82546_(shoulderOf(p, pt));
        // Avoids normalising a near-zero vector; asin below needs a unit vector.
        if (d.m_82556_() < 1.0E-4) return;
        d = d.m_82541_();
        // Raise over ~1.5 ticks after the strand appears.
        float w = (float) Mth.m_14008_((mc.f_91073_.m_46467_() + pt - s.born) / 1.5, 0.0, 1.0);
        float bodyYaw = Mth.m_14189_(pt, p.f_20884_, p.f_20883_);
        // World yaw of the direction in degrees, matching forward = (-sin, +cos); made
        // body-relative below.
        float yaw = (float) (Mth.m_14136_(-d.f_82479_, d.f_82481_) * 57.29577951308232);
        float pitch = (float) -Math.asin(Mth.m_14008_(d.f_82480_, -1.0, 1.0));
        // -π/2 lifts the arm level; pitch then tilts it toward the end's height.
        model.f_102811_.f_104203_ = Mth.m_14179_(w, model.f_102811_.f_104203_, -1.5707964F + pitch);
        model.f_102811_.f_104204_ = Mth.m_14179_(w, model.f_102811_.f_104204_, Mth.m_14177_(yaw - bodyYaw) * 0.017453292F);
        model.f_102811_.f_104205_ = Mth.m_14179_(w, model.f_102811_.f_104205_, 0f);
        // Copies the adjusted pose from f_102811_ onto f_103375_ so the two stay aligned.
        model.f_103375_.m_104315_(model.f_102811_);
    }

    /**
     * Periodic cleanup: drops strands whose caster is gone and tethers whose victim is gone, and makes chained
     * victims shed their aura.
     */
    public static void tick(Minecraft mc) {
        ClientLevel level = mc.f_91073_;
        // Nothing to clean when both maps are empty.
        if (level == null || (THREADS.isEmpty() && TETHERS.isEmpty())) return;
        long time = level.m_46467_();

        // Strands — drop those whose caster is gone.
        Iterator<Map.Entry<Integer, Strand>> ti = THREADS.entrySet().iterator();
        while (ti.hasNext()) {
            Entity caster = level.m_6815_(ti.next().getKey());
            // Iterator removal is required; removing through the map mid-loop would throw.
            if (caster == null || caster.m_213877_()) ti.remove();
        }

        // Tethers — same cleanup on the victim, plus the chained victim sheds a pink aura,
        // more of it the more chains (stage) bind it.
        Iterator<Map.Entry<Integer, Tether>> ei = TETHERS.entrySet().iterator();
        while (ei.hasNext()) {
            var en = ei.next();
            Entity victim = level.m_6815_(en.getKey());
            Tether t = en.getValue();
            if (victim == null || victim.m_213877_()) {
                ei.remove();
                continue;
            }
            // Aura only for viewers the caster isn't hidden from, every third tick.
            if (InFx.hiddenFrom(t.caster) || time % 3 != 0) continue;
            // 1 + stage particles per burst: stage 2 sheds 3.
            for (int i = 0; i < 1 + t.stage; i++) {
                level.m_7106_(AURA_DUST, victim.m_20208_(0.6), victim.m_20187_(), victim.m_20262_(0.6),
                        0, 0.01, 0);
            }
        }
    }
}
