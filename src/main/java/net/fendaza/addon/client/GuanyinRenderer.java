/*
 * Draws, once per frame after entities, a gold statue built from cubes behind each player the
 * client marks, animated from that player's active effects, plus standalone effect visuals.
 * onRender checks the render stage and whether there is anything to draw, then statue turns each
 * owner's effects into animator moves in statue-local coordinates, runs ANIM and RIG.solve, and
 * emits the cubes through drawRig. A second pass over GuanyinFx.ACTIVE prunes expired effects and
 * sends types 3, 4, 6 and 7 to the ring, orb and hand drawers. All geometry goes into one vertex
 * consumer from a single render type, finished once at the end. The scratch arrays and poses are
 * shared statics, so rig drawing is not reentrant.
 */
package net.fendaza.addon.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.fendaza.addon.Guanyin;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Draws the animated Guanyin statue behind every player that has one, driven by
 * {@link GuanyinAnimator} + {@link GuanyinRig}, plus the effect visuals
 * (impact rings, the flash hand and the zero-hand charge orb).
 */
@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class GuanyinRenderer {
    /**
     * Base gold colour, scaled by a per-cube brightness factor in drawRig and gold.
     */
    private static final int GR = 255;
    private static final int GG = 196;
    private static final int GB = 48;
    private static final int ARMS_PER_SIDE = 10;

    private GuanyinRenderer() {}

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent e) {
        // The event fires for every render stage, so without this check the scene would be drawn
        // several times per frame.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;
        boolean anyStatue = false;
        for (Player p : level.m_6907_()) {
            if (Guanyin.clientHas(p.m_19879_())) { anyStatue = true; break; }
        }
        // Returns before fetching any buffer when no player has a statue and no effect is queued.
        if (!anyStatue && GuanyinFx.ACTIVE.isEmpty()) return;
        float partial = e.getPartialTick();
        // Game time plus the partial tick gives fractional effect ages, so motion is smooth
        // between ticks. The statue pass and the effect pass use the same value, so their ages
        // agree.
        double time = level.m_46467_() + partial;
        Vec3 cam = e.getCamera().m_90583_();
        PoseStack ps = e.getPoseStack();
        // Everything this frame shares one render type and consumer, which is flushed once at the
        // end of the method.
        MultiBufferSource.BufferSource buf = mc.m_91269_().m_110104_();
        RenderType type = RenderType.m_110502_();
        VertexConsumer vc = buf.m_6299_(type);
        for (Player p : level.m_6907_()) {
            if (Guanyin.clientHas(p.m_19879_())) statue(ps, vc, cam, p, partial, time);
        }
        // An explicit iterator is used so expired effects can be removed while looping.
        Iterator<GuanyinFx.Effect> it = GuanyinFx.ACTIVE.iterator();
        while (it.hasNext()) {
            GuanyinFx.Effect fx = it.next();
            double age = time - fx.t0;
            // Expired effects are dropped for good; effects with a future start time (negative
            // age) are kept but not drawn yet.
            if (age > fx.life()) { it.remove(); continue; }
            if (age < 0) continue;
            switch (fx.type) {
                // Type 3 waits for fx.extra ticks, then grows a ring from radius 6 by 10. Type 4
                // waits 12 ticks, matching the THIRD move's windup in statue, then grows from 1.5
                // by 4. Types 2 and 5 only animate the statue.
                case 3 -> impactRing(ps, vc, cam, fx, age, fx.extra, 6, 10);
                case 4 -> impactRing(ps, vc, cam, fx, age, 12, 1.5, 4);
                case 6 -> zeroHand(ps, vc, cam, fx, age, level);
                case 7 -> flash(ps, vc, cam, fx, age);
                default -> { }
            }
        }
        // Submits every vertex queued above for this render type.
        buf.m_109912_(type);
    }

    // ---- statue ---------------------------------------------------------

    private static final GuanyinRig RIG = new GuanyinRig();
    /**
     * ANIM writes into POSE and RIG reads it, so one pose object is reused for every statue in
     * turn.
     */
    private static final GuanyinAnimator ANIM = new GuanyinAnimator(RIG);
    private static final GuanyinRig.Pose POSE = new GuanyinRig.Pose();
    /**
     * A rig with one hand, posed through HAND_POSE, used only by the flash effect.
     */
    private static final GuanyinRig HAND_LEFT = GuanyinRig.handOnly(1);
    private static final GuanyinRig.Pose HAND_POSE = new GuanyinRig.Pose();

    /** Statue position: 3.5 blocks behind the player's body yaw. */
    private static Vec3 statueBase(Player p, float partial) {
        // Blends the two body-yaw fields by partial. The forward vector maps yaw 0 to +Z and yaw
        // 90 to -X. Example: at yaw 0 a player at (10, 64, 10) gets a base of (10, 64, 6.5).
        double yaw = Math.toRadians(Mth.m_14189_(partial, p.f_20884_, p.f_20883_));
        Vec3 fwd = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        return p.m_20318_(partial).m_82546_(fwd.m_82490_(3.5));
    }

    /** World delta -> statue-local (yaw-stable) coordinates. */
    private static double[] local(double dx, double dy, double dz, double yawRad) {
        // Rotates by the yaw so that local +Z is the facing direction. Example: at yaw 90 world
        // (-1, 0, 0), which is forward, maps to local (0, 0, 1).
        double c = Math.cos(yawRad), s = Math.sin(yawRad);
        return new double[]{dx * c + dz * s, dy, -dx * s + dz * c};
    }

    private static void statue(PoseStack ps, VertexConsumer vc, Vec3 cam,
            Player p, float partial, double time) {
        Vec3 base = statueBase(p, partial);
        float yaw = Mth.m_14189_(partial, p.f_20884_, p.f_20883_);
        double yr = Math.toRadians(yaw);
        // Gather the owner's FX and translate the target point of each
        // effect into the statue's local frame for the rig's IK.
        List<GuanyinAnimator.Move> moves = new ArrayList<>();
        // Only effects owned by this player, and only those inside their lifetime, drive this
        // statue.
        for (GuanyinFx.Effect fx : GuanyinFx.ACTIVE) {
            if (fx.owner != p.m_19879_()) continue;
            double age = time - fx.t0;
            if (age < 0 || age > fx.life()) continue;
            GuanyinAnimator.Move m = new GuanyinAnimator.Move();
            m.age = age;
            // The seed is the integer start time, so every frame of one effect gets the same seed.
            m.seed = (long) fx.t0;
            m.extra = fx.extra;
            double[] pos = local(fx.x - base.f_82479_, fx.y - base.f_82480_, fx.z - base.f_82481_, yr);
            // The direction keeps only its horizontal part.
            double[] dir = local(fx.dx, 0, fx.dz, yr);
            m.pos = pos;
            m.dir = dir;
            switch (fx.type) {
                case 2 -> {
                    m.kind = GuanyinAnimator.Kind.PALM;
                    // The palm target is lowered by 1.5. Bit 0 of extra marks a strong hit and bit
                    // 1 the left hand, so extra 3 is a strong left palm.
                    m.pos = new double[]{pos[0], pos[1] - 1.5, pos[2]};
                    m.strong = (fx.extra & 1) != 0;
                    m.left = (fx.extra & 2) != 0;
                }
                case 3 -> m.kind = GuanyinAnimator.Kind.FIRST;
                case 4 -> {
                    m.kind = GuanyinAnimator.Kind.THIRD;
                    m.windup = 12;
                }
                case 5 -> m.kind = GuanyinAnimator.Kind.NINETY;
                case 6 -> m.kind = GuanyinAnimator.Kind.ZERO;
                // Types with no statue move, such as flash type 7, are skipped without being
                // added.
                default -> { continue; }
            }
            moves.add(m);
        }
        // solve reads the pose that animate has just filled; in the other order the rig would show
        // the previous player's pose.
        ANIM.animate(POSE, time, moves);
        RIG.solve(POSE);

        // Place at the statue position and face the body yaw.
        ps.m_85836_();
        // The translation is relative to the camera position, and the rotation by -yaw makes the
        // rig's local +Z follow the body yaw.
        ps.m_85837_(base.f_82479_ - cam.f_82479_, base.f_82480_ - cam.f_82480_, base.f_82481_ - cam.f_82481_);
        ps.m_252781_(Axis.f_252436_.m_252977_(-yaw));
        drawRig(ps.m_85850_().m_252922_(), vc, RIG, 1.0);
        ps.m_85849_();
    }

    // ---- shared rig drawing ---------------------------------------------

    private static final float[] CORNERS = new float[24];
    /**
     * CORNERS holds eight corners of three floats each, so corner i sits at CORNERS[i*3..i*3+2].
     * SHADES holds one factor per face. In FACE_CORNERS each pair of rows shares one fixed bit,
     * set in one row and clear in the other, so each pair gives two opposite faces.
     */
    private static final float[] SHADES = new float[6];
    /** face -> four corner indices into CORNERS */
    private static final int[][] FACE_CORNERS = {
            {0b010, 0b011, 0b111, 0b110},
            {0b000, 0b001, 0b101, 0b100},
            {0b100, 0b101, 0b111, 0b110},
            {0b000, 0b001, 0b011, 0b010},
            {0b001, 0b011, 0b111, 0b101},
            {0b000, 0b010, 0b110, 0b100}
    };

    /** All cubes of the rig into one consumer, alpha scaled by alphaMul. */
    private static void drawRig(Matrix4f m, VertexConsumer vc, GuanyinRig rig, double alphaMul) {
        for (int i = 0; i < rig.cubeCount(); i++) {
            GuanyinRig.Cube c = rig.cubes[i];
            // Alpha is truncated to an int after scaling, so a cube at 200 scaled by 0.004 becomes
            // 0 and is skipped before any corner work.
            int a = (int) (c.alpha * alphaMul);
            if (a <= 0) continue;
            rig.corners(i, CORNERS);
            rig.shades(i, SHADES);
            double bright = c.bright;
            int r = (int) Math.min(255, GR * bright);
            int g = (int) Math.min(255, GG * bright);
            // Brightness above 1 lifts blue toward white. At bright 1.5, r and g clamp to 255 and
            // b = 72 + 150 = 222.
            int b = (int) Math.min(255, GB * bright + (bright > 1 ? (bright - 1) * 300 : 0));
            for (int f = 0; f < 6; f++) {
                int[] q = FACE_CORNERS[f];
                face(m, vc,
                        CORNERS[q[0] * 3], CORNERS[q[0] * 3 + 1], CORNERS[q[0] * 3 + 2],
                        CORNERS[q[1] * 3], CORNERS[q[1] * 3 + 1], CORNERS[q[1] * 3 + 2],
                        CORNERS[q[2] * 3], CORNERS[q[2] * 3 + 1], CORNERS[q[2] * 3 + 2],
                        CORNERS[q[3] * 3], CORNERS[q[3] * 3 + 1], CORNERS[q[3] * 3 + 2],
                        r, g, b, a, SHADES[f]);
            }
        }
    }

    // ---- flash hand -----------------------------------------------------

    private static void flash(PoseStack ps, VertexConsumer vc, Vec3 cam,
            GuanyinFx.Effect fx, double age) {
        double life = fx.life();
        // Alpha follows half a sine over the lifetime: 0 at the start and end, 1 at mid-life, 0.5
        // at one sixth of the life.
        double alpha = Math.sin(Math.PI * Mth.m_14008_(age / life, 0, 1));
        if (alpha <= 0.01) return;
        double len = Math.hypot(fx.dx, fx.dz);
        // Normalises the horizontal direction, falling back to +Z when it has no length.
        double fx0 = len < 1e-6 ? 0 : fx.dx / len, fz0 = len < 1e-6 ? 1 : fx.dz / len;
        GuanyinRig.ArmCmd c = HAND_POSE.arms[0];
        c.set(new double[]{0, 0, 0}, new double[]{0, 1, 0}, new double[]{fx0, 0, fz0}, new double[]{0, 0, -1},
                0, 1.9);
        // Each flash effect re-solves the shared hand rig and draws it at once, before the next
        // effect overwrites it.
        HAND_LEFT.solve(HAND_POSE);
        ps.m_85836_();
        // The hand is placed 1.5 below the effect point and is not rotated by any yaw.
        ps.m_85837_(fx.x - cam.f_82479_, fx.y - cam.f_82480_ - 1.5, fx.z - cam.f_82481_);
        drawRig(ps.m_85850_().m_252922_(), vc, HAND_LEFT, alpha);
        ps.m_85849_();
    }

    // ---- impact target feedback -----------------------------------------

    private static void impactRing(PoseStack ps, VertexConsumer vc, Vec3 cam,
            GuanyinFx.Effect fx, double age, double windup, double r0, double grow) {
        if (age < windup) return;
        // After the windup the ring grows over 10 ticks while alpha falls from 190 to 0. Example
        // for type 4: at age 17, rt is 0.5, the radius is 3.5 and alpha is 95.
        double rt = Mth.m_14008_((age - windup) / 10.0, 0, 1);
        ring(ps, vc, cam, fx.x, fx.y + 0.1, fx.z, r0 + grow * rt,
                (int) (190 * (1 - rt)));
    }

    // ---- zero-hand charge orb -------------------------------------------

    private static void zeroHand(PoseStack ps, VertexConsumer vc, Vec3 cam,
            GuanyinFx.Effect fx, double age, ClientLevel level) {
        // Clamping charge to at least 1 keeps the later division age/charge finite.
        double charge = Math.max(1, fx.extra);
        // Fade stays at 1 until charge+4, then falls linearly over 14 ticks. The orb stops at
        // charge+6, so fade never goes below about 0.86.
        double fade = age < charge + 4 ? 1 : Math.max(0, 1 - (age - charge - 4) / 14);
        // If the owner id does not resolve to a player, nothing is drawn.
        Player owner = level.m_6815_(fx.owner) instanceof Player pl ? pl : null;
        if (owner != null && age < charge + 6) {
            // Spinning cubes in front of the statue's face, growing with the charge.
            float partial = Minecraft.m_91087_().m_91296_();
            // The statue base is recomputed the same way statue does, so the orb follows the
            // statue.
            Vec3 base = statueBase(owner, partial);
            double byaw = Math.toRadians(Mth.m_14189_(partial, owner.f_20884_, owner.f_20883_));
            Vec3 f = new Vec3(-Math.sin(byaw), 0, Math.cos(byaw));
            // The orb sits 7.4 above the statue base and 1.3 along the facing direction.
            Vec3 mouth = base.m_82520_(0, 7.4, 0).m_82549_(f.m_82490_(1.3));
            double p = Mth.m_14008_(age / charge, 0, 1);
            ps.m_85836_();
            ps.m_85837_(mouth.f_82479_ - cam.f_82479_, mouth.f_82480_ - cam.f_82480_, mouth.f_82481_ - cam.f_82481_);
            for (int k = 0; k < 3; k++) {
                ps.m_85836_();
                // Each of the three cubes turns at its own rate (14, 23 and 32 per tick) with a
                // shared second rate of 11, plus fixed offsets, so they never line up.
                ps.m_252781_(Axis.f_252436_.m_252977_((float) (age * (14 + k * 9) + k * 30)));
                ps.m_252781_(Axis.f_252529_.m_252977_((float) (age * 11 + k * 50)));
                // Size goes from 0.3 at no charge to 2.7 at full charge for cube 0; each later
                // cube is 25% smaller, so cube 2 reaches 1.35 at full charge.
                double s = (0.3 + 2.4 * p) * (1 - k * 0.25);
                box(ps, vc, 0, 0, 0, s, s, s, 255, 235 - k * 30, 120 - k * 30,
                        (int) ((120 + 60 * p) * fade));
                ps.m_85849_();
            }
            ps.m_85849_();
        }
    }

    // ---- primitive draws ------------------------------------------------

    private static void ring(PoseStack ps, VertexConsumer vc, Vec3 cam,
            double x, double y, double z, double radius, int alpha) {
        if (alpha <= 0) return;
        final int sides = 28;
        Matrix4f m = ps.m_85850_().m_252922_();
        // The band runs from 82% of the radius out to the full radius, split into 28 segments.
        double inner = radius * 0.82;
        for (int s = 0; s < sides; s++) {
            double a0 = Math.PI * 2 * s / sides, a1 = Math.PI * 2 * (s + 1) / sides;
            float ox = (float) (x - cam.f_82479_), oy = (float) (y - cam.f_82480_), oz = (float) (z - cam.f_82481_);
            // inner0, outer0, outer1, inner1; drawn in both windings
            float[] p = {
                    ox + (float) (Math.cos(a0) * inner), oz + (float) (Math.sin(a0) * inner),
                    ox + (float) (Math.cos(a0) * radius), oz + (float) (Math.sin(a0) * radius),
                    ox + (float) (Math.cos(a1) * radius), oz + (float) (Math.sin(a1) * radius),
                    ox + (float) (Math.cos(a1) * inner), oz + (float) (Math.sin(a1) * inner)};
            // The second pass repeats the quad in reverse order, so the flat ring also shows from
            // below if back faces are culled.
            for (int pass = 0; pass < 2; pass++)
                for (int k = 0; k < 4; k++) {
                    int idx = pass == 0 ? k : 3 - k;
                    vc.m_252986_(m, p[idx * 2], oy, p[idx * 2 + 1])
                            .m_6122_(255, 215, 90, alpha).m_5752_();
                }
        }
    }

    /** Deg of yaw that points local +Z along horizontal vector (dx,dz). */
    private static float yawOf(float dx, float dz) {
        // Converts the radians result of the two-argument call into degrees.
        return (float) (Mth.m_14136_(dx, dz) * (180.0 / Math.PI));
    }

    /** Gold cube: size (sx,sy,sz) centered at (cx,cy,cz). */
    private static void gold(PoseStack ps, VertexConsumer vc, double cx, double cy,
            double cz, double sx, double sy, double sz, double bright, int alpha) {
        int r = (int) Math.min(255, GR * bright);
        int g = (int) Math.min(255, GG * bright);
        // bright > 1 pushes past yellow toward white.
        int b = (int) Math.min(255, GB * bright + (bright > 1 ? (bright - 1) * 300 : 0));
        box(ps, vc, cx, cy, cz, sx, sy, sz, r, g, b, alpha);
    }

    private static void box(PoseStack ps, VertexConsumer vc, double cx, double cy,
            double cz, double sx, double sy, double sz, int r, int g, int b, int a) {
        if (a <= 0) return;
        Matrix4f m = ps.m_85850_().m_252922_();
        // Half extents around the centre: sx 2 at cx 0 spans -1 to 1.
        float x0 = (float) (cx - sx / 2), x1 = (float) (cx + sx / 2);
        float y0 = (float) (cy - sy / 2), y1 = (float) (cy + sy / 2);
        float z0 = (float) (cz - sz / 2), z1 = (float) (cz + sz / 2);
        // Fixed per-face shades fake lighting: the top face (y1) at full brightness, the bottom at
        // 0.5 and the four sides between 0.62 and 0.88.
        face(m, vc, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0, r, g, b, a, 1.0f);
        face(m, vc, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, r, g, b, a, 0.50f);
        face(m, vc, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, r, g, b, a, 0.88f);
        face(m, vc, x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0, r, g, b, a, 0.72f);
        face(m, vc, x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1, r, g, b, a, 0.66f);
        face(m, vc, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, r, g, b, a, 0.62f);
    }

    private static void face(Matrix4f m, VertexConsumer vc,
            float ax, float ay, float az, float bx, float by, float bz,
            float cx, float cy, float cz, float dx, float dy, float dz,
            int r, int g, int b, int a, float shade) {
        // The shade darkens the colour only and leaves alpha unchanged.
        int rr = (int) (r * shade), gg = (int) (g * shade), bb = (int) (b * shade);
        // The quad is emitted forwards and then backwards as two four-vertex groups, so the face
        // has both windings.
        vc.m_252986_(m, ax, ay, az).m_6122_(rr, gg, bb, a).m_5752_();
        vc.m_252986_(m, bx, by, bz).m_6122_(rr, gg, bb, a).m_5752_();
        vc.m_252986_(m, cx, cy, cz).m_6122_(rr, gg, bb, a).m_5752_();
        vc.m_252986_(m, dx, dy, dz).m_6122_(rr, gg, bb, a).m_5752_();
        vc.m_252986_(m, dx, dy, dz).m_6122_(rr, gg, bb, a).m_5752_();
        vc.m_252986_(m, cx, cy, cz).m_6122_(rr, gg, bb, a).m_5752_();
        vc.m_252986_(m, bx, by, bz).m_6122_(rr, gg, bb, a).m_5752_();
        vc.m_252986_(m, ax, ay, az).m_6122_(rr, gg, bb, a).m_5752_();
    }
}
