package net.fendaza.addon.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Iterator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Procedural render of the summoned Blythe figures tracked by {@link BlytheFx}: body, head and hair,
 * shoulder puffs and plumes, arms with finger chains, the cord back to the owner, and the tendrils
 * from the fingertips to their targets. Pose comes from {@link BlythePose}, parts from
 * {@link BlytheModel}.
 */
@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.FORGE,
        value = Dist.CLIENT)
public final class BlytheRenderer {
    private BlytheRenderer() {}

    private static final ResourceLocation TEX = ResourceLocation.fromNamespaceAndPath(
            "fendaza", "textures/entity/doctor_blythe.png");
    private static final int GLOW = 0xF000F0;
    /** Past this the rig (and its reaching arms) is culled outright. */
    private static final double CULL_DISTANCE = 96.0;
    /** Scale applied to each model part drawn by {@code child}. */
    private static final float BOX = 2.0F;

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        // Only the after-entities stage draws anything, and an empty registry skips the buffer
        // setup entirely.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || BlytheFx.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;

        float pt = event.getPartialTick();
        double time = level.m_46467_() + pt;
        Vec3 cam = event.getCamera().m_90583_();
        BlytheModel.Parts parts = BlytheModel.parts(mc);

        // One buffer for every figure, flushed once after all of them are drawn.
        MultiBufferSource.BufferSource buf = mc.m_91269_().m_110104_();
        RenderType type = RenderType.m_110458_(TEX);
        VertexConsumer vc = buf.m_6299_(type);

        Iterator<BlytheFx.Rec> it = BlytheFx.all().values().iterator();
        while (it.hasNext()) {
            BlytheFx.Rec r = it.next();
            // A record that ended more than 10 ticks ago is removed here; that matches the 10-tick
            // departure shrink in Scene, so a figure is dropped only once its scale has reached
            // the floor.
            if (r.ended >= 0 && time - r.ended > BlytheFx.DIE_TICKS) { it.remove(); continue; }
            // Compared squared so no square root is taken per figure; a culled figure is not
            // stepped this frame either.
            if (cam.m_82531_(r.x, r.y, r.z) > CULL_DISTANCE * CULL_DISTANCE) continue;
            // The record is advanced before the Scene is built, because Scene reads its position,
            // yaw and timings in the constructor.
            r.step(time, level);
            new Scene(event.getPoseStack(), vc, parts, cam, level, r, time, pt).draw();
        }
        // Flushes only this render type, after every figure has written into the shared consumer.
        buf.m_109912_(type);
    }

    private static double clamp(double v, double lo, double hi) { return Math.max(lo, Math.min(hi, v)); }

    /**
     * Everything drawn around one summoned figure at one instant; the shared state rides along as
     * fields instead of being passed to every helper.
     */
    private static final class Scene {
        final PoseStack ps;
        final VertexConsumer vc;
        final BlytheModel.Parts parts;
        final Vec3 cam;
        final ClientLevel level;
        final BlytheFx.Rec r;
        final double time;
        final float pt;
        /** Entrance (grows 0→1) times departure (shrinks 1→0). */
        final double g;
        /** World yaw about +Y. */
        final double phi;
        /** cos/sin of {@link #phi}, computed once per figure. */
        final double cos, sin;
        final int light;

        Scene(PoseStack ps, VertexConsumer vc, BlytheModel.Parts parts, Vec3 cam,
              ClientLevel level, BlytheFx.Rec r, double time, float pt) {
            this.ps = ps; this.vc = vc; this.parts = parts; this.cam = cam;
            this.level = level; this.r = r; this.time = time; this.pt = pt;
            // Entrance runs over 12 ticks from birth; for example, 6 ticks in gives born 0.5 and
            // grow 1 - 0.125 = 0.875.
            double born = clamp((time - r.born) / BlytheFx.BORN_TICKS, 0, 1);
            double grow = 1 - Math.pow(1 - born, 3);                 // easeOutCubic to full size
            // A negative ended value means the figure is still active, so there is no departure
            // shrink.
            double die = r.ended >= 0 ? clamp((time - r.ended) / BlytheFx.DIE_TICKS, 0, 1) : 0;
            // Floored at 0.001 so the scale never reaches zero, which would collapse the pose
            // matrices.
            this.g = Math.max(0.001, grow * (1 - die));
            // Negated so the yaw turns the figure the same way as the Y-axis rotation applied in
            // frame.
            this.phi = -Math.toRadians(r.yawDeg);
            this.cos = Math.cos(phi);
            this.sin = Math.sin(phi);
            // One light sample, two blocks above the anchor, for the whole rig.
            this.light = LevelRenderer.m_109541_(level, BlockPos.m_274561_(r.x, r.y + 2, r.z));
        }

        /** Model units → world. */
        Vec3 w(BlythePose.V p) {
            double lx = p.x() * g, ly = p.y() * g, lz = p.z() * g;
            // Rotates the scaled model point by the figure's yaw about the anchor, then adds the
            // anchor position; local undoes this.
            return new Vec3(r.x + lx * cos + lz * sin, r.y + ly, r.z - lx * sin + lz * cos);
        }

        /** world → doll-local, model-unit space. */
        BlythePose.V local(Vec3 v) {
            // The divisor is floored at 0.05 so targets do not blow up to huge model coordinates
            // while the figure is tiny.
            double gg = Math.max(g, 0.05);
            double x = v.f_82479_ - r.x, y = v.f_82480_ - r.y, z = v.f_82481_ - r.z;
            // Inverse of w: the transpose of the yaw rotation, followed by division by the scale.
            return new BlythePose.V((x * cos - z * sin) / gg, y / gg, (x * sin + z * cos) / gg);
        }

        /**
         * Pushes a pose at the given model point, turned by the figure's yaw and then the given
         * yaw, pitch and roll, and scaled by {@link #g}. The caller pops it.
         */
        void frame(BlythePose.V at, double yaw, double pitch, double roll) {
            Vec3 p = w(at);
            ps.m_85836_();
            // Translation is camera-relative, because the level-stage pose stack is centred on the
            // camera.
            ps.m_85837_(p.f_82479_ - cam.f_82479_, p.f_82480_ - cam.f_82480_, p.f_82481_ - cam.f_82481_);
            ps.m_252781_(Axis.f_252436_.m_252961_((float) phi));
            ps.m_252781_(Axis.f_252436_.m_252961_((float) yaw));
            ps.m_252781_(Axis.f_252529_.m_252961_((float) pitch));
            ps.m_252781_(Axis.f_252403_.m_252961_((float) roll));
            ps.m_85841_((float) g, (float) g, (float) g);
        }

        /** One part of the current {@link #frame}, drawn at an offset within it. */
        void child(ModelPart part, double ox, double oy, double oz) {
            ps.m_85836_();
            ps.m_85837_(ox, oy, oz);
            ps.m_85841_(BOX, BOX, BOX);
            // A half-turn about X turns the part upright to match the Y-up, Z-forward layout the
            // offsets assume.
            ps.m_252781_(Axis.f_252529_.m_252961_((float) Math.PI));   // flip the model upright
            part.m_104301_(ps, vc, light, OverlayTexture.f_118083_);
            ps.m_85849_();
        }

        /**
         * A part stretched along the world segment from {@code a} to {@code b}; the thickness is
         * given in blocks and scaled by {@link #g}.
         */
        void bone(ModelPart part, Vec3 a, Vec3 b, double thick, int lt) {
            double dx = b.f_82479_ - a.f_82479_, dy = b.f_82480_ - a.f_82480_, dz = b.f_82481_ - a.f_82481_;
            double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Segments shorter than 1e-5 are skipped, since their direction is undefined and they
            // would divide by zero.
            if (len < 1e-5) return;
            ps.m_85836_();
            ps.m_85837_(a.f_82479_ - cam.f_82479_, a.f_82480_ - cam.f_82480_, a.f_82481_ - cam.f_82481_);
            // Yaw then pitch aim the part's +Z along the segment.
            ps.m_252781_(Axis.f_252436_.m_252961_((float) Math.atan2(dx, dz)));
            // The ratio is clamped because rounding can push dy/len slightly past ±1, where asin
            // returns NaN.
            ps.m_252781_(Axis.f_252529_.m_252961_((float) -Math.asin(clamp(dy / len, -1, 1))));
            // Multiplying by 16 turns blocks into model pixels, so the part is assumed to be one
            // pixel across and one pixel long on Z.
            float thickness = (float) (thick * g * 16.0);
            float span = (float) (len * 16.0);
            ps.m_85841_(thickness, thickness, span);
            part.m_104301_(ps, vc, lt, OverlayTexture.f_118083_);
            ps.m_85849_();
        }

        void bone(ModelPart part, BlythePose.V a, BlythePose.V b, double thick) {
            bone(part, w(a), w(b), thick, light);
        }

        /** A short thick rod centred on a joint, to hide where two rods meet. */
        void knob(ModelPart part, BlythePose.V at, BlythePose.V dir, double half, double thick) {
            BlythePose.V d = dir.mul(half);
            bone(part, at.sub(d), at.add(d), thick);
        }

        /** The summoned figure: body, head and hair, shoulders, both arms, the cord, then the tendrils. */
        void draw() {
            // Each extended finger reaches for its target entity, if that entity is still loaded.
            BlythePose.V[] contact = new BlythePose.V[BlytheFx.FINGERS];
            Vec3[] contactW = new Vec3[BlytheFx.FINGERS];
            for (int f = 0; f < BlytheFx.FINGERS; f++) {
                // A finger is reached for only if it has a target id and an extension above 0.001;
                // all other slots stay null.
                if (r.fTarget[f] < 0 || r.ext[f] <= 0.001f) continue;
                Entity t = level.m_6815_(r.fTarget[f]);
                if (t == null) continue;
                contactW[f] = contactPoint(t, f);
                // The contact is fed to the pose in model space so the arm can aim at it; the
                // world copy is kept for drawing the tendril.
                contact[f] = local(contactW[f]);
            }
            BlythePose.Pose p = BlythePose.compute(time, contact, r.ext);

            body(p);
            arms(p);
            cord(p);
            tendrils(p, contactW);
        }

        /** Where on a target a finger's tendril lands: a height staggered by finger slot, pushed
         *  toward the figure by up to half the target's width. */
        Vec3 contactPoint(Entity t, int f) {
            Vec3 pos = t.m_20318_(pt);
            // (f*3 % 5) runs 0,3,1,4,2 for fingers 0–4, giving heights of 0.30, 0.66, 0.42, 0.78
            // and 0.54 of the target's height.
            double yf = 0.3 + 0.12 * (f * 3 % 5);
            Vec3 c = pos.m_82520_(0, t.m_20206_() * yf, 0);
            Vec3 toDoll = new Vec3(r.x - pos.f_82479_, 0, r.z - pos.f_82481_);
            // When the figure stands almost directly above the target, normalising would be
            // undefined, so no push is applied.
            if (toDoll.m_82556_() > 1.0e-4) {
                // The push toward the figure is 0.45 × width and never more than 0.45 blocks.
                c = c.m_82549_(toDoll.m_82541_().m_82490_(Math.min(0.45, t.m_20205_() * 0.45)));
            }
            return c;
        }

        // ---------- Body ----------

        void body(BlythePose.Pose p) {
            // ---- Torso and collar ----
            frame(p.hip, 0, p.torsoPitch, 0);
            child(parts.torso(), 0, 0, 0);
            child(parts.collar(), 0, 1.95, 0);
            ps.m_85849_();

            // ---- Head and hair ----
            frame(p.chin, p.headYaw, p.headPitch, 0);
            child(parts.head(), 0, 0, 0);
            child(parts.hairBack(), 0, -0.125, -0.9375);
            child(parts.hairTop(), 0, 1.75, 0);
            child(parts.hairSide(), 1, 0.125, -0.0625);
            child(parts.hairSide(), -1, 0.125, -0.0625);
            child(parts.bangs(), 0, 1.375, 0.875);
            ps.m_85849_();

            // ---- Shoulders: a puff and three plumes on each side ----
            for (int h = 0; h < 2; h++) {
                double s = h == 0 ? 1 : -1;
                BlythePose.V sh = p.shoulder[h];
                // s mirrors each offset and the roll for the second shoulder; h 0 is +X.
                frame(sh.add(new BlythePose.V(s * 0.20, -0.65, 0)), 0, p.torsoPitch * 0.8, -s * 0.30);
                child(parts.puff(), 0, 0, 0);
                ps.m_85849_();

                BlythePose.V base = sh.add(new BlythePose.V(s * 0.15, 0.55, -0.10));
                bone(parts.plum(), base, base.add(new BlythePose.V(s * 0.10, 0.50, -0.25)), 0.10);
                bone(parts.plum(), base, base.add(new BlythePose.V(s * 0.32, 0.42, -0.22)), 0.10);
                bone(parts.plum(), base, base.add(new BlythePose.V(s * 0.52, 0.22, -0.16)), 0.10);
            }

            // ---- Three metal strips down the front of the torso, each with a bone cap ----
            for (double x : new double[]{-0.35, 0, 0.35}) {
                // Strips sit 0.6 out along the torso normal and run from 0.7 to 1.45 up the torso
                // axis.
                BlythePose.V off = p.torsoNormal.mul(0.60).add(new BlythePose.V(x, 0, 0));
                BlythePose.V a = p.hip.add(p.torsoAxis.mul(0.7)).add(off);
                BlythePose.V e = p.hip.add(p.torsoAxis.mul(1.45)).add(off);
                bone(parts.metal(), a, e, 0.050);
                bone(parts.bone(), a, a.add(p.torsoAxis.mul(0.25)), 0.09);
            }
        }

        // ---------- Arms ----------

        void arms(BlythePose.Pose p) {
            for (int h = 0; h < 2; h++) {
                BlythePose.V sh = p.shoulder[h], el = p.elbow[h], wr = p.wrist[h];
                BlythePose.V uDir = el.sub(sh).norm(), fDir = wr.sub(el).norm();
                bone(parts.bone(), sh, el, 0.11);
                knob(parts.bone(), el, uDir, 0.08, 0.17);                // rounded elbow
                BlythePose.V across = p.across[h].mul(0.05);
                bone(parts.bone(), el.add(across), wr.add(across), 0.055);
                bone(parts.bone(), el.sub(across), wr.sub(across), 0.055);
                bone(parts.metal(), wr.sub(fDir.mul(0.14)), wr.add(fDir.mul(0.06)), 0.150);  // wrist cuff

                // ---- Hand (finger chains; the tip cap is where the tendril starts) ----
                BlythePose.V pd = p.handDir[h];
                BlythePose.V palm = wr.add(pd.mul(0.22));
                bone(parts.bone(), wr.add(pd.mul(0.04)), palm, 0.13);
                for (int k = 0; k < 5; k++) {
                    // Finger slots 0–4 belong to hand 0 and 5–9 to hand 1; this indexing matches
                    // r.fTarget and r.ext.
                    int f = h * 5 + k;
                    BlythePose.V[] fg = p.finger[f];
                    bone(parts.bone(), wr.add(pd.mul(0.08)), fg[0], 0.045);      // metacarpal
                    double th = k == 0 ? 0.05 : 0.04;
                    for (int j = 0; j < 3; j++) {
                        bone(parts.bone(), fg[j], fg[j + 1], th);
                        // The joint at fg[0] gets no knob, because the metacarpal already meets it
                        // there.
                        if (j > 0) knob(parts.bone(), fg[j], fg[j + 1].sub(fg[j]).norm(), 0.030, th * 1.8);
                    }
                    // Tip cap: glows while this finger's tendril is extended past 0.3.
                    BlythePose.V d = fg[3].sub(fg[2]).norm();
                    boolean live = r.ext[f] > 0.3f;
                    // The tip cap switches to full-bright light while its tendril glows.
                    bone(live ? parts.glow() : parts.metal(),
                            w(fg[3].sub(d.mul(0.07))), w(fg[3].add(d.mul(0.05))),
                            0.075, live ? GLOW : light);
                }
            }
        }

        // ---------- Cord (owner → figure) ----------

        void cord(BlythePose.Pose p) {
            Entity owner = level.m_6815_(r.owner);
            if (owner == null) return;                       // no owner, nothing to tie the cord to
            Vec3 a = tailPoint(owner);
            // The cord ends at the wrist of hand 1.
            Vec3 b = w(p.wrist[1]);
            Vec3 d = b.m_82546_(a);
            double len = d.m_82553_();
            if (len < 0.05) return;
            // The cord sags less the longer it gets and hangs straight from 20 blocks on.
            double slack = Math.max(0, 1.0 - len / 20.0);
            // For example, a 10-block cord has slack 0.5 and sags 0.2 + 0.2·10·0.5 = 1.2 blocks at
            // its midpoint.
            double sag = 0.2 + 0.2 * len * slack;
            // Roughly one segment every 0.22 blocks, kept between 6 and 90 segments.
            int n = (int) clamp(len / 0.22, 6, 90);
            Vec3 prev = a;
            for (int i = 1; i <= n; i++) {
                double u = i / (double) n;
                // Parabolic sag between the two ends.
                Vec3 q = a.m_82549_(d.m_82490_(u)).m_82520_(0, -4 * sag * u * (1 - u), 0);
                bone(parts.cord(), prev, q, 0.035, light);
                prev = q;
            }
            // Metal knot at the owner's end.
            Vec3 dir = d.m_82490_(1 / len);
            bone(parts.metal(), a.m_82546_(dir.m_82490_(0.03)), a.m_82549_(dir.m_82490_(0.06)), 0.11, light);
        }

        /** Where the cord leaves the owner: a little behind the body, lower while crouching. */
        Vec3 tailPoint(Entity owner) {
            // Living owners use their interpolated body yaw, others their plain yaw.
            float yaw = owner instanceof LivingEntity le
                    ? Mth.m_14189_(pt, le.f_20884_, le.f_20883_) : owner.m_146908_();
            double rad = Math.toRadians(yaw);
            // This points in the owner's facing direction, so subtracting it places the point 0.24
            // blocks behind the body.
            Vec3 out = new Vec3(-Math.sin(rad), 0, Math.cos(rad)).m_82490_(0.24);
            return owner.m_20318_(pt).m_82546_(out)
                    .m_82520_(0, owner.m_20206_() * (owner.m_6047_() ? 0.38 : 0.44), 0);
        }

        // ---------- Fingertip tendrils ----------

        /**
         * Each extended finger's tendril, from its fingertip toward the target's contact point,
         * its reach eased by the finger's extension.
         */
        void tendrils(BlythePose.Pose p, Vec3[] contactW) {
            for (int f = 0; f < BlytheFx.FINGERS; f++) {
                float ext = r.ext[f];
                // The threshold here is 0.01, stricter than draw's 0.001, so barely-extended
                // fingers aim the arm but draw no tendril.
                if (ext <= 0.01f || contactW[f] == null) continue;      // not extended or no target
                Vec3 from = w(p.finger[f][3]);                          // the emitter is the fingertip
                double eased = 1 - Math.pow(1 - ext, 3);                // easeOutCubic
                Vec3 end = from.m_82549_(contactW[f].m_82546_(from).m_82490_(eased));
                tendril(from, end, f, ext);
            }
        }

        /** One tendril: a curved, writhing centreline that tapers toward the tip, with bright
         *  bands travelling root→tip. */
        void tendril(Vec3 a, Vec3 b, int f, float ext) {
            Vec3 d = b.m_82546_(a);
            double len = d.m_82553_();
            if (len < 0.05) return;
            Vec3 dir = d.m_82490_(1 / len);
            // Perpendicular frame; a fixed axis when the chord runs nearly straight up or down.
            Vec3 side = Math.abs(dir.f_82480_) > 0.95 ? new Vec3(1, 0, 0)
                    : new Vec3(-dir.f_82481_, 0, dir.f_82479_).m_82541_();
            Vec3 up = dir.m_82537_(side);

            // Roughly one segment every 0.14 blocks, kept between 4 and 44 segments.
            int n = (int) clamp(len / 0.14, 4, 44);
            // The bow is 0.14 × length, never more than 0.45; each finger bows in its own
            // direction, set by ph.
            double curve = Math.min(0.45, len * 0.14);
            double ph = f * 1.3;
            Vec3 prev = a;
            for (int i = 1; i <= n; i++) {
                double u = i / (double) n;
                double env = Math.sin(Math.PI * u);                     // zero at both ends, widest mid-way
                double w1 = Math.sin(u * 9 - time * 0.35 + f) * 0.05 * env;
                double w2 = Math.cos(u * 7 - time * 0.3 + f) * 0.04 * env;
                Vec3 q = a.m_82549_(d.m_82490_(u))
                        .m_82549_(side.m_82490_(Math.cos(ph) * curve * env + w1))
                        .m_82549_(up.m_82490_(Math.sin(ph) * curve * env + w2));
                // Light travels root → tip, staggered per finger, as a sharp cosine pulse.
                double pulse = Math.pow(Math.max(0,
                        Math.cos(2 * Math.PI * (u * 1.1 - time * 0.045 - f * 0.13))), 8);
                // Thickness tapers from 0.05 at the root to 0.022 at the tip, and a pulse widens
                // it by up to 90 %.
                double thick = (0.050 - 0.028 * u) * (1 + 0.9 * pulse);
                bone(pulse > 0.45 ? parts.glow() : parts.tendril(), prev, q, thick, GLOW);
                prev = q;
            }
            // Bright droplet at the tip.
            bone(parts.glow(), b.m_82546_(dir.m_82490_(0.05)), b.m_82549_(dir.m_82490_(0.05)), 0.09, GLOW);
        }
    }
}
