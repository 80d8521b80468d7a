/*
 * Renders, when the owner lookup returns non-null and passes the m_6084_ check, thin sagging
 * strips from each of this model's fingertip points to spots near the owner's shoulders. render
 * blends both entities' positions and yaws for the partial tick and builds shoulder anchors in
 * world axes relative to the model. One Y-axis quaternion rotates them into the frame the
 * fingertip constants use. It then pairs hands to shoulders so the threads don't cross and passes
 * each hand to drawHand, which fans targets outward along the shoulder line and calls thread to
 * emit each segment as two crossed, double-sided quads.
 */
package net.fendaza.addon.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.function.Function;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Draws sagging threads from this model's fingertips to the shoulders of its living owner.
 */
public class TerpsichoraThreadLayer<T extends Entity & GeoAnimatable> extends GeoRenderLayer<T> {
    /**
     * Fingertip points in the model's local frame; they are passed to thread unrotated, and their
     * average decides which shoulder this hand is paired with.
     */
    private static final Vec3[] LEFT_HAND = {
            new Vec3(-0.8537, 3.1374, -2.3892),
            new Vec3(-0.9878, 3.1068, -2.4377),
            new Vec3(-1.1251, 3.1068, -2.4232),
            new Vec3(-1.2463, 3.1374, -2.3479),
            new Vec3(-0.5813, 3.2424, -2.0429)
    };
    /**
     * LEFT_HAND with x negated and the first four entries in reverse order, while the last entry
     * stays last, so the fan order in drawHand differs between hands.
     */
    private static final Vec3[] RIGHT_HAND = {
            new Vec3(1.2463, 3.1374, -2.3479),
            new Vec3(1.1251, 3.1068, -2.4232),
            new Vec3(0.9878, 3.1068, -2.4377),
            new Vec3(0.8537, 3.1374, -2.3892),
            new Vec3(0.5813, 3.2424, -2.0429)
    };

    /**
     * Supplies the entity the threads run to; a null result skips drawing for that frame.
     */
    private final Function<T, LivingEntity> ownerGetter;

    public TerpsichoraThreadLayer(GeoRenderer<T> renderer, Function<T, LivingEntity> ownerGetter) {
        super(renderer);
        this.ownerGetter = ownerGetter;
    }

    @Override
    public void render(PoseStack pose, T self, BakedGeoModel model, RenderType type, MultiBufferSource buffers,
                       VertexConsumer buf, float pt, int light, int overlay) {
        LivingEntity owner = ownerGetter.apply(self);
        // A null owner or one failing m_6084_ leaves no threads at all.
        if (owner == null || !owner.m_6084_()) return;

        // Each coordinate is blended between the previous-tick field and the current value by pt,
        // so anchors move smoothly between ticks.
        double sx = Mth.m_14139_(pt, self.f_19854_, self.m_20185_());
        double sy = Mth.m_14139_(pt, self.f_19855_, self.m_20186_());
        double sz = Mth.m_14139_(pt, self.f_19856_, self.m_20189_());
        double ox = Mth.m_14139_(pt, owner.f_19854_, owner.m_20185_());
        double oy = Mth.m_14139_(pt, owner.f_19855_, owner.m_20186_());
        double oz = Mth.m_14139_(pt, owner.f_19856_, owner.m_20189_());
        // A non-living self has no body yaw fields, so its m_146908_ rotation is used instead.
        float selfYaw = self instanceof LivingEntity le
                ? Mth.m_14189_(pt, le.f_20884_, le.f_20883_) : self.m_146908_();
        float ownerYaw = Mth.m_14189_(pt, owner.f_20884_, owner.f_20883_);

        // Rotates world-axis offsets about Y by -(180 - selfYaw) degrees into the model frame:
        // selfYaw 180 gives the identity, selfYaw 90 turns by -90 degrees.
        Quaternionf inv = new Quaternionf().rotationY((float) -Math.toRadians(180.0f - selfYaw));
        // Owner position relative to self, still in world axes; the shoulders are built from it
        // before any rotation.
        Vec3 delta = new Vec3(ox - sx, oy - sy, oz - sz);
        double yr = Math.toRadians(ownerYaw);
        // (lx, 0, lz) is a horizontal unit vector along the owner's shoulder line: yaw 0 gives (1,
        // 0, 0), yaw 90 gives (0, 0, 1).
        double lx = Math.cos(yr);
        double lz = Math.sin(yr);

        boolean npc = !(owner instanceof Player);
        // Players are scaled by 0.9375, giving shX 0.29296875, shY 1.2890625 and reach 0.5859375,
        // against 0.3125, 1.375 and 0.625 for any other owner.
        double sc = npc ? 1.0 : 0.9375;
        double shX = 5.0 / 16 * sc;
        double shY = 1.375 * sc;
        double reach = 10.0 / 16 * sc;
        // Only a player owner whose m_6144_ check is true gets shoulders 0.2 lower.
        if (!npc && owner.m_6144_()) shY -= 0.2;

        Vec3 leftShoulder = new Vec3(delta.f_82479_ + lx * shX, delta.f_82480_ + shY, delta.f_82481_ + lz * shX);
        Vec3 rightShoulder = new Vec3(delta.f_82479_ - lx * shX, delta.f_82480_ + shY, delta.f_82481_ - lz * shX);
        // Outward directions push each hand's targets away from the body along the shoulder line.
        Vec3 outLeft = new Vec3(lx, 0, lz);
        Vec3 outRight = new Vec3(-lx, 0, -lz);
        Vec3 leftHandCenter = center(LEFT_HAND);
        Vec3 rightHandCenter = center(RIGHT_HAND);

        // Pair each hand with the nearer shoulder so the threads don't cross.
        Vec3 la = to(inv, leftShoulder);
        Vec3 ra = to(inv, rightShoulder);
        // Both pairings' summed squared gaps are compared in the model frame; a tie keeps left
        // hand to left shoulder.
        boolean straight = leftHandCenter.m_82557_(la) + rightHandCenter.m_82557_(ra)
                <= leftHandCenter.m_82557_(ra) + rightHandCenter.m_82557_(la);

        // Threads go to a buffer fetched for RenderType.m_110502_() rather than the model's buf.
        VertexConsumer vc = buffers.m_6299_(RenderType.m_110502_());
        // Vertices are transformed by the current top pose matrix, so coordinates stay local to
        // the pose the renderer set up.
        Matrix4f m = pose.m_85850_().m_252922_();
        drawHand(vc, m, LEFT_HAND, straight ? leftShoulder : rightShoulder, straight ? outLeft : outRight, inv, reach);
        drawHand(vc, m, RIGHT_HAND, straight ? rightShoulder : leftShoulder, straight ? outRight : outLeft, inv, reach);
    }

    /**
     * Doubles are narrowed to float for the quaternion and widened back, so tiny precision loss is
     * expected.
     */
    private static Vec3 to(Quaternionf inv, Vec3 v) {
        Vector3f r = new Vector3f((float) v.f_82479_, (float) v.f_82480_, (float) v.f_82481_);
        inv.transform(r);
        return new Vec3(r.x, r.y, r.z);
    }

    /**
     * Plain mean of the points, used only as each hand's representative position for pairing.
     */
    private static Vec3 center(Vec3[] pts) {
        Vec3 c = Vec3.f_82478_;
        for (Vec3 p : pts) c = c.m_82549_(p);
        return c.m_82490_(1.0 / pts.length);
    }

    private void drawHand(VertexConsumer vc, Matrix4f m, Vec3[] tips, Vec3 shoulderWorld, Vec3 outWorld,
                          Quaternionf inv, double reach) {
        for (int i = 0; i < tips.length; i++) {
            // t spreads evenly from 0 to 1 across tips, and a single tip gets 0 to avoid dividing
            // by zero; five tips with reach 0.625 give offsets 0.06, 0.20125, 0.3425, 0.48375 and
            // 0.625.
            double t = tips.length == 1 ? 0 : (double) i / (tips.length - 1);
            // The target is summed in world axes, where shoulderWorld and outWorld agree, and only
            // then rotated into the model frame.
            Vec3 target = to(inv, shoulderWorld.m_82549_(outWorld.m_82490_(0.06 + (reach - 0.06) * t)));
            thread(vc, m, tips[i], target);
        }
    }

    private static void thread(VertexConsumer vc, Matrix4f m, Vec3 a, Vec3 b) {
        // Fourteen segments per thread; half-width w makes each ribbon 0.024 wide.
        final int N = 14;
        final float w = 0.012f;
        Vec3 prev = a;
        for (int i = 1; i <= N; i++) {
            double t = (double) i / N;
            // Straight-line point at fraction t, lowered by sin(pi t) * 0.18: no drop at either
            // end, the full 0.18 at t = 0.5.
            Vec3 p = a.m_165921_(b, t).m_82520_(0, -Math.sin(Math.PI * t) * 0.18, 0);
            Vec3 d = p.m_82546_(prev).m_82541_();
            // n1 is perpendicular to the segment and to up; for a nearly vertical segment that
            // product vanishes, so the x axis is crossed instead.
            Vec3 n1 = d.m_82537_(new Vec3(0, 1, 0));
            if (n1.m_82556_() < 1.0e-6) n1 = d.m_82537_(new Vec3(1, 0, 0));
            n1 = n1.m_82541_().m_82490_(w);
            // n2 is perpendicular to both d and n1, so the two crossed ribbons keep visible width
            // from any viewing angle.
            Vec3 n2 = d.m_82537_(n1).m_82541_().m_82490_(w);
            quad(vc, m, prev, p, n1);
            quad(vc, m, prev, p, n2);
            prev = p;
        }
    }

    /**
     * Builds corners a-n, a+n, b+n, b-n in that order, all in a fixed RGBA of 255, 190, 200, 200.
     */
    private static void quad(VertexConsumer vc, Matrix4f m, Vec3 a, Vec3 b, Vec3 n) {
        int r = 255, g = 190, bl = 200, al = 200;
        float[][] v = {
                {(float) (a.f_82479_ - n.f_82479_), (float) (a.f_82480_ - n.f_82480_), (float) (a.f_82481_ - n.f_82481_)},
                {(float) (a.f_82479_ + n.f_82479_), (float) (a.f_82480_ + n.f_82480_), (float) (a.f_82481_ + n.f_82481_)},
                {(float) (b.f_82479_ + n.f_82479_), (float) (b.f_82480_ + n.f_82480_), (float) (b.f_82481_ + n.f_82481_)},
                {(float) (b.f_82479_ - n.f_82479_), (float) (b.f_82480_ - n.f_82480_), (float) (b.f_82481_ - n.f_82481_)}
        };
        // Emitted in both windings so the strip is visible from either side.
        for (int k = 0; k < 4; k++) vc.m_252986_(m, v[k][0], v[k][1], v[k][2]).m_6122_(r, g, bl, al).m_5752_();
        for (int k = 3; k >= 0; k--) vc.m_252986_(m, v[k][0], v[k][1], v[k][2]).m_6122_(r, g, bl, al).m_5752_();
    }
}
