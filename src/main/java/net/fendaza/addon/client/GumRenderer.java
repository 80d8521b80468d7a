/*
 * Draws every live gum effect held in GumFx's maps as camera-facing ribbon geometry, once per
 * frame at the after-entities render stage. onRender walks strands, tethers and binds in turn.
 * Each becomes a beam, which samples a rippling centre line and hands it to ribbon once per entry
 * in LAYERS, plus glow discs, which are fans built on the camera's left and up axes. All vertices
 * go to a single consumer for one render type, and that batch is ended once at the end of
 * onRender. The render pass also deletes expired or orphaned binds, so GumFx's bind map shrinks
 * here.
 */
package net.fendaza.addon.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Iterator;
import java.util.Map;

import net.fendaza.addon.ClientAddonState;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Renders gum strands, tethers and binds as layered glowing ribbons, with pulsing glow discs at the strand ends.
 */
@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class GumRenderer {
    private GumRenderer() {}

    // Ribbon layers [width, r, g, b, a]: wide dim sheath → bright core.
    private static final double[][] LAYERS = {
            {0.44, 225, 60, 210, 34},
            {0.32, 235, 85, 215, 66},
            {0.21, 240, 120, 225, 115},
            {0.12, 250, 185, 240, 185},
            {0.055, 255, 238, 252, 255}
    };
    // Glow discs at the strand ends [radius, r, g, b, a].
    private static final double[][] GLOW = {
            {0.40, 225, 70, 210, 45},
            {0.26, 238, 120, 225, 100},
            {0.14, 255, 225, 248, 210}
    };

    /**
     * Number of fan slices per glow disc; each slice emits four vertices.
     */
    private static final int SIDES = 10;

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        // Read once so the same flag serves both the early exit and the tether pass below.
        boolean tethers = !GumFx.tethers().isEmpty();
        // Nothing is drawn outside the after-entities stage, or when strands, tethers and binds
        // are all empty.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES
                || (GumFx.threads().isEmpty() && !tethers && GumFx.binds().isEmpty())) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;
        float pt = event.getPartialTick();
        double time = level.m_46467_() + pt;
        Camera camera = event.getCamera();
        Vec3 cam = camera.m_90583_();
        PoseStack poseStack = event.getPoseStack();
        // Every position handed to vertex is camera-relative (world point minus cam) and is then
        // transformed by this pose matrix.
        Matrix4f m = poseStack.m_85850_().m_252922_();
        Vector3f l = camera.m_252775_();
        Vector3f u = camera.m_253028_();
        // Camera left and up axes as Vec3, so every disc lies in the screen plane and faces the
        // viewer.
        Vec3 left = new Vec3(l.x(), l.y(), l.z());
        Vec3 up = new Vec3(u.x(), u.y(), u.z());

        MultiBufferSource.BufferSource buf = mc.m_91269_().m_110104_();
        RenderType type = RenderType.m_110502_();
        // One consumer for the whole frame; all beams and discs append to it.
        VertexConsumer vc = buf.m_6299_(type);

        // Strands — anchored and entity-attached alike, from the caster's hand to the live endpoint.
        for (Map.Entry<Integer, GumFx.Strand> en : GumFx.threads().entrySet()) {
            int casterId = en.getKey();
            // Skip casters hidden from this viewer.
            if (InFx.hiddenFrom(casterId)) continue;
            Entity caster = level.m_6815_(casterId);
            // Only draw for a present, visible caster.
            if (caster == null || caster.m_213877_() || caster.m_20145_()) continue;
            Vec3 end = GumFx.endOf(level, en.getValue(), pt);
            if (end == null) continue;
            Vec3 hand = GumFx.handOf(mc, camera, caster, end, pt);
            // A root closer than 0.1 block to its end (squared distance below 0.01) draws nothing.
            if (hand.m_82557_(end) < 0.01) continue;

            // A seed from the caster id gives each caster its own ripple phase; the strand uses
            // full alpha and full width.
            beam(m, vc, hand.m_82546_(cam), end.m_82546_(cam), time, casterId * 1.7, 1.0, 1.0);

            for (double[] g : GLOW) {
                // Hand discs breathe by ±12% radius. End discs are 80% the size, breathe by ±15%
                // on an offset phase, and use 80% alpha.
                disc(m, vc, hand.m_82546_(cam), left, up, g[0] * (1.0 + 0.12 * Math.sin(time * 0.8)), (int) g[1], (int) g[2], (int) g[3], (int) g[4]);
                disc(m, vc, end.m_82546_(cam), left, up, g[0] * 0.8 * (1.0 + 0.15 * Math.sin(time * 0.9 + 1.0)), (int) g[1], (int) g[2], (int) g[3], (int) (g[4] * 0.8));
            }
        }

        // Tethers: one thin, faint strand between each victim and its caster.
        if (tethers) {
            for (Map.Entry<Integer, GumFx.Tether> en : GumFx.tethers().entrySet()) {
                Entity victim = level.m_6815_(en.getKey());
                Entity caster = level.m_6815_(en.getValue().caster);
                if (victim == null || caster == null || victim.m_213877_() || caster.m_213877_()) continue;
                // Visible only with Gyo active, or to the caster itself.
                if (!(ClientAddonState.gyo || en.getValue().caster == mc.f_91074_.m_19879_())) continue;
                // Both tether ends sit at the mid-height of their entity, not at a hand.
                Vec3 a = caster.m_20318_(pt).m_82520_(0, caster.m_20206_() * 0.5, 0);
                Vec3 b = victim.m_20318_(pt).m_82520_(0, victim.m_20206_() * 0.5, 0);
                // Pairs closer than one block (squared distance under 1.0) are not drawn.
                if (a.m_82557_(b) < 1.0) continue;
                // Tethers are faint and thin, with 30% alpha and 55% width, so the core layer's
                // alpha 255 becomes 76 and the sheath's 34 becomes 10.
                beam(m, vc, a.m_82546_(cam), b.m_82546_(cam), time, en.getKey() * 0.9, 0.30, 0.55);
            }
        }

        // Binds: each bound mob gets its strands; expired or vanished entries are purged on the way through.
        if (!GumFx.binds().isEmpty()) {
            Iterator<Map.Entry<Integer, Double>> bi = GumFx.binds().entrySet().iterator();
            while (bi.hasNext()) {
                Map.Entry<Integer, Double> be = bi.next();
                Entity victim = level.m_6815_(be.getKey());
                // The stored value is the game time the bind runs out. Once the integer game time
                // passes it, or the mob is gone, the entry is removed through the iterator
                // mid-walk.
                if (be.getValue() < level.m_46467_() || victim == null || victim.m_213877_()) {
                    bi.remove();
                    continue;
                }
                bindStrands(m, vc, victim, cam, left, up, pt, time);
            }
        }

        // Ends the batch for this render type once every strand, tether and bind has been queued.
        buf.m_109912_(type);
    }

    /**
     * Four strands gripping the bound mob: two at the flanks, two lower down, each reaching out to an anchor
     * beside the body, with glow discs at both ends. Everything throbs with a shared pulse.
     */
    private static void bindStrands(Matrix4f m, VertexConsumer vc, Entity v, Vec3 cam, Vec3 left, Vec3 up, float pt, double time) {
        // Uses the interpolated body yaw for living mobs and plain yaw otherwise, so the grip
        // turns with the body.
        double rad = Math.toRadians(v instanceof LivingEntity le
                ? Mth.m_14189_(pt, le.f_20884_, le.f_20883_) : v.m_146908_());
        // MC convention: forward = (-sin y, +cos y); right = (-cos y, -sin y).
        Vec3 fwd = new Vec3(-Math.sin(rad), 0, Math.cos(rad));
        Vec3 side = new Vec3(-Math.cos(rad), 0, -Math.sin(rad));
        Vec3 p = v.m_20318_(pt);
        // w is half the bounding-box width; h is the full height.
        double w = v.m_20205_() * 0.5, h = v.m_20206_();
        double pulse = 1.0 + 0.08 * Math.sin(time * 0.6); // slow shared breathing

        for (int i = 0; i < 4; i++) {
            boolean hand = i < 2; // upper grip on the flanks, lower grip near the feet
            // Even i takes the +side and odd i the −side, so each pair straddles the body.
            double s = (i & 1) == 0 ? 1 : -1;
            // Upper grips sit 0.10 outside the flank at 42% of the height. Lower grips sit at 45%
            // of the half-width, 0.12 above the feet.
            Vec3 limb = hand
                    ? p.m_82549_(side.m_82490_(s * (w + 0.10))).m_82520_(0, h * 0.42, 0)
                    : p.m_82549_(side.m_82490_(s * w * 0.45)).m_82520_(0, 0.12, 0);
            // Example with width 0.6 (w 0.3) at peak pulse 1.08: upper anchors reach 0.3 + 1.62 =
            // 1.92 sideways and 0.2 forward. Lower anchors sit 0.8 sideways and ±1.51 along fwd,
            // so one is ahead of the mob and one behind.
            Vec3 anchor = hand
                    ? p.m_82549_(side.m_82490_(s * (w + 1.5 * pulse))).m_82549_(fwd.m_82490_(0.20)).m_82520_(0, 0.05, 0)
                    : p.m_82549_(side.m_82490_(s * (w + 0.50))).m_82549_(fwd.m_82490_(s * 1.4 * pulse)).m_82520_(0, 0.05, 0);
            // The seed is the mob id plus the index, so the four strands ripple out of step; width
            // is scaled to 70%.
            beam(m, vc, limb.m_82546_(cam), anchor.m_82546_(cam), time, v.m_19879_() * 1.3 + i, 1.0, 0.7);
            for (double[] g : GLOW) {
                // Limb discs keep a fixed 70% radius at 80% alpha, while anchor discs pulse with
                // the shared breathing.
                disc(m, vc, limb.m_82546_(cam), left, up, g[0] * 0.7, (int) g[1], (int) g[2], (int) g[3], (int) (g[4] * 0.8));
                disc(m, vc, anchor.m_82546_(cam), left, up, g[0] * 0.9 * pulse, (int) g[1], (int) g[2], (int) g[3], (int) g[4]);
            }
        }
    }

    /** A rippling strand between two points, drawn as layered ribbons. */
    private static void beam(Matrix4f m, VertexConsumer vc, Vec3 a, Vec3 b, double time, double seed, double alpha, double widthScale) {
        Vec3 d = b.m_82546_(a);
        double len = d.m_82553_();
        // Points are spaced about 0.35 apart and clamped to 3–90. A length of 7 gives ceil(20)+1 =
        // 21 points, a length of 0.5 gives 3, and a length of 40 caps at 90.
        int n = (int) Math.max(3, Math.min(90, Math.ceil(len / 0.35) + 1));
        d.m_82490_(1.0 / len);
        Vec3[] pts = new Vec3[n];
        for (int i = 0; i < n; i++) {
            // f runs from 0 at a to 1 at b.
            double f = i / (double) (n - 1);
            // The sin(f·π) envelope is zero at both ends, so the endpoints stay pinned while the
            // middle sways up to 0.05 vertically.
            double rip = 0.05 * Math.sin(f * Math.PI) * Math.sin(time * 0.55 + f * 10.0 + seed);
            // d is the full a-to-b vector, so f = 1 lands exactly on b.
            pts[i] = a.m_82549_(d.m_82490_(f)).m_82520_(0, rip, 0);
        }
        // Layers are emitted in array order, widest and dimmest first and the bright core last.
        for (int k = 0; k < LAYERS.length; k++) {
            double[] L = LAYERS[k];
            // Each layer gets its own phase offset so the pinches don't line up; alpha is floored
            // at 1.
            ribbon(m, vc, pts, L[0] * widthScale, time, seed + k * 2.1, (int) L[1], (int) L[2], (int) L[3], (int) Math.max(1, L[4] * alpha));
        }
    }

    /**
     * Builds two edge rails offset by ± half-width along a sideways vector at each point, then
     * stitches consecutive points into four-vertex strips. It needs at least two points, which
     * beam guarantees by using at least 3.
     */
    private static void ribbon(Matrix4f m, VertexConsumer vc, Vec3[] p, double width, double time, double phase, int r, int g, int b, int a) {
        int n = p.length;
        Vec3[] lo = new Vec3[n];
        Vec3[] hi = new Vec3[n];
        for (int i = 0; i < n; i++) {
            // Uses a one-sided difference at the two ends and a central difference everywhere
            // inside.
            Vec3 t = i == 0 ? p[1].m_82546_(p[0]) : i == n - 1 ? p[i].m_82546_(p[i - 1]) : p[i + 1].m_82546_(p[i - 1]);
            // Crossing the tangent with the camera-relative point gives a direction perpendicular
            // to both the strand and the line of sight, so the ribbon turns its face toward the
            // camera.
            Vec3 side = t.m_82537_(p[i]);
            // When the tangent and the view line are parallel the cross product vanishes, so
            // straight up is used instead.
            side = side.m_82556_() < 1.0E-8 ? new Vec3(0, 1, 0) : side.m_82541_();
            double f = i / (double) (n - 1);
            // Irregular pinches from two detuned sines.
            double jag = 1.0 + 0.26 * Math.sin(time * 0.9 + i * 1.7 + phase) + 0.15 * Math.sin(time * 2.3 + i * 3.1 + phase * 2.0);
            // jag stays within 1 ± 0.41, so the width never goes negative; the taper leaves 80% of
            // the width at the far end.
            double w = width * 0.5 * (1.0 - 0.2 * f) * jag; // slight taper toward the end
            lo[i] = p[i].m_82549_(side.m_82490_(w));
            hi[i] = p[i].m_82546_(side.m_82490_(w));
        }
        // Each segment emits lo_i, hi_i, hi_i+1, lo_i+1, walking around the edge of the quad.
        for (int i = 0; i < n - 1; i++) {
            vertex(m, vc, lo[i], r, g, b, a);
            vertex(m, vc, hi[i], r, g, b, a);
            vertex(m, vc, hi[i + 1], r, g, b, a);
            vertex(m, vc, lo[i + 1], r, g, b, a);
        }
    }

    /**
     * Builds a fan of SIDES wedges around c in the plane of left and up. prev starts at angle 0,
     * and k = SIDES returns to that angle, closing the ring.
     */
    private static void disc(Matrix4f m, VertexConsumer vc, Vec3 c, Vec3 left, Vec3 up, double radius, int r, int g, int b, int a) {
        Vec3 prev = c.m_82549_(left.m_82490_(radius));
        for (int k = 1; k <= SIDES; k++) {
            double th = 2 * Math.PI * k / SIDES;
            Vec3 cur = c.m_82549_(left.m_82490_(Math.cos(th) * radius)).m_82549_(up.m_82490_(Math.sin(th) * radius));
            // Each wedge is a triangle padded to four vertices by repeating the centre.
            vertex(m, vc, c, r, g, b, a);
            vertex(m, vc, prev, r, g, b, a);
            vertex(m, vc, cur, r, g, b, a);
            vertex(m, vc, c, r, g, b, a);
            prev = cur;
        }
    }

    private static void vertex(Matrix4f m, VertexConsumer vc, Vec3 p, int r, int g, int b, int a) {
        // The position is transformed by the pose matrix; colour channels are 0–255.
        vc.m_252986_(m, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_).m_6122_(r, g, b, a).m_5752_();
    }
}
