package net.fendaza.addon.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.fendaza.addon.ClientAddonState;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Draws the live nen chain effects (sweep, holy, jail) and the persistent chain marks after entities are rendered.
 * The holy chain is simulated by {@link ChainRope} along a {@link ChainRope.Path}.
 */
@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ChainRenderer {

    private ChainRenderer() {}

    private static final ResourceLocation STEEL =
            ResourceLocation.fromNamespaceAndPath("fendaza", "textures/entity/nen_chain.png");
    private static final ResourceLocation GREEN =
            ResourceLocation.fromNamespaceAndPath("fendaza", "textures/entity/nen_chain_holy.png");
    private static final ResourceLocation AURA =
            ResourceLocation.fromNamespaceAndPath("fendaza", "textures/entity/nen_aura_white.png");

    private static final int HOLY_GREEN = 0x28E646;

    /** Reel-out time scales for the holy wrap around your own fist and for the holy cast at a target. */
    private static final double HOLY_WIND_TICKS = 5.0, HOLY_CAST_TICKS = 3.5;

    private static final float SCALE = 0.4F;
    private static final float TEN_A1 = 0.04F, TEN_A2 = 0.017F;
    private static final double SPACING = 0.068F;
    private static final int MAX_LINKS = 400;
    private static final int LIGHT = 0xF000F0;

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        // Nothing to draw leaves early, before the level or buffers are touched.
        if (ChainFx.ACTIVE.isEmpty() && ChainMarks.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;

        float pt = e.getPartialTick();
        long now = level.m_46467_();
        double time = now + pt;
        PoseStack ps = e.getPoseStack();
        Camera camera = e.getCamera();
        Vec3 cam = camera.m_90583_();
        ChainModel.Parts parts = ChainModel.parts(mc);
        MultiBufferSource.BufferSource buf = mc.m_91269_().m_110104_();
        RenderType steelType = RenderType.m_110458_(STEEL);

        for (Iterator<ChainFx.Fx> it = ChainFx.ACTIVE.iterator(); it.hasNext(); ) {
            ChainFx.Fx fx = it.next();
            // age counts in ticks plus the partial tick, so effects move smoothly between ticks.
            float age = (now - fx.start) + pt;
            // Expired effects are removed through the iterator, which is the only safe way to
            // remove entries while iterating ACTIVE.
            if (age > fx.duration) { it.remove(); continue; }
            Entity caster = level.m_6815_(fx.caster);
            // A JAIL with side above 1.5 is a secret chain shown only under gyo; the rest follow InFx.
            boolean secret = fx.kind == ChainFx.Kind.JAIL && fx.side > 1.5F;
            // An effect whose caster is not loaded is skipped but kept, so it can draw again once
            // the caster reappears, until its duration runs out.
            if (caster == null || (secret ? secretHidden(fx.caster) : InFx.hiddenFrom(fx.caster))) continue;
            Vec3 hand = handPos(mc, camera, caster, pt);

            switch (fx.kind) {
                case SWEEP -> coated(buf, steelType, caster,
                        (vc, s, r, g, b, a) -> drawSweep(ps, vc, parts, cam, hand, fx, caster, pt, age, time, s, r, g, b, a));
                case HOLY -> {
                    Entity t = level.m_6815_(fx.target);
                    if (t != null) drawHoly(ps, buf, parts, mc, camera, cam, fx, caster, t, hand, pt, age, time);
                }
                case JAIL -> {
                    Entity t = level.m_6815_(fx.target);
                    if (t != null) {
                        coated(buf, steelType, caster,
                                (vc, s, r, g, b, a) -> drawJail(ps, vc, parts, cam, hand, t, pt, time, s, r, g, b, a));
                    }
                }
            }
        }
        // Persistent marks are drawn after the live effects.
        if (!ChainMarks.isEmpty()) drawMarks(ps, buf, parts, mc, level, cam, pt, time, steelType);
    }

    /** Secret chains show only while the local player has gyo up. */
    private static boolean secretHidden(int owner) {
        return !ClientAddonState.gyo;
    }

    /** Draws the pass once in steel, then twice more as a glow in the caster's aura colour. */
    private static void coated(MultiBufferSource.BufferSource buf, RenderType steelType, Entity caster, Pass pass) {
        // The steel pass is flushed before the glow buffer is opened, because both passes share
        // one BufferSource.
        pass.draw(buf.m_6299_(steelType), SCALE, 1, 1, 1, 1);
        buf.m_109912_(steelType);
        float[] t = tenOf(caster);
        RenderType glowType = RenderType.m_234338_(AURA);
        VertexConsumer glow = buf.m_6299_(glowType);
        // The two glow shells draw at 1.7 and 2.6 times SCALE with falling alpha, so the halo
        // fades outward.
        pass.draw(glow, SCALE * 1.7F, t[0], t[1], t[2], TEN_A1);
        pass.draw(glow, SCALE * 2.6F, t[0], t[1], t[2], TEN_A2);
        buf.m_109912_(glowType);
    }

    /** One chain draw at the given scale and colour. */
    private interface Pass {
        void draw(VertexConsumer vc, float scale, float r, float g, float b, float alpha);
    }

    private static float[] tenOf(Entity caster) {
        // Non-player casters glow in a fixed amber.
        int ten = caster instanceof Player player ? AuraColours.rgb(player) : 0xFFBF00;
        // Example: 0x28E646 unpacks to r 40/255, g 230/255, b 70/255.
        return new float[] {((ten >> 16) & 0xFF) / 255.0F, ((ten >> 8) & 0xFF) / 255.0F, (ten & 0xFF) / 255.0F};
    }

    /** Your own hand in first person, taken from the camera; otherwise a point beside the caster's body. */
    private static Vec3 handPos(Minecraft mc, Camera camera, Entity caster, float pt) {
        // Only the local player in first person uses the camera, since the body model is not drawn
        // in that view.
        if (caster == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_()) {
            Vec3 c = camera.m_90583_();
            Vector3f look = camera.m_253058_(), left = camera.m_252775_(), up = camera.m_253028_();
            // In first person the chain starts 0.6 ahead of the camera, 0.34 to the right and 0.30
            // down, in view space.
            return c.m_82520_(look.x() * 0.6D - left.x() * 0.34D - up.x() * 0.30D,
                    look.y() * 0.6D - left.y() * 0.34D - up.y() * 0.30D,
                    look.z() * 0.6D - left.z() * 0.34D - up.z() * 0.30D);
        }
        float yaw = caster instanceof LivingEntity le ? Mth.m_14179_(pt, le.f_20884_, le.f_20883_) : caster.m_146908_();
        ChainArm.Pose pose = ChainArm.of(caster, pt);
        double rad = Math.toRadians(yaw);
        Vec3 forward = new Vec3(-Math.sin(rad), 0.0D, Math.cos(rad)), right = new Vec3(-Math.cos(rad), 0.0D, -Math.sin(rad));
        Vec3 rest = caster.m_20318_(pt).m_82549_(right.m_82490_(0.38D)).m_82549_(forward.m_82490_(0.30D))
                .m_82520_(0.0D, caster.m_20206_() * 0.58D, 0.0D);
        // The arm pose blends from the resting side point to the posed hand by pose.weight, with 0
        // giving the rest point and 1 the hand.
        return pose == null ? rest : rest.m_82549_(pose.hand().m_82546_(rest).m_82490_(pose.weight));
    }

    // ---- Holy guide path ------------------------------------------------------

    /** The guide path as a {@link ChainRope.Path}: reel out along it, then draw back in over the last 8 ticks. */
    private static final class HolyPath implements ChainRope.Path {
        private final Vec3[] p;
        private final double[] cum;
        final double total;
        private final double windTicks, inEnd, gripFrom;

        HolyPath(java.util.List<Vec3> path, int duration, double windTicks, int gripIndex) {
            this.p = path.toArray(new Vec3[0]);
            this.cum = new double[p.length];
            // cum[i] is the arc length from the first point to point i, so point() can look up a
            // position by distance along the path.
            for (int i = 1; i < p.length; i++) cum[i] = cum[i - 1] + p[i].m_82554_(p[i - 1]);
            this.total = cum[p.length - 1];
            this.windTicks = windTicks;
            // Reeling in always takes the last 8 ticks of the effect.
            this.inEnd = Math.max(1, duration - 8);
            // Arc length from which the grip ramps in; no grip when the index lies past the path.
            this.gripFrom = gripIndex >= p.length ? Double.MAX_VALUE : cum[gripIndex];
        }

        private double out(double age) {
            if (age < inEnd) {                                   // reel the guide out, slowing to a rest
                // The reel starts at 15% of the path, not 0, so something is visible from the
                // first frame. 1-(1-x)^2 is an ease-out: x 0.5 gives 0.75.
                double x = Math.min(1, 0.15 + age / windTicks);
                return 1 - (1 - x) * (1 - x);
            }
            double r = clamp((age - inEnd) / 8.0);               // draw it back in
            // The 1.25 exponent makes the draw-back slow at first and faster near the end; at r 1
            // nothing is reeled out.
            return 1 - Math.pow(r, 1.25);
        }

        @Override public double reel(double age) { return total * out(age); }

        /** Full guidance while reeling out, easing down to half while reeling in. */
        @Override public double guide(double age) {
            if (age < inEnd) return 1.0;
            double r = clamp((age - inEnd) / 8.0);
            return 1.0 - 0.5 * r * r * (3.0 - 2.0 * r);         // smooth ease from 1 to 0.5
        }

        /** Grip strength along the path: ramps in over 0.1 past {@code gripFrom}, zero without a grip point. */
        @Override public double grip(double age, double s) {
            if (gripFrom == Double.MAX_VALUE) return 0.0;
            double r = clamp((s - gripFrom) / 0.10);
            // With r at 1 the grip is 3*1*1 = 3, the full strength beyond gripFrom+0.1.
            return 3.0 * r * r * (3.0 - 2.0 * r);                // smooth 0 -> 3
        }

        @Override public void point(double age, double s, double[] out) {
            // s is clamped to [0, total] so lookups before the start or past the end return the
            // end points.
            s = Math.max(0, Math.min(total, s));
            int i = 1;
            while (i < p.length - 1 && cum[i] < s) i++;
            double span = cum[i] - cum[i - 1];
            // Repeated points give a zero span; f is set to 0 there to avoid dividing by zero.
            double f = span < 1e-9 ? 0 : (s - cum[i - 1]) / span;
            out[0] = p[i - 1].f_82479_ + (p[i].f_82479_ - p[i - 1].f_82479_) * f;
            out[1] = p[i - 1].f_82480_ + (p[i].f_82480_ - p[i - 1].f_82480_) * f;
            out[2] = p[i - 1].f_82481_ + (p[i].f_82481_ - p[i - 1].f_82481_) * f;
        }

        private static double clamp(double v) { return v < 0 ? 0 : Math.min(v, 1); }
    }

    private static void drawHoly(PoseStack ps, MultiBufferSource.BufferSource buf, ChainModel.Parts parts,
                                 Minecraft mc, Camera camera, Vec3 cam, ChainFx.Fx fx, Entity caster, Entity target,
                                 Vec3 hand, float pt, float age, double time) {
        boolean self = target == caster;
        ChainArm.Pose hp = self ? ChainArm.holySelf(caster, pt) : null;
        // A self wrap needs the holy pose for its frame, so with no pose nothing is drawn, not
        // even arms.
        if (self && hp == null) return;                          // no holy pose: nothing to draw
        boolean firstPerson = caster == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_();
        if (firstPerson && self) drawOwnArms(ps, buf, mc, cam, (AbstractClientPlayer) caster, hp, pt);

        // Build the guide as a path the rope simulation follows.
        HolyWrap.Frame frame = null;
        Vec3 start;
        HolyPath path;
        if (self) {
            frame = HolyWrap.frame(hp.leftShoulder, hp.leftDir, hp.bodyYawDeg);
            Vec3 h = firstPerson ? hp.hand() : hand;
            // Start just off the hand towards the point under the fist, then wrap half a ring around the fist.
            Vec3 under = HolyWrap.ring(frame, HolyWrap.U_START, -Math.PI / 2, HolyWrap.RADIUS);
            // The start is pushed 0.04 toward the point under the fist and 0.02 up, so the chain
            // leaves the hand on the fist side.
            start = h.m_82549_(under.m_82546_(h).m_82541_().m_82490_(0.04)).m_82549_(frame.up.m_82490_(0.02));
            java.util.List<Vec3> pts = new java.util.ArrayList<>();
            // The control point sits below the midpoint, so the drape sags downward.
            double sag = Math.max(0.03, start.m_82554_(under) * 0.20);
            Vec3 ctl = start.m_82549_(under).m_82490_(0.5).m_82520_(0.0, -2.0 * sag, 0.0);
            int drape = 6;                                        // quadratic Bezier drape from the hand to the fist
            // i runs to drape-1, so the Bezier ends just short of under; the arc loop adds under
            // itself as its first point.
            for (int i = 0; i < drape; i++) {
                double t = i / (double) drape, a = (1 - t) * (1 - t), b = 2 * (1 - t) * t, c = t * t;
                pts.add(start.m_82490_(a).m_82549_(ctl.m_82490_(b)).m_82549_(under.m_82490_(c)));
            }
            int arc = 14;                                         // half a ring around the fist
            for (int i = 0; i <= arc; i++) {
                double f = i / (double) arc;
                pts.add(HolyWrap.ring(frame, HolyWrap.U_START + 0.20 * f, -Math.PI / 2 + Math.PI * f, HolyWrap.RADIUS));
            }
            // The grip point is the last drape point, so grip ramps in where the drape meets the
            // ring.
            path = new HolyPath(pts, fx.duration, HOLY_WIND_TICKS, drape - 1);
        } else {
            // A straight cast from the hand to the middle of the target.
            start = hand;
            Vec3 to = target.m_20318_(pt).m_82520_(0.0D, target.m_20206_() * 0.5D, 0.0D);
            java.util.List<Vec3> pts = new java.util.ArrayList<>();
            pts.add(start);
            pts.add(to);
            // Integer.MAX_VALUE puts the grip index past the path, so a cast has no grip.
            path = new HolyPath(pts, fx.duration, HOLY_CAST_TICKS, Integer.MAX_VALUE);
        }
        // Paths shorter than 0.05 are not simulated or drawn.
        if (path.total < 0.05) return;
        if (fx.rope == null) {
            // The rope is made once per effect and reused each frame; self wraps and casts use
            // different rope settings.
            fx.rope = self ? new ChainRope(2.5, 0.05, 0.0) : new ChainRope(16.0, 0.25, 1.0);
        }
        fx.rope.advance(age, start.f_82479_, start.f_82480_, start.f_82481_, path);

        // Smooth the simulated rope into the polyline the links are laid along.
        java.util.List<Vec3> pts = ropePoints(fx.rope);
        if (pts == null) return;
        int n = pts.size();
        // ropePoints returns at least two points when not null, so n-2 is a valid index.
        Vec3 tip = pts.get(n - 1), before = pts.get(n - 2);
        Vec3 endDir = tip.m_82546_(before);
        // A degenerate end direction falls back to straight down.
        if (endDir.m_82556_() < 1.0e-10) endDir = new Vec3(0, -1, 0); else endDir = endDir.m_82541_();

        Vec3 cd, cb, attach;
        if (self) {
            cd = frame.ax; cb = frame.left;
            attach = tip.m_82549_(frame.up.m_82490_(0.025));
        } else {
            // The cross points mostly downward, tilted along the travel direction, and rolls slowly about that axis.
            cd = endDir.m_82490_(0.3).m_82520_(0.0, -0.7, 0.0).m_82541_();
            Vec3 side = new Vec3(0, 1, 0).m_82537_(endDir);
            // Near-vertical travel makes the cross product vanish, so a fixed x axis is used for
            // the bar instead.
            cb = side.m_82556_() < 1.0e-6 ? new Vec3(1, 0, 0) : side.m_82541_();
            double roll = time * 0.06;
            // This rotates cb about cd by roll radians; it assumes cb and cd are orthogonal, which
            // crossAt restores anyway.
            cb = cb.m_82490_(Math.cos(roll)).m_82549_(cd.m_82537_(cb).m_82490_(Math.sin(roll)));
            attach = tip;
        }

        RenderType steelType = RenderType.m_110458_(STEEL);
        walk(ps, buf.m_6299_(steelType), parts, cam, pts);
        buf.m_109912_(steelType);
        RenderType greenType = RenderType.m_110458_(GREEN);
        crossAt(ps, buf.m_6299_(greenType), parts, cam, attach, cd, cb, 1.0F, 1, 1, 1, 1);
        buf.m_109912_(greenType);

        // Glow: the chain in the caster's aura colour, the cross in a pulsing holy green.
        float[] tc = tenOf(caster);
        float tr = tc[0], tg = tc[1], tb = tc[2];
        float gr = 0x28 / 255.0F, gg = 0xE6 / 255.0F, gb = 0x46 / 255.0F;
        // The pulse swings between 0.7 and 1.0 and scales each green layer's alpha.
        float pulse = 0.85F + 0.15F * (float) Math.sin(time * 0.35);
        RenderType glowType = RenderType.m_234338_(AURA);
        VertexConsumer glow = buf.m_6299_(glowType);
        walk(ps, glow, parts, cam, pts, SCALE * 1.7F, tr, tg, tb, TEN_A1);
        walk(ps, glow, parts, cam, pts, SCALE * 2.6F, tr, tg, tb, TEN_A2);
        crossAt(ps, glow, parts, cam, attach, cd, cb, 1.4F, gr, gg, gb, 0.55F * pulse);
        crossAt(ps, glow, parts, cam, attach, cd, cb, 1.9F, gr, gg, gb, 0.30F * pulse);
        crossAt(ps, glow, parts, cam, attach, cd, cb, 2.5F, gr, gg, gb, 0.14F * pulse);
        buf.m_109912_(glowType);
    }

    /**
     * Draws your own arms, posed for the holy wrap, in first person, then the hand chains on the right arm.
     * Rotations are set absolutely on the shared player model.
     */
    private static void drawOwnArms(PoseStack ps, MultiBufferSource.BufferSource buf, Minecraft mc, Vec3 cam,
                                    AbstractClientPlayer p, ChainArm.Pose pose, float pt) {
        var er = mc.m_91290_().m_114382_(p);
        if (!(er instanceof PlayerRenderer pr)) return;
        PlayerModel<AbstractClientPlayer> m = pr.m_7200_();
        boolean slim = "slim".equals(p.m_108564_());
        boolean crouch = p.m_6047_();

        // Absolute arm setup: each arm aims along its pose direction relative to the body yaw.
        float armY = crouch ? 5.2F : 2.0F, extra = crouch ? 0.4F : 0.0F;
        // These set the arm positions and rotations absolutely, because the player model is shared
        // and still holds whatever its last renderer left.
        m.f_102811_.m_104227_(-5.0F, armY, 0.0F);
        m.f_102812_.m_104227_(5.0F, armY, 0.0F);
        m.f_102811_.f_104203_ = -1.5707964F + pose.pitchRad + extra;
        m.f_102811_.f_104204_ = Mth.m_14177_(pose.yawDeg - pose.bodyYawDeg) * 0.017453292F;
        m.f_102811_.f_104205_ = 0.0F;
        m.f_102812_.f_104203_ = -1.5707964F + pose.leftPitchRad + extra;
        m.f_102812_.f_104204_ = Mth.m_14177_(pose.leftYawDeg - pose.bodyYawDeg) * 0.017453292F;
        m.f_102812_.f_104205_ = 0.0F;
        // The sleeves copy the arms' pose, so they must follow the arm setup.
        m.f_103375_.m_104315_(m.f_102811_);
        m.f_103374_.m_104315_(m.f_102812_);
        m.f_102811_.f_104207_ = true;
        m.f_102812_.f_104207_ = true;
        m.f_103375_.f_104207_ = p.m_36170_(PlayerModelPart.RIGHT_SLEEVE);
        m.f_103374_.f_104207_ = p.m_36170_(PlayerModelPart.LEFT_SLEEVE);

        // Arms in the solid pass, sleeves in the translucent pass.
        ResourceLocation skin = p.m_108560_();
        int light = mc.m_91290_().m_114394_(p, pt);
        Vec3 pos = p.m_20318_(pt);
        ps.m_85836_();
        ps.m_85837_(pos.f_82479_ - cam.f_82479_, pos.f_82480_ - cam.f_82480_, pos.f_82481_ - cam.f_82481_);
        // This turns the body to world yaw and flips x and y as the entity renderer does; 1.501
        // lifts the model so its feet sit at the entity position.
        ps.m_252781_(Axis.f_252436_.m_252977_(180.0F - pose.bodyYawDeg));
        ps.m_85841_(-1.0F, -1.0F, 1.0F);
        ps.m_85841_(0.9375F, 0.9375F, 0.9375F);                  // player model scale
        ps.m_252880_(0.0F, -1.501F, 0.0F);
        RenderType solid = RenderType.m_110446_(skin);
        VertexConsumer sv = buf.m_6299_(solid);
        m.f_102811_.m_104301_(ps, sv, light, OverlayTexture.f_118083_);
        m.f_102812_.m_104301_(ps, sv, light, OverlayTexture.f_118083_);
        buf.m_109912_(solid);
        RenderType trans = RenderType.m_110473_(skin);
        VertexConsumer tv = buf.m_6299_(trans);
        m.f_103375_.m_104301_(ps, tv, light, OverlayTexture.f_118083_);
        m.f_103374_.m_104301_(ps, tv, light, OverlayTexture.f_118083_);
        buf.m_109912_(trans);

        ps.m_85836_();
        // The right arm's transform is applied so the hand chains follow that arm.
        m.f_102811_.m_104299_(ps);
        HandChains.render(ps, buf, light, slim, p);
        ps.m_85849_();
        // The hand-chain and aura buffers are flushed while the arm transform is still pushed.
        buf.m_109912_(HandChains.renderType());
        buf.m_109912_(RenderType.m_234338_(AURA));
        ps.m_85849_();
    }

    private static List<Vec3> ropePoints(ChainRope rope) {
        int n = rope.count();
        // Fewer than two rope points cannot form a segment; callers treat null as nothing to draw.
        if (n < 2) return null;
        double[] px = new double[n], py = new double[n], pz = new double[n];
        for (int i = 0; i < n; i++) { px[i] = rope.x(i); py[i] = rope.y(i); pz[i] = rope.z(i); }
        // Two smoothing passes over the interior points; the ends stay where they are.
        for (int pass = 0; pass < 2; pass++) {
            // Each pass reads from copies, so every point is smoothed from the previous pass's
            // values, not from points already updated in this pass.
            double[] qx = px.clone(), qy = py.clone(), qz = pz.clone();
            for (int i = 1; i + 1 < n; i++) {
                px[i] = qx[i] * 0.5 + (qx[i - 1] + qx[i + 1]) * 0.25;
                py[i] = qy[i] * 0.5 + (qy[i - 1] + qy[i + 1]) * 0.25;
                pz[i] = qz[i] * 0.5 + (qz[i - 1] + qz[i + 1]) * 0.25;
            }
        }
        List<Vec3> pts = new ArrayList<>();
        for (int i = 0; i + 1 < n; i++) {
            // Neighbour indices are clamped at the ends, so the first and last spans reuse the end
            // point as their outer control point.
            int a0 = Math.max(0, i - 1), a3 = Math.min(n - 1, i + 2);
            // Four samples per span at t 0, 0.25, 0.5 and 0.75; the last rope point is added once
            // after the loop.
            for (int k = 0; k < 4; k++) {
                double t = k / 4.0, t2 = t * t, t3 = t2 * t;
                pts.add(new Vec3(cr(px[a0], px[i], px[i + 1], px[a3], t, t2, t3),
                        cr(py[a0], py[i], py[i + 1], py[a3], t, t2, t3),
                        cr(pz[a0], pz[i], pz[i + 1], pz[a3], t, t2, t3)));
            }
        }
        pts.add(new Vec3(px[n - 1], py[n - 1], pz[n - 1]));
        return pts;
    }

    private static void walk(PoseStack ps, VertexConsumer vc, ChainModel.Parts parts, Vec3 cam, List<Vec3> pts) {
        walk(ps, vc, parts, cam, pts, SCALE, 1, 1, 1, 1);
    }

    /** Walks fixed-pitch links along {@code pts}, carrying spacing across segments and re-orienting per link. */
    private static void walk(PoseStack ps, VertexConsumer vc, ChainModel.Parts parts, Vec3 cam, List<Vec3> pts,
                             float scale, float r, float g, float b, float a) {
        // flat is not reset per segment, so links keep alternating flat and upright along the
        // whole polyline, even across joins and skipped zero-length segments.
        boolean flat = true;
        double carry = 0.0;
        for (int i = 0; i + 1 < pts.size(); i++) {
            Vec3 from = pts.get(i), to = pts.get(i + 1), d = to.m_82546_(from);
            double seg = d.m_82553_();
            // Zero-length segments are skipped without changing carry, so dividing by seg below
            // never divides by about zero.
            if (seg < 1.0e-6) continue;
            Vec3 dir = d.m_82490_(1.0 / seg);
            double t = carry;
            while (t < seg) {
                Vec3 p = from.m_82549_(dir.m_82490_(t));
                ChainDraw.piece(ps, vc, flat ? parts.flat() : parts.vertical(),
                        p.f_82479_ - cam.f_82479_, p.f_82480_ - cam.f_82480_, p.f_82481_ - cam.f_82481_,
                        dir.f_82479_, dir.f_82480_, dir.f_82481_, scale, LIGHT, r, g, b, a);
                flat = !flat;
                t += SPACING;
            }
            carry = t - seg;
        }
    }

    /** The cross at an absolute point: its long arm along {@code d}, its bar along {@code b}. */
    private static void crossAt(PoseStack ps, VertexConsumer vc, ChainModel.Parts parts, Vec3 cam,
                                Vec3 attach, Vec3 d, Vec3 b, float grow, float r, float g, float bl, float a) {
        d = d.m_82541_();
        // This removes b's component along d, so the basis stays orthonormal even when the
        // caller's bar axis is not.
        b = b.m_82546_(d.m_82490_(b.m_82526_(d)));               // enforce orthogonality
        // If b was parallel to d, a substitute is built that cannot itself be parallel to d.
        if (b.m_82556_() < 1.0e-8) b = Math.abs(d.f_82480_) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0).m_82537_(d);
        b = b.m_82541_();
        Vec3 n = d.m_82537_(b);
        Matrix3f basis = new Matrix3f((float) b.f_82479_, (float) b.f_82480_, (float) b.f_82481_, (float) n.f_82479_,
                (float) n.f_82480_, (float) n.f_82481_, (float) d.f_82479_, (float) d.f_82480_, (float) d.f_82481_);
        final float K = 0.07F;
        final float LEN = 0.14F, BAR = 0.0476F, T = 0.6F, ARM = 0.09240001F;
        ps.m_85836_();
        ps.m_85837_(attach.f_82479_ - cam.f_82479_, attach.f_82480_ - cam.f_82480_, attach.f_82481_ - cam.f_82481_);
        ps.m_252781_(new Quaternionf().setFromNormalized(basis));
        // Scale about the point K along d.
        ps.m_252880_(0, 0, K);
        ps.m_85841_(grow, grow, grow);
        ps.m_252880_(0, 0, -K);
        piece(ps, vc, parts, 0, 0, K, T, T, LEN * 16, r, g, bl, a);          // long arm along d
        piece(ps, vc, parts, 0, 0, BAR, ARM * 16, T, T, r, g, bl, a);        // bar along b
        piece(ps, vc, parts, 0, 0, BAR, 1.1F, 0.9F, 1.1F, r, g, bl, a);      // crossing knot
        piece(ps, vc, parts, 0, 0, 0, 1.0F, 1.0F, 0.8F, r, g, bl, a);        // core
        ps.m_85849_();
    }

    private static void piece(PoseStack ps, VertexConsumer vc, ChainModel.Parts parts,
                              float tx, float ty, float tz, float sx, float sy, float sz, float r, float g, float b, float a) {
        ps.m_85836_();
        ps.m_252880_(tx, ty, tz);
        ps.m_85841_(sx, sy, sz);
        parts.unit().m_104306_(ps, vc, LIGHT, OverlayTexture.f_118083_, r, g, b, a);
        ps.m_85849_();
    }

    // ---- Nen-chain secrets ----------------------------------------------------

    /**
     * Persistent marks: a chain coiled up each marked entity, glowing in the mark owner's aura colour. Shown only
     * while the local player has gyo up, and never on the local player.
     */
    private static void drawMarks(PoseStack ps, MultiBufferSource.BufferSource buf, ChainModel.Parts parts,
                                  Minecraft mc, ClientLevel level, Vec3 cam, float pt, double time,
                                  RenderType steelType) {
        for (Map.Entry<Integer, Integer> en : ChainMarks.all().entrySet()) {
            Entity v = level.m_6815_(en.getKey());
            // Dead entities and the local player never show a mark.
            if (v == null || !v.m_6084_() || v == mc.f_91074_) continue;
            if (!ClientAddonState.gyo) continue;
            Vec3 c = v.m_20318_(pt);
            double h = v.m_20206_();
            double r = Math.max(0.35, v.m_20205_() * 0.5 + 0.12);
            java.util.List<Vec3> pts = new java.util.ArrayList<>();
            int n = 72;
            for (int i = 0; i <= n; i++) {
                // Three full turns from 8% to 92% of the entity height, drifting slowly with time.
                double t = i / (double) n, a = t * 3.0 * Math.PI * 2.0 + time * 0.03;
                pts.add(new Vec3(c.f_82479_ + Math.cos(a) * r, c.f_82480_ + h * (0.08 + 0.84 * t), c.f_82481_ + Math.sin(a) * r));
            }
            // The colour comes from the mark owner found by the map value, not from the marked
            // entity.
            coated(buf, steelType, level.m_6815_(en.getValue()),
                    (vc, s, rr, g, b, al) -> walk(ps, vc, parts, cam, pts, s, rr, g, b, al));
        }
    }

    private static void drawSweep(PoseStack ps, VertexConsumer vc, ChainModel.Parts parts,
                                  Vec3 cam, Vec3 origin, ChainFx.Fx fx, Entity caster, float pt, float age,
                                  double time, float scale, float cr, float cg, float cb, float ca) {
        double swing = ChainFx.sweepSwing(fx);
        // The rope is made once per effect, sized by its range, and reused each frame.
        if (fx.rope == null) fx.rope = new ChainRope(fx.range);
        ChainRope rope = fx.rope;
        double[] fwd = ChainFx.liveForward(fx, caster, pt);
        rope.advance(age, origin.f_82479_, origin.f_82480_, origin.f_82481_, fwd, ChainFx.sweepSide(fx, fwd), swing);
        List<Vec3> pts = ropePoints(rope);
        if (pts == null) return;
        walk(ps, vc, parts, cam, pts, scale, cr, cg, cb, ca);
        // A ball caps the end of the chain.
        Vec3 last = pts.get(pts.size() - 1), before = pts.get(pts.size() - 2);
        Vec3 ld = last.m_82546_(before);
        // If the last two points coincide, the ball hangs straight down.
        if (ld.m_82556_() < 1.0e-10) ld = new Vec3(0, -1, 0); else ld = ld.m_82541_();
        Vec3 ball = last.m_82549_(ld.m_82490_(0.07));
        ChainDraw.piece(ps, vc, parts.ball(), ball.f_82479_ - cam.f_82479_, ball.f_82480_ - cam.f_82480_,
                ball.f_82481_ - cam.f_82481_, ld.f_82479_, ld.f_82480_, ld.f_82481_, scale, LIGHT, cr, cg, cb, ca);
    }

    /** Catmull-Rom interpolation between {@code v1} and {@code v2}. */
    private static double cr(double v0, double v1, double v2, double v3, double t, double t2, double t3) {
        return 0.5 * ((2 * v1) + (-v0 + v2) * t + (2 * v0 - 5 * v1 + 4 * v2 - v3) * t2 + (-v0 + 3 * v1 - 3 * v2 + v3) * t3);
    }

    private static void drawJail(PoseStack ps, VertexConsumer vc, ChainModel.Parts parts,
                                 Vec3 cam, Vec3 hand, Entity victim, float pt, double time, float scale,
                                 float cr, float cg, float cb, float ca) {
        Vec3 center = victim.m_20318_(pt);
        // (1) the swaying tether from the hand to the victim's middle,
        drawChain(ps, vc, parts, cam, hand, center.m_82520_(0.0, victim.m_20206_() * 0.5, 0.0), true, time, 0.04, scale, cr, cg, cb, ca);
        // (2) three rings around the victim, alternate ones spinning the other way
        double r = Math.max(0.7, victim.m_20205_() * 0.9);
        // Enough links to fill the ring circumference at SPACING, kept between 16 and 160.
        // Example: r 0.7 gives about 4.40/0.068, or 64 links.
        int links = (int) Math.max(16, Math.min(160, (2 * Math.PI * r) / SPACING));
        for (int ring = 0; ring < 3; ring++) {
            double y = victim.m_20206_() * (0.15 + 0.35 * ring);
            double spin = time * 0.05 * (ring % 2 == 0 ? 1 : -1);
            for (int i = 0; i < links; i++) {
                double a = (Math.PI * 2.0 / links) * i + spin;
                ChainDraw.piece(ps, vc, (i % 2 == 0) ? parts.flat() : parts.vertical(),
                        center.f_82479_ + Math.cos(a) * r - cam.f_82479_, center.f_82480_ + y - cam.f_82480_,
                        center.f_82481_ + Math.sin(a) * r - cam.f_82481_,
                        -Math.sin(a), 0, Math.cos(a), scale, LIGHT, cr, cg, cb, ca);
            }
        }
    }

    private static void drawChain(PoseStack ps, VertexConsumer vc, ChainModel.Parts parts,
                                  Vec3 cam, Vec3 a, Vec3 b, boolean tip, double time,
                                  double amp, float scale, float cr, float cg, float cb, float ca) {
        Vec3 d = b.m_82546_(a);
        double len = d.m_82553_();
        if (len < 0.05) return;
        Vec3 dir = d.m_82490_(1.0 / len);
        // A frame perpendicular to the chord, so the wobble can be swung in it.
        Vec3 side = Math.abs(dir.f_82480_) > 0.95 ? new Vec3(1, 0, 0) : new Vec3(-dir.f_82481_, 0, dir.f_82479_).m_82541_();
        Vec3 up = dir.m_82537_(side);

        // The link count is capped at MAX_LINKS; the step is stretched so n links span the full
        // length.
        int n = (int) Math.min(MAX_LINKS, len / SPACING);
        if (n < 1) return;
        double step = len / n;

        Vec3 prev = a.m_82549_(wobble(side, up, 0, n, time, amp));
        Vec3 lastDir = dir;
        for (int i = 0; i < n; i++) {
            Vec3 next = a.m_82549_(dir.m_82490_((i + 1) * step)).m_82549_(wobble(side, up, i + 1, n, time, amp));
            Vec3 seg = next.m_82546_(prev);
            // lastDir keeps the previous direction when a segment is degenerate, so no link is
            // oriented along a zero vector.
            if (seg.m_82556_() > 1.0e-10) lastDir = seg;
            Vec3 mid = prev.m_82549_(seg.m_82490_(0.5));
            // Alternate flat and upright links.
            ChainDraw.piece(ps, vc, (i % 2 == 0) ? parts.flat() : parts.vertical(), mid.f_82479_ - cam.f_82479_,
                    mid.f_82480_ - cam.f_82480_, mid.f_82481_ - cam.f_82481_,
                    lastDir.f_82479_, lastDir.f_82480_, lastDir.f_82481_, scale, LIGHT, cr, cg, cb, ca);
            prev = next;
        }
        if (tip) {
            ChainDraw.piece(ps, vc, parts.tip(), b.f_82479_ - cam.f_82479_, b.f_82480_ - cam.f_82480_,
                    b.f_82481_ - cam.f_82481_, lastDir.f_82479_, lastDir.f_82480_, lastDir.f_82481_, scale, LIGHT,
                    cr, cg, cb, ca);
        }
    }

    /** The sideways sway of link {@code i} of {@code n}, zero at both ends of the chain. */
    private static Vec3 wobble(Vec3 side, Vec3 up, int i, int n, double time, double amp) {
        if (amp <= 0.0) return Vec3.f_82478_;
        double u = i / (double) n;
        // env is 0 at both ends, so the wobble never moves the hand end or the victim end.
        double env = Math.sin(Math.PI * u);                  // zero at both ends, largest in the middle
        double ph = i * 0.38 - time * 0.9;
        return side.m_82490_(Math.sin(ph) * amp * env).m_82549_(up.m_82490_(Math.cos(ph) * amp * 0.6 * env));
    }

}
