/*
 * Draws the Jajanken technique effects each frame once entities have been rendered. It walks three
 * collections held by JajankenFx: per-owner effect records, fired shots and one-off bursts.
 * Entries whose lifetime has passed are removed through their iterators while drawing. Every shape
 * is built from a few primitives: latitude/longitude spheres, tapered spikes, ribbons and crossed
 * blade planes. These are placed in camera-relative coordinates and written through vtx into one
 * shared buffer, which is flushed once after all three loops.
 */
package net.fendaza.addon.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Iterator;

import net.fendaza.addon.GonVow;
import net.fendaza.addon.Jajanken;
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

/**
 * じゃんけん技の充填球・誓約球・刃・斬閃・撃ち出しの球・炸裂を、エンティティ描画後に描く。
 */
@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class JajankenRenderer {

    /**
     * No instances; everything is static event handling and drawing helpers.
     */
    private JajankenRenderer() {}

    // ─── 充填球の半径 ───────────────────────────────────────────────
    private static final double R_START = 1.9;    // 充填開始時の半径
    /**
     * The charge sphere radius is lerped from R_START to R_END by the aura fraction, so it shrinks
     * as it fills; at af = 0.5 it is 1.9 + (0.38 - 1.9) * 0.5 = 1.14 before size and pulse apply.
     */
    private static final double R_END = 0.38;     // 満充填時の半径
    // ─── 球の分割数 ─────────────────────────────────────────────────
    private static final int LAT = 12, LON = 20;
    /**
     * Only charging records and shots are culled against this distance, compared squared (9216);
     * slashes and bursts are drawn at any range.
     */
    private static final double CULL_DISTANCE = 96.0;
    // 刃の形
    private static final double BLADE_LEN = 1.5;   // 刃の長さ
    /**
     * Used as the spark's start offset from the blade axis, tapering along the blade: about 0.194
     * near the hand and 0.086 near the tip.
     */
    private static final double BLADE_HALF_W = 0.20; // 刃沿いの火花の根元の距離
    /**
     * In radians, so the slash arc spans about ±31.5 degrees around the facing direction.
     */
    private static final double ARC = 0.55;

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent e) {
        // Leaving before touching the buffer means nothing is requested or flushed when there are
        // no effects.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || JajankenFx.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;
        float pt = e.getPartialTick();
        // All ages below (time - t0, time - punchAt) are therefore in ticks, and they move
        // smoothly between ticks through the partial tick.
        double time = level.m_46467_() + pt;
        Vec3 cam = e.getCamera().m_90583_();
        PoseStack ps = e.getPoseStack();
        Matrix4f m = ps.m_85850_().m_252922_();

        // Every primitive writes into this single consumer in groups of four vertices, so one
        // flush at the end submits the whole frame.
        MultiBufferSource.BufferSource buf = mc.m_91269_().m_110104_();
        RenderType type = RenderType.m_110502_();
        VertexConsumer vc = buf.m_6299_(type);

        Iterator<JajankenFx.Rec> it = JajankenFx.all().values().iterator();
        while (it.hasNext()) {
            JajankenFx.Rec r = it.next();
            // 着弾・斬閃などは寿命が切れたら消す
            if (r.mode == JajankenFx.PUNCH && time - r.punchAt > punchLife(r)) { it.remove(); continue; }
            if (r.mode == JajankenFx.SLASH && time - r.punchAt > JajankenFx.SLASH_TICKS) { it.remove(); continue; }
            // FIRE records draw nothing here, so they always skip the drawing branches and remain
            // only until FIRE_TICKS have passed.
            if (r.mode == JajankenFx.FIRE) { if (time - r.punchAt > JajankenFx.FIRE_TICKS) it.remove(); continue; } // 描画するものは無い
            if (r.mode == JajankenFx.CHARGING) {
                Entity owner = level.m_6815_(r.owner);
                // A record whose owner id no longer resolves to a living entity is skipped but not
                // removed; this loop never expires charging records.
                if (!(owner instanceof LivingEntity le)) continue;
                if (time < r.t0) continue;                                 // 開始前は出さない
                // Compares squared distance against CULL_DISTANCE squared, so no square root is
                // taken.
                if (cam.m_82531_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_()) > CULL_DISTANCE * CULL_DISTANCE) continue;
                // f drives hand placement and the blade switch, while af separately drives the
                // charge sphere's size and brightness.
                double f = JajankenFx.chargeFraction(r, time);
                double af = JajankenFx.auraFraction(r, time);
                Vec3 hand = JajankenFx.handPos(le, pt, f, r.move);
                // A vow record with move 0 replaces the charge sphere entirely with the vow orb.
                if (r.vow && r.move == 0) {
                    vowOrb(m, vc, cam, le, r, time, pt);
                    continue;
                }
                // morph runs from 0 to 1 over 6 ticks after the full-charge tick; 3 ticks in gives
                // morph 0.5, so the sphere is drawn at half size and the blade at half length and
                // opacity.
                if (r.move == 1 && f >= 1.0) {
                    // 満充填後は球が刃へ変わる
                    double morph = Mth.m_14008_((time - (r.t0 + Jajanken.ROCK_CHARGE_TICKS)) / 6.0, 0, 1);
                    if (morph < 1) {
                        charge(m, vc, cam, hand, af, time, r.owner, 1.0 - morph);
                    }
                    blade(m, vc, cam, hand, JajankenFx.handDir(le, pt, f), morph, time, r.owner);
                } else {
                    charge(m, vc, cam, hand, af, time, r.owner, 1.0);
                }
            } else if (r.mode == JajankenFx.SLASH) {
                // Age is normalised to 0..1 over SLASH_TICKS; slash clamps it.
                slash(m, vc, cam, r, (time - r.punchAt) / JajankenFx.SLASH_TICKS);
            } else {
                // The seed is the owner id, and the scale is at least 1, so a hit at dist 3 draws
                // a burst three times as large.
                burst(m, vc, cam, new Vec3(r.px, r.py, r.pz), (time - r.punchAt) / punchLife(r), r.owner,
                        Math.max(1.0, r.dist));
            }
        }
        // 撃ち出された球
        Iterator<JajankenFx.Shot> sit = JajankenFx.shots().values().iterator();
        while (sit.hasNext()) {
            JajankenFx.Shot s = sit.next();
            double age = Math.max(0, time - s.t0);
            double dist = age * Jajanken.PAPER_SPEED;        // 1 tick あたり 4 ブロック進む
            if (dist > 46) { sit.remove(); continue; }
            // The position is clamped to PAPER_RANGE, so a shot holds at that range until the
            // 46-block removal check passes.
            Vec3 dir = new Vec3(s.dx, s.dy, s.dz), pos = new Vec3(s.x, s.y, s.z).m_82549_(dir.m_82490_(Math.min(dist, Jajanken.PAPER_RANGE)));
            if (cam.m_82557_(pos) > CULL_DISTANCE * CULL_DISTANCE) continue;
            // Truncating the start tick gives each shot its own pulse phase.
            paperBall(m, vc, cam, pos, dir, s.radius, time, (int) s.t0);
        }
        // 単発の炸裂
        Iterator<double[]> bit = JajankenFx.bursts().iterator();
        // bi is the burst's position in this frame's pass and serves as its spark seed, so spark
        // lengths can shift when an earlier burst expires.
        int bi = 0;
        while (bit.hasNext()) {
            double[] b = bit.next();
            double age = time - b[3];
            // Each entry holds x, y, z and the start time at indices 0 to 3, and lives 10 ticks.
            if (age > 10) { bit.remove(); continue; }
            burst(m, vc, cam, new Vec3(b[0], b[1], b[2]), age / 10.0, bi++, 1.0);
        }
        // Without this flush the vertices queued above would not be drawn this frame.
        buf.m_109912_(type);
    }

    // ─── 充填球：溜まるほど縮んで明るくなる四層の球。カメラが近いと薄れる ───
    private static void charge(Matrix4f m, VertexConsumer vc, Vec3 cam, Vec3 fist, double f, double time, int seed, double size) {
        double ease = f;
        // size scales the whole sphere and is below 1 only while it morphs into a blade.
        double R = Mth.m_14139_(ease, R_START, R_END) * size;
        // 満充填では速く大きく脈動する
        double pulse = 1 + (f >= 1.0 ? 0.07 : 0.03) * Math.sin(time * (f >= 1.0 ? 1.4 : 0.6));
        Vec3 c = fist.m_82546_(cam);
        double bright = 0.55 + 0.45 * ease;
        // Fades as the camera nears the centre: with R = 1.0, fade is 0 at 0.5 blocks or closer
        // and reaches 1 at 0.5 + 1.2 = 1.7 blocks.
        double fade = smooth((c.m_82553_() - R * 0.5) / (R * 0.9 + 0.3));
        if (fade <= 0.01) return;
        // 外殻から芯へ
        sphere(m, vc, c, R * pulse, 255, 105, 15, (int) ((55 + 35 * bright) * fade));
        sphere(m, vc, c, R * 0.88 * pulse, 255, 135, 20, (int) ((70 + 40 * bright) * fade));
        sphere(m, vc, c, R * 0.70 * pulse, 255, 170, 30, (int) ((85 + 50 * bright) * fade));
        // The core grows while the shells shrink, from 0.28R at ease 0 to 0.54R at ease 1, and it
        // does not pulse.
        sphere(m, vc, c, R * (0.28 + 0.26 * ease), 255, 215, 90, (int) ((120 + 90 * bright) * fade));
    }

    /** 着弾演出の寿命（tick）。距離のある着弾は倍になる。 */
    private static double punchLife(JajankenFx.Rec r) {
        // That is 10 ticks, or 20 when dist exceeds 1.0.
        return 10 * (r.dist > 1.0 ? 2 : 1);
    }

    /** 炸裂：広がりながら薄れる三層の球と、放射状の火花。 */
    private static void burst(Matrix4f m, VertexConsumer vc, Vec3 cam, Vec3 at, double age, int seed, double scale) {
        double a = Mth.m_14008_(age, 0, 1);
        // Cubic ease-out: at a = 0.5, out = 0.875, so most of the expansion happens early.
        double out = 1 - Math.pow(1 - a, 3);
        Vec3 c = at.m_82546_(cam);
        int fade = (int) (255 * (1 - a));
        sphere(m, vc, c, (0.35 + 2.0 * out) * scale, 255, 120, 30, (int) (150 * (1 - a)));
        sphere(m, vc, c, (0.25 + 1.2 * out) * scale, 255, 215, 70, (int) (200 * (1 - a)));
        sphere(m, vc, c, (0.2 + 0.7 * out) * scale, 255, 255, 230, fade);
        // 26 sparks point along evenly spread fib directions.
        for (int i = 0; i < 26; i++) {
            Vec3 d = fib(i, 26);
            // 火花ごとに長さをばらつかせる
            double len = (0.6 + 0.9 * ((i * 37 + seed) % 7) / 7.0) * (0.4 + 2.2 * out);
            // The spark width stops growing past scale 6, so large bursts keep thin sparks.
            spike(m, vc, cam, c, d, (0.3 + 1.6 * out) * scale, len * scale,
                    (0.28 * (1 - a) + 0.05) * Math.min(scale, 6.0), 255, 200, 60, (int) (220 * (1 - a)));
        }
    }

    private static double smooth(double t) {
        t = Mth.m_14008_(t, 0, 1);
        // Smoothstep on the clamped input: 0.5 maps to 0.5 and 0.25 to 0.15625.
        return t * t * (3.0 - 2.0 * t);
    }

    /** 誓約中の球：周期ごとに膨らんで縮み、周期を重ねるほど濃くなる。 */
    private static void vowOrb(Matrix4f m, VertexConsumer vc, Vec3 cam, LivingEntity le, JajankenFx.Rec r, double time, float pt) {
        double since = Math.max(0, time - r.t0);
        // cycle counts completed periods, and phase is the tick offset inside the current one.
        int cycle = (int) (since / GonVow.CYCLE_PERIOD_TICKS);
        double phase = since - cycle * (double) GonVow.CYCLE_PERIOD_TICKS;
        double e = GonVow.envelope(phase);
        // k is high when the envelope is low, so the colour and opacity below peak when the orb is
        // least swollen: alpha 150*dens at e = 0 versus 36 at e = 1.
        double k = 1.0 - e;
        double rock = 0.38;
        // If the first cycle lasts past CYCLE_TICKS, smooth clamps and base stays at 0.38.
        double base = (cycle == 0) ? Mth.m_14139_(smooth(phase / GonVow.CYCLE_TICKS), 0.12, rock) : rock; // 初回は小さく始まる
        double R = base + (10.0 - base) * e;                       // 膨らみで最大 10 まで広がる
        // Capped after 8 cycles at 1.96, so 150 * dens can reach 294, which the Math.min calls
        // below clamp to 255.
        double dens = 1.0 + 0.12 * Math.min(cycle, 8);             // 周期ごとに濃くなる
        double grow = GonVowClient.scale(le, pt);
        Vec3 hand = JajankenFx.handPos(le, pt, 1.0, 0);
        // The body centre is lerped by the partial tick between previous and current coordinates
        // and raised 0.9 times the vow scale.
        Vec3 body = new Vec3(Mth.m_14139_(pt, le.f_19854_, le.m_20185_()),
                Mth.m_14139_(pt, le.f_19855_, le.m_20186_()) + 0.9 * grow,
                Mth.m_14139_(pt, le.f_19856_, le.m_20189_()));
        // 大きくなるほど手から体の中心へ寄る
        Vec3 c = hand.m_165921_(body, smooth((R - rock) / 3.0)).m_82546_(cam);
        double pulse = 1 + 0.03 * Math.sin(time * 1.1);
        double kk = k * k;
        sphere(m, vc, c, R * pulse, 255, (int) (25 + 70 * k), (int) (10 + 15 * k),
                (int) Math.min(255, 36 + (150 * dens - 36) * kk));
        sphere(m, vc, c, R * 0.82 * pulse, 255, (int) (60 + 130 * k), (int) (15 + 55 * k),
                (int) Math.min(255, 26 + (190 * dens - 26) * k));
        // This layer's alpha ramps from 0 at k = 0.35 to 235 * dens at k = 1.
        if (k > 0.35) {
            sphere(m, vc, c, R * 0.6, 255, 205, 100, (int) Math.min(255, 235 * dens * (k - 0.35) / 0.65));
        }
        // At e = 0 after the first cycle, R is 0.38, so the core is min(0.304, 0.266) = 0.266.
        double coreR = Math.min(R * 0.8, rock * 0.7 + 1.1 * e);
        sphere(m, vc, c, coreR, 255, 245, 215, 255);
    }

    /** 撃ち出された球と、後ろへ伸びる尾。 */
    private static void paperBall(Matrix4f m, VertexConsumer vc, Vec3 cam, Vec3 pos, Vec3 dir, double R, double time, int seed) {
        Vec3 c = pos.m_82546_(cam);
        double pulse = 1 + 0.05 * Math.sin(time * 1.1 + seed);
        // 尾：後ろほど小さく薄い
        for (int i = 6; i >= 1; i--) {
            double k = i / 7.0;
            Vec3 at = c.m_82546_(dir.m_82490_(R * 0.8 * i));
            double rr = R * (1 - 0.8 * k) * pulse;
            sphere(m, vc, at, rr, 255, 190, 50, (int) (60 * (1 - k)));   // 外殻
            sphere(m, vc, at, rr * 0.7, 255, 235, 120, (int) (100 * (1 - k)));
        }
        sphere(m, vc, c, R * pulse, 255, 150, 30, 90);
        sphere(m, vc, c, R * 0.8 * pulse, 255, 215, 70, 140);
        sphere(m, vc, c, R * 0.5, 255, 252, 215, 215);          // 芯
    }

    // ─── 刃：face 方向へ伸びる三層の刃と、刃沿いに散る火花 ───
    private static void blade(Matrix4f m, VertexConsumer vc, Vec3 cam, Vec3 hand, Vec3 face, double grow, double time, int seed) {
        // grow is the morph fraction; at zero no blade exists yet.
        if (grow <= 0) return;
        Vec3 c = hand.m_82546_(cam);
        // face に直交する二軸
        Vec3 ref = Math.abs(face.f_82480_) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 side = face.m_82537_(ref).m_82541_();
        Vec3 up = side.m_82537_(face).m_82541_();
        double flick = 1.0 + 0.05 * Math.sin(time * 1.3 + seed);  // 刃の揺らぎ
        // The outer and middle layers are 1.12 and 1.04 times this length, so they extend past the
        // core tip.
        double len = BLADE_LEN * grow * flick;
        // 外殻・中殻・芯
        bladeShape(m, vc, c, face, side, up, len * 1.12, 0.38, 255, 110, 20, (int) (70 * grow));
        bladeShape(m, vc, c, face, side, up, len * 1.04, 0.27, 255, 190, 40, (int) (120 * grow));
        bladeShape(m, vc, c, face, side, up, len, 0.17, 255, 250, 215, (int) (225 * grow));
        // 刃の左右へ交互に出る火花
        for (int i = 0; i < 10; i++) {
            // t runs from 0.05 to 0.95, placing sparks between 0.19 and 0.91 of the blade length.
            double t = (i + 0.5) / 10.0;
            double fl = 0.5 + 0.5 * Math.sin(time * 0.9 + i * 1.9 + seed);
            Vec3 at = c.m_82549_(face.m_82490_(len * (0.15 + 0.8 * t)));
            // Even sparks point to +side and odd ones to -side, tilted up or down by at most ±0.2.
            Vec3 d = (i % 2 == 0 ? side : side.m_82490_(-1)).m_82549_(up.m_82490_(0.4 * (fl - 0.5))).m_82541_();
            double base = BLADE_HALF_W * (1.0 - 0.6 * t);
            spike(m, vc, cam, at, d, base, 0.25 + 0.25 * fl, 0.12, 255, 170, 40, (int) (180 * grow * (0.5 + 0.5 * fl)));
        }
    }

    /** 直交する二面に、根元から hw まで開いて先端で透明に閉じる刃形を描く。 */
    private static void bladeShape(Matrix4f m, VertexConsumer vc, Vec3 c, Vec3 f, Vec3 side, Vec3 up,
                                   double len, double hw, int r, int g, int b, int a) {
        if (a <= 0 || len < 0.02) return;
        a = Math.min(255, a);
        // The shape starts 0.10 behind the hand, is widest at a quarter of its length, and tapers
        // to the tip; base and wide form one quad, and wide and tip form a second quad with the
        // tip repeated.
        Vec3 base = c.m_82546_(f.m_82490_(0.10));
        Vec3 wide = c.m_82549_(f.m_82490_(len * 0.25));
        Vec3 tip = c.m_82549_(f.m_82490_(len));
        // Drawing the shape in both the side and up planes keeps the blade visible from any angle.
        for (Vec3 w : new Vec3[]{side, up}) {
            Vec3 o = w.m_82490_(hw);
            vtx(m, vc, base.m_82549_(o.m_82490_(0.6)), r, g, b, a);
            vtx(m, vc, wide.m_82549_(o), r, g, b, a);
            vtx(m, vc, wide.m_82546_(o), r, g, b, a);
            vtx(m, vc, base.m_82546_(o.m_82490_(0.6)), r, g, b, a);
            vtx(m, vc, wide.m_82549_(o), r, g, b, a);
            vtx(m, vc, tip, r, g, b, 0);
            vtx(m, vc, tip, r, g, b, 0);
            vtx(m, vc, wide.m_82546_(o), r, g, b, a);
        }
    }

    // ─── 斬閃：前方への帯と、到達点で払われる弧の刃 ──────────────────────
    private static void slash(Matrix4f m, VertexConsumer vc, Vec3 cam, JajankenFx.Rec r, double age) {
        double a = Mth.m_14008_(age, 0, 1);
        // Yaw becomes a horizontal direction: yaw 0 gives (0, 0, 1) and yaw 90 gives (-1, 0, 0);
        // side is that direction turned 90 degrees in the horizontal plane.
        double rad = Math.toRadians(r.yaw);
        Vec3 face = new Vec3(-Math.sin(rad), 0, Math.cos(rad));            // 刃の向き
        Vec3 side = new Vec3(-face.f_82481_, 0, face.f_82479_);
        // The band starts 1.1 above the stored point.
        Vec3 start = new Vec3(r.px, r.py + 1.1, r.pz);
        Vec3 end = start.m_82549_(face.m_82490_(r.dist));
        double fade = 1.0 - a;
        // 起点から到達点へ、先ほど太く濃くなる帯
        {
            int n = 8;
            for (int i = 0; i < n; i++) {
                double t0 = (double) i / n, t1 = (double) (i + 1) / n;
                Vec3 p0 = start.m_82549_(face.m_82490_(r.dist * t0)).m_82546_(cam);
                Vec3 p1 = start.m_82549_(face.m_82490_(r.dist * t1)).m_82546_(cam);
                // The last segment is 1.05 wide, and its alpha ramps from 25 * fade at the first
                // segment to 200 * fade at the last; p0 and p1 are already camera-relative.
                ribbon(m, vc, cam, p0, p1, 0.15 + 0.9 * t1, 255, 230, 140, (int) (200 * fade * t1));
            }
        }
        // 弧の刃：角度 0.55 から払いとともに -0.55 まで伸びる
        double sweep = Mth.m_14008_(a / 0.6, 0, 1);
        double head = Mth.m_14139_(1 - Math.pow(1 - sweep, 3), ARC, -ARC);
        double R = 4.6;
        int segs = 28;
        for (int i = 0; i < segs; i++) {
            double u0 = (double) i / segs, u1 = (double) (i + 1) / segs;
            // Segments always span from ARC to the current head, so the arc lengthens as the head
            // sweeps.
            double th0 = Mth.m_14139_(u0, ARC, head), th1 = Mth.m_14139_(u1, ARC, head);
            // 両端で細くなる厚み
            double thick = 0.9 * Math.sin(Math.PI * Mth.m_14008_((u0 + u1) * 0.5, 0, 1)) * (1.0 - a * 0.5);
            int alpha = (int) (230 * fade * (0.25 + 0.75 * u1));
            // The arc is centred on the band's end point, so at angle 0 it lies 4.6 blocks beyond
            // it along face.
            Vec3 o0 = arcPt(end, face, side, R, th0).m_82546_(cam);
            Vec3 o1 = arcPt(end, face, side, R, th1).m_82546_(cam);
            Vec3 i0 = arcPt(end, face, side, R - thick, th0).m_82546_(cam);
            Vec3 i1 = arcPt(end, face, side, R - thick, th1).m_82546_(cam);
            // 厚みの帯：外縁の淡金から内縁の深橙へ
            vtx(m, vc, o0, 255, 235, 170, alpha); vtx(m, vc, o1, 255, 235, 170, alpha);
            vtx(m, vc, i1, 255, 150, 40, alpha / 2); vtx(m, vc, i0, 255, 150, 40, alpha / 2);
            // 外縁から上下へ広がって消える光
            Vec3 hv = new Vec3(0, 0.55 * Math.sin(Math.PI * Mth.m_14008_((u0 + u1) * 0.5, 0, 1)), 0);
            vtx(m, vc, o0.m_82549_(hv), 255, 220, 120, 0); vtx(m, vc, o1.m_82549_(hv), 255, 220, 120, 0);
            vtx(m, vc, o1, 255, 255, 235, alpha); vtx(m, vc, o0, 255, 255, 235, alpha);
            vtx(m, vc, o0, 255, 255, 235, alpha); vtx(m, vc, o1, 255, 255, 235, alpha);
            vtx(m, vc, o1.m_82546_(hv), 255, 220, 120, 0); vtx(m, vc, o0.m_82546_(hv), 255, 220, 120, 0);
        }
    }

    /** 中心 centre から角度 ang（face 基準、side 側が正）、半径 radius の弧上の点。 */
    private static Vec3 arcPt(Vec3 centre, Vec3 face, Vec3 side, double radius, double ang) {
        // At ang 0 the point lies straight ahead along face; positive angles move it toward side.
        return centre.m_82549_(face.m_82490_(radius * Math.cos(ang))).m_82549_(side.m_82490_(radius * Math.sin(ang)));
    }

    // ─── 球面上に均等に散らした n 方向の i 番目 ───────────────────
    private static Vec3 fib(int i, int n) {
        // For n = 26, y runs from about 0.962 down to -0.962, and r keeps each direction at unit
        // length.
        double y = 1.0 - 2.0 * (i + 0.5) / n;
        double r = Math.sqrt(Math.max(0, 1 - y * y));
        double th = i * 2.399963;  // golden angle
        return new Vec3(Math.cos(th) * r, y, Math.sin(th) * r);
    }

    /** 球。半径 3 を超える球は分割を細かくする。 */
    private static void sphere(Matrix4f m, VertexConsumer vc, Vec3 c, double r, int cr, int cg, int cb, int ca) {
        if (ca <= 0 || r < 0.01) return;
        ca = Math.min(255, ca);
        // Spheres larger than radius 3, such as a swollen vow orb, use 18 by 32 instead of 12 by
        // 20.
        int lat = r > 3.0 ? 18 : LAT, lon = r > 3.0 ? 32 : LON;
        sphereCore(m, vc, c, r, cr, cg, cb, ca, lat, lon);
    }

    /** 緯度・経度の四角形で球面を敷く。 */
    private static void sphereCore(Matrix4f m, VertexConsumer vc, Vec3 c, double r, int cr, int cg, int cb, int ca, int lat, int lon) {
        // A small sphere emits 240 quads; a large one emits 576, doubled by the reversed copies.
        for (int i = 0; i < lat; i++) {
            double t0 = Math.PI * i / lat, t1 = Math.PI * (i + 1) / lat;
            for (int j = 0; j < lon; j++) {
                double p0 = Math.PI * 2 * j / lon, p1 = Math.PI * 2 * (j + 1) / lon;
                Vec3 a = pt(c, r, t0, p0), b = pt(c, r, t1, p0), d = pt(c, r, t1, p1), e = pt(c, r, t0, p1);
                vtx(m, vc, a, cr, cg, cb, ca); vtx(m, vc, b, cr, cg, cb, ca);
                vtx(m, vc, d, cr, cg, cb, ca); vtx(m, vc, e, cr, cg, cb, ca);
                // 大きい球は裏向きの面も描く
                if (lat > 12) {
                    vtx(m, vc, e, cr, cg, cb, ca); vtx(m, vc, d, cr, cg, cb, ca);
                    vtx(m, vc, b, cr, cg, cb, ca); vtx(m, vc, a, cr, cg, cb, ca);
                }
            }
        }
    }
    private static Vec3 pt(Vec3 c, double r, double theta, double phi) {
        // theta is measured from the +y pole and phi around the y axis.
        return c.m_82520_(r * Math.sin(theta) * Math.cos(phi), r * Math.cos(theta), r * Math.sin(theta) * Math.sin(phi));
    }

    /** c から d 方向へ base 離れて始まり len 伸びる、先端が透明な細い火花。幅はカメラ側へ向く。 */
    private static void spike(Matrix4f m, VertexConsumer vc, Vec3 cam, Vec3 c, Vec3 d,
                              double base, double len, double width, int cr, int cg, int cb, int ca) {
        if (ca <= 0) return;
        Vec3 b = c.m_82549_(d.m_82490_(base));
        Vec3 tip = c.m_82549_(d.m_82490_(base + len));
        // 幅方向：d と視線（カメラ相対座標 b）に直交する軸
        Vec3 side = d.m_82537_(b).m_82556_() < 1.0e-8 ? new Vec3(1, 0, 0) : d.m_82537_(b).m_82541_();
        side = side.m_82490_(width * 0.5);
        vtx(m, vc, b.m_82549_(side), cr, cg, cb, ca); vtx(m, vc, b.m_82546_(side), cr, cg, cb, ca);
        // The tip is repeated to close the quad into a triangle that fades to transparent.
        vtx(m, vc, tip, cr, cg, cb, 0); vtx(m, vc, tip, cr, cg, cb, 0);
    }

    /** a から b への帯。a 側は透明、b 側は ca の濃さ。 */
    private static void ribbon(Matrix4f m, VertexConsumer vc, Vec3 cam, Vec3 a, Vec3 b, double width,
                               int cr, int cg, int cb, int ca) {
        if (ca <= 0) return;
        Vec3 d = b.m_82546_(a);
        Vec3 rad = a.m_82549_(b).m_82490_(0.5);   // カメラから帯の中点への向き
        Vec3 side = d.m_82537_(rad);
        // A segment pointing straight along the view gives no usable width and is skipped.
        if (side.m_82556_() < 1.0e-10) return;
        side = side.m_82541_().m_82490_(width * 0.5);
        vtx(m, vc, a.m_82549_(side), cr, cg, cb, 0); vtx(m, vc, a.m_82546_(side), cr, cg, cb, 0);
        vtx(m, vc, b.m_82546_(side), cr, cg, cb, ca); vtx(m, vc, b.m_82549_(side), cr, cg, cb, ca);
    }

    private static void vtx(Matrix4f m, VertexConsumer vc, Vec3 p, int r, int g, int b, int a) {
        // Coordinates are narrowed to float and transformed by the pose matrix.
        vc.m_252986_(m, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_).m_6122_(r, g, b, a).m_5752_();
    }
}
