package net.fendaza.addon.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.fendaza.addon.Blinky;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side follower for players holding a Blinky head: a canister body
 * that trails behind the player on a slack leash, and a sagging hose that
 * runs from the canister to the holding hand. Simulated every client tick
 * for each player in the level and drawn after entities.
 */
@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class BlinkyRenderer {
    private static final float SCALE = 0.7f;         // model scale of the canister body
    private static final double LEASH = 1.9;         // slack distance before the body follows
    private static final double DRAG = 0.3;          // share of the overshoot closed per tick
    private static final int HOSE_POINTS = 16;       // segments along the hose

    private BlinkyRenderer() {}

    /** Whether the player holds a Blinky head in either hand. */
    private static boolean holdsHead(AbstractClientPlayer p) {
        return Blinky.isHead(p.m_21205_()) || Blinky.isHead(p.m_21206_());
    }

    /** +1 when the head is held in the right arm, -1 when in the left. */
    private static float handSide(AbstractClientPlayer p) {
        boolean inMain = Blinky.isHead(p.m_21205_());
        boolean mainIsRight = p.m_5737_() == HumanoidArm.RIGHT;
        return inMain == mainIsRight ? 1f : -1f;
    }

    /** One follower's position and heading, with last tick's values for
     *  interpolation. */
    private static final class Body {
        Vec3 pos, prev;
        float yaw, prevYaw;
        Body(Vec3 at) { pos = at; prev = at; }
    }

    private static final Map<Integer, Body> BODIES = new HashMap<>();

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) { BODIES.clear(); return; }
        Set<Integer> live = new HashSet<>();
        for (AbstractClientPlayer p : level.m_6907_()) {
            if (!holdsHead(p) || p.m_5833_()) continue;
            live.add(p.m_19879_());
            Body b = BODIES.get(p.m_19879_());
            Vec3 user = p.m_20182_();
            if (b == null) {
                // start behind the player at leash length
                float yawRad = p.f_20883_ * 0.017453292F;
                Vec3 behind = new Vec3(Mth.m_14031_(yawRad), 0, -Mth.m_14089_(yawRad)).m_82490_(LEASH);
                b = new Body(user.m_82549_(behind));
                b.yaw = b.prevYaw = p.f_20883_;
                BODIES.put(p.m_19879_(), b);
            }
            // Save last tick's pose before moving, so rendering can interpolate prev to pos. A
            // body that was just created also lands here, so its prev equals its start spot.
            b.prev = b.pos;
            b.prevYaw = b.yaw;
            double dx = user.f_82479_ - b.pos.f_82479_, dz = user.f_82481_ - b.pos.f_82481_;
            double flat = Math.sqrt(dx * dx + dz * dz);
            // follow on the ground plane; the height is eased separately below
            Vec3 next = b.pos;
            // Past 12 blocks horizontally the body is placed straight back at leash length behind
            // the player instead of being dragged across the gap.
            if (flat > 12) {
                // left too far behind: snap back to the spot behind the player
                float yawRad = p.f_20883_ * 0.017453292F;
                next = user.m_82549_(new Vec3(Mth.m_14031_(yawRad), 0, -Mth.m_14089_(yawRad)).m_82490_(LEASH));
                b.prev = next; // no interpolation across the jump
            } else if (flat > LEASH) {
                // Only the overshoot beyond LEASH is closed, at 30% per tick. At flat 3.9 the pull
                // is (3.9 - 1.9) * 0.3 = 0.6, so the body keeps easing in and never lands exactly
                // at leash length.
                double pull = (flat - LEASH) * DRAG;
                next = new Vec3(b.pos.f_82479_ + dx / flat * pull, b.pos.f_82480_, b.pos.f_82481_ + dz / flat * pull);
            }
            // Height closes 40% of the gap each tick, separately from the horizontal pull, so
            // steps and jumps do not jerk the body.
            double y = Mth.m_14139_(0.4, next.f_82480_, user.f_82480_); // ease toward the player's height
            b.pos = new Vec3(next.f_82479_, y, next.f_82481_);
            // Near zero horizontal distance the atan2 heading swings wildly, so turning is skipped
            // there. The threshold reuses DRAG (0.3 blocks).
            if (flat > DRAG) { // turn only when not right at the player
                float want = (float) (Mth.m_14136_(-dx, dz) * (180.0 / Math.PI));
                // Wrapping the difference to -180..180 makes the body turn the short way round; it
                // covers 30% of the remaining angle each tick.
                b.yaw += Mth.m_14177_(want - b.yaw) * 0.3f;
            }
        }
        // Drop bodies for players who left, stopped holding the head or turned spectator. Holding
        // the head again starts a fresh body behind them.
        BODIES.keySet().removeIf(id -> !live.contains(id));
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent e) {
        // The tick keeps the map filled, so an empty map means there is nothing to draw this
        // frame.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || BODIES.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;
        float pt = e.getPartialTick();
        Vec3 cam = e.getCamera().m_90583_();
        PoseStack ps = e.getPoseStack();
        MultiBufferSource.BufferSource buf = mc.m_91269_().m_110104_();
        RenderType type = RenderType.m_110458_(BlinkyModel.TEXTURE);
        VertexConsumer vc = buf.m_6299_(type);
        BlinkyModel.Parts parts = BlinkyModel.parts(mc);
        for (AbstractClientPlayer p : level.m_6907_()) {
            Body b = BODIES.get(p.m_19879_());
            // Invisible players keep their simulated body but it is not drawn. The hand check is
            // repeated because the held item can change between ticks.
            if (b == null || p.m_20145_() || !holdsHead(p)) continue;
            // Blend last tick and this tick by the partial tick for smooth motion between client
            // ticks.
            Vec3 pos = b.prev.m_165921_(b.pos, pt);
            float yaw = Mth.m_14189_(pt, b.prevYaw, b.yaw);
            // world light half a block above the body's feet
            int light = LevelRenderer.m_109541_(level,
                    BlockPos.m_274561_(pos.f_82479_, pos.f_82480_ + 0.5, pos.f_82481_));
            ps.m_85836_();
            ps.m_85837_(pos.f_82479_ - cam.f_82479_, pos.f_82480_ - cam.f_82480_, pos.f_82481_ - cam.f_82481_);
            ps.m_252781_(Axis.f_252436_.m_252977_(180 - yaw));
            ps.m_85841_(-SCALE, -SCALE, SCALE); // flip the model upright and shrink it
            parts.canister().m_104301_(ps, vc, light, OverlayTexture.f_118083_);
            ps.m_85849_();
            hose(ps, vc, parts, p, pos, yaw, cam, pt, light);
        }
        // All bodies and hoses share one consumer and are flushed once after the loop.
        buf.m_109912_(type);
    }

    /** The hose: a parabolic sag from the canister's front to the holding
     *  hand, kept above the lower of the two ends' feet, drawn as stretched
     *  link segments with a ring at each joint. */
    private static void hose(PoseStack ps, VertexConsumer vc, BlinkyModel.Parts parts,
                             AbstractClientPlayer p, Vec3 canister, float canisterYaw,
                             Vec3 cam, float pt, int light) {
        float cy = canisterYaw * 0.017453292F;
        Vec3 front = new Vec3(-Mth.m_14031_(cy), 0, Mth.m_14089_(cy));
        // The hose starts 7/16 block forward from the canister centre along its heading, and 7/32
        // block up.
        Vec3 from = canister.m_82549_(front.m_82490_(7 / 16.0)).m_82520_(0, 7 / 32.0, 0);
        // the holding hand, interpolated
        Vec3 user = p.m_20318_(pt);
        // Body yaw is interpolated, as for the body, so the hand end does not stutter while the
        // player turns.
        float by = Mth.m_14189_(pt, p.f_20884_, p.f_20883_) * 0.017453292F;
        Vec3 forward = new Vec3(-Mth.m_14031_(by), 0, Mth.m_14089_(by));
        Vec3 right = new Vec3(-Mth.m_14089_(by), 0, -Mth.m_14031_(by));
        float height = p.m_6047_() ? 0.75f : 0.95f;
        // The hand sits 0.34 block sideways toward the holding arm and 0.12 block forward, at 0.95
        // block high, or 0.75 while crouching.
        Vec3 to = user.m_82549_(right.m_82490_(0.34 * handSide(p))).m_82549_(forward.m_82490_(0.12))
                .m_82520_(0, height, 0);
        double span = from.m_82554_(to);
        // For a 4-block span the midpoint sags 0.25 + 0.48 = 0.73 blocks.
        double sag = 0.25 + span * 0.12; // longer hoses sag more
        double floor = Math.min(canister.f_82480_, user.f_82480_) + 0.06; // never dip below the ground

        // points along the sagging curve
        Vec3[] pts = new Vec3[HOSE_POINTS + 1];
        for (int i = 0; i <= HOSE_POINTS; i++) {
            double t = i / (double) HOSE_POINTS;
            Vec3 q = from.m_165921_(to, t);
            // 4t(1 - t) is 0 at both ends and 1 at t = 0.5, so the ends stay pinned and the full
            // sag lands at the midpoint.
            double drop = sag * 4 * t * (1 - t);
            double y = Math.max(floor, q.f_82480_ - drop);
            pts[i] = new Vec3(q.f_82479_, y, q.f_82481_);
        }
        for (int i = 0; i < HOSE_POINTS; i++) {
            Vec3 a = pts[i], c = pts[i + 1];
            double dx = c.f_82479_ - a.f_82479_, dy = c.f_82480_ - a.f_82480_, dz = c.f_82481_ - a.f_82481_;
            double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Coincident points, for example where both lie on the floor clamp at the same spot,
            // give no direction, so they are skipped.
            if (len < 1.0e-4) continue;
            ps.m_85836_();
            ps.m_85837_((a.f_82479_ + c.f_82479_) / 2 - cam.f_82479_, (a.f_82480_ + c.f_82480_) / 2 - cam.f_82480_,
                    (a.f_82481_ + c.f_82481_) / 2 - cam.f_82481_);
            ps.m_252781_(Axis.f_252436_.m_252961_((float) Math.atan2(dx, dz)));
            // dy/len is clamped to -1..1 because rounding can push it slightly outside, where asin
            // returns NaN.
            ps.m_252781_(Axis.f_252529_.m_252961_((float) -Math.asin(Math.max(-1, Math.min(1, dy / len)))));
            // the link is stretched along the segment; the ring is drawn unscaled
            ps.m_85836_();
            // The length factor len * 16 / 3 makes a 3/16-block link reach the full segment. The
            // push and pop keep the ring from being stretched too.
            ps.m_85841_(1, 1, (float) (len * 16.0 / BlinkyModel.LINK_LENGTH_PX));
            parts.link().m_104301_(ps, vc, light, OverlayTexture.f_118083_);
            ps.m_85849_();
            // The ring sits at the segment's start joint, half a length back from the midpoint.
            ps.m_85837_(0, 0, -len / 2);
            parts.ring().m_104301_(ps, vc, light, OverlayTexture.f_118083_);
            ps.m_85849_();
        }
    }

    public static void clear() {
        BODIES.clear();
    }
}
