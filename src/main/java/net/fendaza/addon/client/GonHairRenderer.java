package net.fendaza.addon.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;

import net.fendaza.addon.GonEntity;
import net.fendaza.addon.GonVow;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws a long hair strand rising from the head of every player or Gon entity with the vow active.
 * The strand sways over time and trails behind the entity's smoothed horizontal velocity.
 */
@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class GonHairRenderer {
    /** Strand length. */
    public static final double HEIGHT = 10.0;
    /** Base strand width at the root (tapers along the length). */
    private static final double BASE_WIDTH = 0.62;
    /** Segments per strand. */
    private static final int SEGS = 36;
    /** Skip an entity entirely beyond this camera distance. */
    private static final double CULL_DISTANCE = 128.0;

    private GonHairRenderer() {}

    /** Sway amplitude when idle, extra sway when moving, and maximum trail length (blocks). */
    private static final double IDLE_SWAY = 0.35;
    private static final double MOVE_SWAY = 1.6;
    private static final double MAX_TRAIL = 3.5;


    // ===== Per-entity client state =====
    private static final Map<Integer, double[]> VEL = new HashMap<>();

    /** Head position in pose space recorded during the entity pass, for the world-space pass. */
    private static final Map<Integer, float[]> HEAD = new HashMap<>();

    /** Stashes the head position for the world pass. */
    static void recordHead(int entityId, float x, float y, float z) {
        HEAD.put(entityId, new float[]{x, y, z});
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // With no level loaded, both caches are cleared so no entity id carries over into the next
        // world.
        if (level == null) {
            VEL.clear();
            HEAD.clear();
            return;
        }
        // Smooth horizontal movement velocity (drives sway trail) and drop entities without the vow.
        for (Entity p : level.m_104735_()) {
            if (!(p instanceof net.minecraft.world.entity.player.Player) && !(p instanceof GonEntity)) continue;
            // Entities without the vow lose their velocity entry, so a later activation starts the
            // trail from rest.
            if (!GonVow.clientHas(p.m_19879_())) {
                VEL.remove(p.m_19879_());
                continue;
            }
            double[] v = VEL.computeIfAbsent(p.m_19879_(), k -> new double[2]);
            // Exponential smoothing with factor 0.25: a steady 0.4 blocks/tick step takes the
            // stored value from 0 to 0.1, then 0.175, converging on 0.4.
            v[0] += ((p.m_20185_() - p.f_19854_) - v[0]) * 0.25;
            v[1] += ((p.m_20189_() - p.f_19856_) - v[1]) * 0.25;
        }
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) {
            HEAD.clear();
            return;
        }
        // Quick no-op if nobody in this level has the vow.
        boolean any = false;
        for (Entity p : level.m_104735_()) {
            if ((p instanceof net.minecraft.world.entity.player.Player || p instanceof GonEntity) && GonVow.clientHas(p.m_19879_())) {
                any = true;
                break;
            }
        }
        if (!any) {
            HEAD.clear();
            return;
        }

        float pt = e.getPartialTick();
        double time = level.m_46467_() + pt;
        net.minecraft.world.phys.Vec3 cam = e.getCamera().m_90583_();
        Matrix4f m = e.getPoseStack().m_85850_().m_252922_();
        // Inverse of the current pose, used to map head positions recorded in pose space back to
        // camera-relative coordinates.
        Matrix4f inv = new Matrix4f(m).invert();

        MultiBufferSource.BufferSource buf = mc.m_91269_().m_110104_();
        RenderType type = RenderType.m_269166_();
        VertexConsumer vc = buf.m_6299_(type);

        for (Entity en : level.m_104735_()) {
            if (!(en instanceof LivingEntity p)) continue;
            // Same filter as the tick pass, plus dead, invisible and spectator entities are
            // skipped.
            if (!(p instanceof net.minecraft.world.entity.player.Player || p instanceof GonEntity) || !GonVow.clientHas(p.m_19879_()) || !p.m_6084_()
                    || p.m_20145_() || p.m_5833_()) continue;

            double x = Mth.m_14139_(pt, p.f_19854_, p.m_20185_());
            double y = Mth.m_14139_(pt, p.f_19855_, p.m_20186_());
            double z = Mth.m_14139_(pt, p.f_19856_, p.m_20189_());
            // Cheap camera cull: skip strand work for far-away entities.
            if (cam.m_82531_(x, y, z) > CULL_DISTANCE * CULL_DISTANCE) continue;

            float grow = GonVowClient.scale(p, pt);

            // Root in camera-relative world coords: use the head position recorded by the
            // entity pass for this frame.
            double rx;
            double ry;
            double rz;
            float[] h = HEAD.get(p.m_19879_());
            if (h != null) {
                Vector3f w = inv.transformPosition(new Vector3f(h[0], h[1], h[2]));
                rx = w.x;
                ry = w.y;
                rz = w.z;
            } else {
                // Fallback when no head position was recorded: approximate from the entity position.
                double headY = y + (p.m_20192_() / 1.5f + 0.22) * grow;
                double headX = x;
                double headZ = z;
                // Shifts the root 0.35 blocks forward along facing, times grow, when this flag is
                // set.
                if (p.m_6047_()) {
                    net.minecraft.world.phys.Vec3 f = JajankenFx.facing(p, pt);
                    headX += f.f_82479_ * 0.35 * grow;
                    headZ += f.f_82481_ * 0.35 * grow;
                }
                rx = headX - cam.f_82479_;
                ry = headY - cam.f_82480_;
                rz = headZ - cam.f_82481_;
            }

            double[] v = VEL.get(p.m_19879_());
            double vx = v == null ? 0.0 : v[0];
            double vz = v == null ? 0.0 : v[1];
            hair(m, vc, new net.minecraft.world.phys.Vec3(rx, ry, rz), vx, vz, grow, time, p.m_19879_());
        }
        // Flushes this render type once after all strands are queued.
        buf.m_109912_(type);
        // Recorded heads are valid for one frame only; clearing forces the fallback when the
        // entity pass did not record one.
        HEAD.clear();
    }

    /** Seeded -1..1 hash for per-segment randomization (stable, frame-independent). */
    private static double hash(int a, int b) {
        // Fractional part of a large sine product; same (a, b) always yields the same value in
        // -1..1.
        double h = Math.sin(a * 12.9898 + b * 78.233) * 43758.5453;
        return (h - Math.floor(h)) * 2.0 - 1.0;
    }

    private static void hair(Matrix4f m, VertexConsumer vc, net.minecraft.world.phys.Vec3 root, double vx, double vz, double grow, double time, int seed) {
        double speed = Math.sqrt(vx * vx + vz * vz);
        // Speed reaches full movement sway at 0.125 blocks/tick.
        double moving = Math.min(1.0, speed * 8.0);

        // Trail points opposite the motion, 14 blocks per block/tick, clamped to MAX_TRAIL: 0.5
        // blocks/tick gives 7.0, scaled down to 3.5.
        double tx = -vx * 14.0;
        double tz = -vz * 14.0;
        double tl = Math.sqrt(tx * tx + tz * tz);
        if (tl > MAX_TRAIL) {
            tx *= MAX_TRAIL / tl;
            tz *= MAX_TRAIL / tl;
        }

        double amp = IDLE_SWAY + MOVE_SWAY * moving;
        double baseW = BASE_WIDTH * grow;

        net.minecraft.world.phys.Vec3[] p = new net.minecraft.world.phys.Vec3[SEGS + 1];
        double[] w = new double[SEGS + 1];
        for (int j = 0; j <= SEGS; j++) {
            double t = j / (double) SEGS;
            // Sway grows faster than linear toward the tip, so the root stays near the head.
            double k = Math.pow(t, 1.4);
            double sx = Math.sin(time * 0.13 + seed * 0.7 + t * 5.0) * amp * k;
            double sz = Math.cos(time * 0.11 + seed * 0.9 + t * 4.3) * amp * k;
            // Trail offset grows with t squared: zero at the root, full at the tip, a quarter at
            // the midpoint.
            double drag = t * t;
            double jag = 0.08 * t * hash(j, 7 + seed) * grow;
            double jag2 = 0.08 * t * hash(j, 11 + seed) * grow;
            p[j] = new net.minecraft.world.phys.Vec3(
                    root.f_82479_ + sx + tx * drag + jag,
                    root.f_82480_ + HEIGHT * t,
                    root.f_82481_ + sz + tz * drag + jag2
            );
            // Taper + slight per-segment width jitter for a varied silhouette
            w[j] = (Mth.m_14139_(Math.pow(t, 0.75), baseW, 0.03)) * (0.92 + 0.16 * (0.5 + 0.5 * hash(j * 13, 9)));
        }

        // Wide translucent outer volume
        strand(m, vc, p, w, 1.5, 24, 0, 36, 70);
        // Nearly opaque dark core
        strand(m, vc, p, w, 1.0, 4, 4, 8, 245);
    }

    private static void strand(Matrix4f m, VertexConsumer vc, net.minecraft.world.phys.Vec3[] p, double[] w, double widen, int r, int g, int b, int a) {
        int n = p.length;
        net.minecraft.world.phys.Vec3[] side = new net.minecraft.world.phys.Vec3[n];
        for (int j = 0; j < n; j++) {
            // Central difference; ends clamp to a one-sided difference so the index never leaves
            // 0..n-1.
            net.minecraft.world.phys.Vec3 dir = p[Math.min(n - 1, j + 1)].m_82546_(p[Math.max(0, j - 1)]);
            // Side direction is the cross of the strand direction with the point itself, roughly
            // perpendicular to the view from the camera at the origin.
            net.minecraft.world.phys.Vec3 s = dir.m_82537_(p[j]);
            // Degenerate cross product falls back to the x axis to avoid normalizing a zero
            // vector.
            side[j] = s.m_82556_() < 1.0e-10 ? new net.minecraft.world.phys.Vec3(1, 0, 0) : s.m_82541_().m_82490_(w[j] * widen * 0.5);
        }
        for (int j = 0; j < n - 1; j++) {
            // Alpha tapers: the last ~6 segments fade out toward the tip.
            int fade = (j > n - 7) ? (int) (a * (n - 1 - j) / 6.0) : a;
            vtx(m, vc, p[j].m_82549_(side[j]), r, g, b, a);
            vtx(m, vc, p[j].m_82546_(side[j]), r, g, b, a);
            vtx(m, vc, p[j + 1].m_82546_(side[j + 1]), r, g, b, fade);
            vtx(m, vc, p[j + 1].m_82549_(side[j + 1]), r, g, b, fade);
        }
    }

    private static void vtx(Matrix4f m, VertexConsumer vc, net.minecraft.world.phys.Vec3 v, int r, int g, int b, int a) {
        // Alpha is clamped to 0..255 so rounding never wraps the colour byte.
        vc.m_252986_(m, (float) v.f_82479_, (float) v.f_82480_, (float) v.f_82481_).m_6122_(r, g, b, Math.max(0, Math.min(255, a))).m_5752_();
    }
}
