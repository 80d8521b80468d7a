/*
 * Keeps per-player prayer records keyed by entity id, fed through set(), and turns them into pose
 * changes during rendering: applyArms bends the player model, onPre and onPost lift the body by
 * hover(), onHand replaces the first-person hands, and onCamera raises the first-person camera. A
 * second, open-ended "held" state comes from Guanyin.clientHas and is timed in HELD from the first
 * frame it is seen. When no prayer record is live, that held state drives the lotus pose and the
 * hover. Timing is in level ticks plus a partial tick, and most effects blend in at the start and
 * out near the end of a record. The static maps are shared by all handlers, and clear() empties
 * ACTIVE and HELD together.
 */
package net.fendaza.addon.client;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** Client-side praying pose: palms-together arms (style 0) or a lotus position (style 1+),
 *  with hovering, a first-person hand pose and a lifted camera. */
@net.minecraftforge.fml.common.Mod.EventBusSubscriber(modid = "fendaza", bus = net.minecraftforge.fml.common.Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class PrayFx {
    private PrayFx() {}

    /** owner id -> {start tick, duration, style} (style 0: palms together, 1+: lotus, 2+: no first-person hands) */
    private static final Map<Integer, double[]> ACTIVE = new HashMap<>();

    /**
     * Starts or replaces a record, using the current tick as its start. A ticks value of 0 or less
     * instead shortens an existing record. A style 2+ request is ignored while a style 2+ record
     * is still running. Does nothing when no level is loaded.
     */
    public static void set(int playerId, int ticks, int style) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        if (ticks <= 0) {
            // Shorten: clip remaining duration to a short outro instead of removing instantly.
            double[] cur = ACTIVE.get(playerId);
            if (cur != null) {
                double age = level.m_46467_() - cur[0];
                // Example: a record started at 100 with duration 60 and stopped at tick 120 has
                // age 20, so its duration becomes min(60, 23) = 23 and it ends at 123, matching
                // the 3-tick fade-out in applyArms. A record already nearer its end keeps its own
                // shorter duration.
                cur[1] = Math.min(cur[1], age + 3.0);
            }
            return;
        }
        if (style >= 2) {
            double[] cur = ACTIVE.get(playerId);
            // Keeps a running style 2+ record unless it is in its last 4 ticks, so repeated calls
            // do not restart it. Example: with start 100 and duration 40, a call at 130 (age 30 <
            // 36) is ignored, while one at 137 replaces the record.
            if (cur != null && cur[2] >= 2.0
                    && (level.m_46467_() - cur[0]) < (cur[1] - 4.0)) return;
        }
        ACTIVE.put(playerId, new double[] {level.m_46467_(), ticks, style});
    }

    public static void applyArms(PlayerModel<?> model, LivingEntity entity) {
        if (!(entity instanceof AbstractClientPlayer p)) return;
        // Cheap exit for frames where nobody prays or holds the state. The clientHas check is
        // needed because HELD is only filled once heldAge has been called.
        if (ACTIVE.isEmpty() && HELD.isEmpty()
                && !net.fendaza.addon.Guanyin.clientHas(p.m_19879_())) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        boolean self = p == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_();
        if (self) {
            // First person: only the held lotus pose is applied, with head and hat hidden.
            double hm = heldAge(p.m_19879_(), mc.f_91073_.m_46467_() + mc.m_91296_());
            // A live prayer record takes precedence, and while one exists nothing is changed here.
            // Calling live also drops an expired record.
            if (live(p.m_19879_(), mc.f_91073_.m_46467_() + mc.m_91296_()) == null && hm >= 0) {
                // Remaps held age so the pose plays at five times speed. With len 106, lotus
                // divides by 100, so hm 10 gives age 50 (halfway) and hm 20 gives 100 (complete).
                // After that, 80 + hm keeps growing without a jump, so only the head bob
                // continues. The weight reaches 1 after 6 ticks.
                lotus(model, hm < 20 ? hm * 5 : 80 + hm, 106, (float) net.minecraft.util.Mth.m_14008_(hm / 6.0, 0.0, 1.0));
                model.f_102808_.f_104207_ = false; // hide head and hat
                model.f_102809_.f_104207_ = false;
            }
            return;
        }
        // Other players, and the local player outside first person, use the prayer record if one
        // exists, and otherwise the held pose.
        double[] s = ACTIVE.get(p.m_19879_());
        if (s == null) {
            double hm = heldAge(p.m_19879_(), mc.f_91073_.m_46467_() + mc.m_91296_());
            if (hm >= 0) lotus(model, hm < 20 ? hm * 5 : 80 + hm, 106, (float) net.minecraft.util.Mth.m_14008_(hm / 6.0, 0.0, 1.0));
            return;
        }
        double age = mc.f_91073_.m_46467_() + mc.m_91296_() - s[0];
        // Expired records are removed during a render or by clear().
        if (age > s[1]) { ACTIVE.remove(p.m_19879_()); return; }
        // The weight ramps in over 4 ticks and out over the last 3. Example, duration 40: age 2
        // gives 0.5, age 20 gives min(5, 6.7) clamped to 1, and age 38.5 gives 0.5.
        float w = (float) net.minecraft.util.Mth.m_14008_(Math.min(age / 4.0, (s[1] - age) / 3.0), 0.0, 1.0);
        if (s[2] >= 1) { // lotus pose
            lotus(model, age, s[1], w);
            return;
        }
        // One shared oscillation is added to both arm pitches, so the raised hands sway together.
        float bob = 0.02f * net.minecraft.util.Mth.m_14031_((float) age * 0.15f);
        // Each angle is weighted by w toward its target, so at w = 0 the pose set before this call
        // is unchanged. f_102811_ and f_102812_ take mirrored y targets (-0.55 and 0.55).
        model.f_102811_.f_104203_ = net.minecraft.util.Mth.m_14179_(w, model.f_102811_.f_104203_, -1.05f + bob);
        model.f_102811_.f_104204_ = net.minecraft.util.Mth.m_14179_(w, model.f_102811_.f_104204_, -0.55f);
        model.f_102811_.f_104205_ = net.minecraft.util.Mth.m_14179_(w, model.f_102811_.f_104205_, 0f);
        model.f_102812_.f_104203_ = net.minecraft.util.Mth.m_14179_(w, model.f_102812_.f_104203_, -1.05f + bob);
        model.f_102812_.f_104204_ = net.minecraft.util.Mth.m_14179_(w, model.f_102812_.f_104204_, 0.55f);
        model.f_102812_.f_104205_ = net.minecraft.util.Mth.m_14179_(w, model.f_102812_.f_104205_, 0f);
        model.f_102808_.f_104203_ = net.minecraft.util.Mth.m_14179_(w * 0.5f, model.f_102808_.f_104203_, 0.35f); // slight lean
        // Must run after the angles above, so f_103375_, f_103374_ and f_102809_ take the final
        // poses of the parts they follow.
        model.f_103375_.m_104315_(model.f_102811_);
        model.f_103374_.m_104315_(model.f_102812_);
        model.f_102809_.m_104315_(model.f_102808_);
    }

    /** The player's prayer record, or null once it has run out (an expired record is dropped). */
    private static double[] live(int id, double now) {
        double[] s = ACTIVE.get(id);
        // Same expiry test as applyArms; callers pass the level tick plus the partial tick.
        if (s != null && now - s[0] > s[1]) {
            ACTIVE.remove(id);
            return null;
        }
        return s;
    }

    /** owner id -> tick at which the held state was first seen. */
    private static final java.util.Map<Integer, Double> HELD = new java.util.HashMap<>();

    /**
     * Returns the ticks since the held state was first seen, or -1 when Guanyin.clientHas is
     * false. Returning -1 also forgets the start, so a later hold counts from zero again. All
     * callers in a frame share one first-seen tick, because computeIfAbsent stores it only once.
     */
    private static double heldAge(int id, double nowTick) {
        if (!net.fendaza.addon.Guanyin.clientHas(id)) {
            HELD.remove(id);
            return -1;
        }
        return nowTick - HELD.computeIfAbsent(id, k -> nowTick);
    }

    /**
     * Total lift for a player is the larger of the lotus-prayer lift and the held lift, so the two
     * never add. The held lift ramps to 1.5 over 12 ticks with a 0.04 sway; for example, age 6
     * gives about 0.75. Returns 0 when no level is loaded.
     */
    public static float hover(int id, float pt) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        if (mc.f_91073_ == null) return 0;
        float output = prayerHover(id, pt);
        double age = heldAge(id, mc.f_91073_.m_46467_() + pt);
        if (age < 0) return output;
        double up = net.minecraft.util.Mth.m_14008_(age / 12.0, 0.0, 1.0);
        float hold = (float) (1.5 * up + 0.04 * Math.sin(age * 0.15) * up);
        return Math.max(output, hold);
    }
    /** Lift during a lotus prayer: rises, sways, and drops over the last ticks. */
    private static float prayerHover(int id, float pt) {
        double[] s = ACTIVE.get(id);
        if (s == null || s[2] < 1 || net.minecraft.client.Minecraft.m_91087_().f_91073_ == null) return 0;
        double age = net.minecraft.client.Minecraft.m_91087_().f_91073_.m_46467_() + pt - s[0];
        if (age > s[1]) return 0;
        // Progress runs over the duration minus 6, and the rise covers progress 0.1 to 0.6.
        // Example, duration 46: progress is age / 40, so the lift starts at age 4 and is full at
        // age 24. The fade then takes it to zero over the last 3 ticks.
        double env = net.minecraft.util.Mth.m_14008_(age / Math.max(1, s[1] - 6), 0.0, 1.0);
        double rise = seg(env, 0.1, 0.6);
        double fade = net.minecraft.util.Mth.m_14008_((s[1] - age) / 3.0, 0.0, 1.0);
        return (float) (1.5 * rise * fade + 0.04 * Math.sin(age * 0.15) * rise);
    }

    @SubscribeEvent
    public static void onPre(net.minecraftforge.client.event.RenderPlayerEvent.Pre e) {
        // The lift comes from hover, so both the prayer and the held state raise the body.
        float h = hover(e.getEntity().m_19879_(), e.getPartialTick());
        if (h <= 0) return;
        // A push happens only when a lift applies, and HOVERING records it so onPost pops exactly
        // once per push and the stack stays balanced.
        e.getPoseStack().m_85836_();
        // Lift the whole body by the hover height.
        e.getPoseStack().m_252880_(0.0f, h, 0.0f);
        HOVERING.add(e.getEntity().m_19879_());
    }

    @SubscribeEvent
    public static void onPost(net.minecraftforge.client.event.RenderPlayerEvent.Post e) {
        // remove returns true only if onPre pushed for this entity, so frames without a lift skip
        // the pop.
        if (HOVERING.remove(e.getEntity().m_19879_())) e.getPoseStack().m_85849_();
    }

    private static final Set<Integer> HOVERING = new HashSet<>();

    /**
     * Maps t linearly so that a gives 0 and b gives 1, clamped; for example, seg(0.35, 0.1, 0.6) =
     * 0.5.
     */
    private static double seg(double t, double a, double b) {
        return net.minecraft.util.Mth.m_14008_((t - a) / (b - a), 0.0, 1.0);
    }

    /**
     * Interpolates from a to b with t clamped to 0..1, so progress past the end holds at b.
     */
    private static float lerp(double t, double a, double b) {
        return (float) (a + (b - a) * net.minecraft.util.Mth.m_14008_(t, 0.0, 1.0));
    }

    private static void lotus(PlayerModel<?> m, double age, double len, float w) {
        // Progress spans len minus 6, so the pose is complete 6 ticks before the end, leaving room
        // for the fade-out.
        double e = net.minecraft.util.Mth.m_14008_(age / Math.max(1, len - 6), 0.0, 1.0);
        // arms move through three phases: open sideways, raise, then come forward
        double k1 = seg(e, 0.0, 0.25), k2 = seg(e, 0.25, 0.6), k3 = seg(e, 0.6, 1.0);
        float rx, lz, ly;
        // Example, e = 0.4: k2 = 0.15 / 0.35 ≈ 0.43, so rx ≈ 0.26 and lz ≈ 1.06. At e = 1 the
        // targets are rx -1.05, ly -0.55 and lz 0, the same angles as the palms-together pose in
        // applyArms.
        if (e < 0.25)      { rx = lerp(k1, 0, 0.45); lz = lerp(k1, 0.10, 0.70); ly = 0f; }
        else if (e < 0.60) { rx = lerp(k2, 0.45, 0); lz = lerp(k2, 0.70, 1.55); ly = 0f; }
        else               { rx = lerp(k3, 0, -1.05); lz = lerp(k3, 1.55, 0); ly = lerp(k3, 0, -0.55); }
        m.f_102811_.f_104203_ = net.minecraft.util.Mth.m_14179_(w, m.f_102811_.f_104203_, rx);
        m.f_102811_.f_104204_ = net.minecraft.util.Mth.m_14179_(w, m.f_102811_.f_104204_, ly);
        m.f_102811_.f_104205_ = net.minecraft.util.Mth.m_14179_(w, m.f_102811_.f_104205_, lz);
        // The second side mirrors the first by negating the y and z targets.
        m.f_102812_.f_104203_ = net.minecraft.util.Mth.m_14179_(w, m.f_102812_.f_104203_, rx);
        m.f_102812_.f_104204_ = net.minecraft.util.Mth.m_14179_(w, m.f_102812_.f_104204_, -ly);
        m.f_102812_.f_104205_ = net.minecraft.util.Mth.m_14179_(w, m.f_102812_.f_104205_, -lz);
        // legs lift one after the other, then cross
        float hr = lerp(seg(e, 0.10, 0.4), 0f, -1.45f);
        float hl = lerp(seg(e, 0.30, 0.6), 0f, -1.45f);
        float xo = lerp(seg(e, 0.45, 0.85), 0f, 0.85f);
        m.f_102813_.f_104203_ = net.minecraft.util.Mth.m_14179_(w, m.f_102813_.f_104203_, hr);
        m.f_102813_.f_104204_ = net.minecraft.util.Mth.m_14179_(w, m.f_102813_.f_104204_, -xo);
        m.f_102813_.f_104205_ = net.minecraft.util.Mth.m_14179_(w, m.f_102813_.f_104205_, 0f);
        m.f_102814_.f_104203_ = net.minecraft.util.Mth.m_14179_(w, m.f_102814_.f_104203_, hl);
        m.f_102814_.f_104204_ = net.minecraft.util.Mth.m_14179_(w, m.f_102814_.f_104204_, xo);
        m.f_102814_.f_104205_ = net.minecraft.util.Mth.m_14179_(w, m.f_102814_.f_104205_, 0f);
        float bob = 0.02f * net.minecraft.util.Mth.m_14031_((float) age * 0.12f);
        m.f_102808_.f_104203_ = net.minecraft.util.Mth.m_14179_(w * 0.5f, m.f_102808_.f_104203_, 0.30f + bob);
        // As in applyArms, these are copied last so the follower parts match the final angles, now
        // including the legs.
        m.f_103375_.m_104315_(m.f_102811_);
        m.f_103374_.m_104315_(m.f_102812_);
        m.f_103377_.m_104315_(m.f_102813_);
        m.f_103376_.m_104315_(m.f_102814_);
        m.f_102809_.m_104315_(m.f_102808_);
    }

    @SubscribeEvent
    public static void onHand(net.minecraftforge.client.event.RenderHandEvent e) {
        Minecraft mc = Minecraft.m_91087_();
        AbstractClientPlayer p = mc.f_91074_;
        if (p == null || mc.f_91073_ == null || p.m_20145_()) return;
        // Only a live prayer record changes the hands; the held state alone leaves them untouched.
        double[] s = ACTIVE.get(p.m_19879_());
        if (s == null) return;
        double age = mc.f_91073_.m_46467_() + e.getPartialTick() - s[0];
        if (age > s[1]) return;
        // Style 2 and above keeps the normal hands.
        if (s[2] >= 2) return;
        if (p.f_20911_ && (s[1] - age) < 4) return; // let a swing near the end play out normally
        // Cancels every pass that reaches this point, including the off-hand pass, so neither
        // normal hand is drawn.
        e.setCanceled(true);
        if (e.getHand() != net.minecraft.world.InteractionHand.MAIN_HAND) return; // both arms drawn once, on the main-hand pass
        EntityRenderer<?> renderer = mc.m_91290_().m_114382_(p);
        if (!(renderer instanceof PlayerRenderer pr)) return;
        // The weight ramps in over 6 ticks and out over the last 4, then is smoothed with 3w² -
        // 2w³. For example, 0.25 becomes about 0.16 and 0.5 stays 0.5.
        float w = (float) net.minecraft.util.Mth.m_14008_(Math.min(age / 6.0, (s[1] - age) / 4.0), 0.0, 1.0);
        w = w * w * (3 - 2 * w);
        float bob = 0.012f * net.minecraft.util.Mth.m_14031_((float) age * 0.15f);
        com.mojang.blaze3d.vertex.PoseStack ps = e.getPoseStack();
        // right arm first, then the left arm mirrored
        for (int sign = 1; sign >= -1; sign -= 2) {
            // sign is 1 and then -1, and fs flips every x offset and every rotation it multiplies
            // for the second arm.
            float fs = sign;
            // Each arm gets its own push and pop, so the second arm starts from the untouched
            // stack.
            ps.m_85836_();
            // The first transforms blend by w from a lowered start to the pressed-together
            // position. The fixed steps after them orient the arm the same way at every w.
            ps.m_252880_(fs * lerp(w, 0.64, 0.362), lerp(w, -1.0, -0.616) + bob, lerp(w, -0.72, -0.703));
            ps.m_252781_(com.mojang.math.Axis.f_252436_.m_252977_(fs * lerp(w, 45, 117.2)));
            ps.m_252781_(com.mojang.math.Axis.f_252529_.m_252977_(lerp(w, 0, 21.7)));
            ps.m_252880_(fs * -1f, 3.6f, 3.5f); // pivot offset for the arm rotation
            ps.m_252781_(com.mojang.math.Axis.f_252403_.m_252977_(fs * 120f));
            ps.m_252781_(com.mojang.math.Axis.f_252529_.m_252977_(200f));
            ps.m_252781_(com.mojang.math.Axis.f_252436_.m_252977_(fs * -135f));
            ps.m_252880_(fs * 5.6f, 0f, 0f);
            if (sign == 1) pr.m_117770_(ps, e.getMultiBufferSource(), e.getPackedLight(), p);
            else pr.m_117813_(ps, e.getMultiBufferSource(), e.getPackedLight(), p);
            ps.m_85849_();
        }
    }

    /**
     * Drops all prayer and held timings at once.
     */
    public static void clear() { ACTIVE.clear(); HELD.clear(); }

    // === first-person camera lift while hovering ===
    private static Method SET_POS;
    private static boolean camBroken;

    @SubscribeEvent
    public static void onCamera(net.minecraftforge.client.event.ViewportEvent.ComputeCameraAngles e) {
        Minecraft mc = Minecraft.m_91087_();
        if (camBroken || mc.f_91074_ == null || mc.f_91073_ == null
                || !mc.f_91066_.m_92176_().m_90612_()) return;
        // Uses the local player's own hover, so the eye rises by the same height the body is
        // lifted in onPre.
        float h = hover(mc.f_91074_.m_19879_(), (float) e.getPartialTick());
        if (h <= 0.01f) return;
        Camera cam = e.getCamera();
        net.minecraft.world.phys.Vec3 at = cam.m_90583_();
        try {
            if (SET_POS == null)
                for (String n : new String[] {"m_90584_", "setPosition"}) {
                    try {
                        SET_POS = net.minecraftforge.fml.util.ObfuscationReflectionHelper.findMethod(
                                Camera.class, n, double.class, double.class, double.class);
                        break;
                    } catch (RuntimeException ignored) { // match failures surface as RuntimeException
                    }
                }
            if (SET_POS == null) { camBroken = true; return; }
            // Lift the final camera position by the hover height.
            SET_POS.invoke(cam, at.f_82479_, at.f_82480_ + h, at.f_82481_);
            // Reads the position back to confirm the set took effect, allowing an error of 0.001.
            if (Math.abs(cam.m_90583_().f_82480_ - (at.f_82480_ + h)) > 1e-3) {
                // Set didn't land within this event: rail back and stop trying for good.
                SET_POS.invoke(cam, at.f_82479_, at.f_82480_, at.f_82481_);
                camBroken = true;
            }
        } catch (Throwable t) {
            camBroken = true; // any failure disables the camera lift
        }
    }

    /** Draws the own body in first person while in the held lotus pose without an active prayer. */
    @SubscribeEvent
    public static void renderFirstPersonBody(net.minecraftforge.client.event.RenderLevelStageEvent e) {
        // Draws only at this stage, after the other entities.
        if (e.getStage() != net.minecraftforge.client.event.RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null || !mc.f_91066_.m_92176_().m_90612_()) return;
        float pt = e.getPartialTick();
        double hm = heldAge(mc.f_91074_.m_19879_(), mc.f_91073_.m_46467_() + pt);
        // Runs in exactly the case where applyArms poses the player's own model in first person
        // and hides its head: held state with no live prayer.
        if (live(mc.f_91074_.m_19879_(), mc.f_91073_.m_46467_() + pt) != null || hm < 0) return;
        net.minecraft.world.phys.Vec3 cam = e.getCamera().m_90583_();
        net.minecraft.world.phys.Vec3 pos = mc.f_91074_.m_20318_(pt);
        com.mojang.blaze3d.vertex.PoseStack ps = e.getPoseStack();
        net.minecraft.client.renderer.MultiBufferSource.BufferSource buf = mc.m_91269_().m_110104_();
        net.minecraft.client.renderer.entity.EntityRenderDispatcher edr = mc.m_91290_();
        // Coordinates are passed relative to the camera, so the camera position is subtracted. The
        // yaw is blended by pt between f_19859_ and m_146908_().
        edr.m_114384_(mc.f_91074_, pos.f_82479_ - cam.f_82479_, pos.f_82480_ - cam.f_82480_,
                pos.f_82481_ - cam.f_82481_,
                net.minecraft.util.Mth.m_14179_(pt, mc.f_91074_.f_19859_, mc.f_91074_.m_146908_()),
                pt, ps, buf, edr.m_114394_(mc.f_91074_, pt));
        buf.m_109911_();
    }
}
