/*
 * Bends the player model into the barrier stance while that player owns a live aura in
 * BarrierPose.CLIENT. find resolves and prunes the owner's aura, and the aura's age drives
 * BarrierPose's gather, part, stance and drop curves. applyPose blends the third-person arms and
 * legs, onPre and onPost lower the player and restore the stack, and onHand replaces the
 * first-person hands with both arms drawn folded. Each entry point returns early when the map is
 * empty, so players without an aura render unchanged.
 */
package net.fendaza.addon.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashSet;
import java.util.Set;

import net.fendaza.addon.BarrierPose;
import net.fendaza.entity.custom.AuraEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side Barrier deform. Each frame we look up the aura the viewed player owns and pose the player
 * around it: the arms gather in, the legs splay and the body is lowered, following the aura's timeline.
 */
@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class BarrierFx {

    private BarrierFx() {}

    /**
     * Returns the owner's aura only while it passes both checks. A failing entry is removed from
     * BarrierPose.CLIENT at once, so a stale aura stops affecting the pose.
     */
    private static AuraEntity find(int owner) {
        AuraEntity aura = BarrierPose.CLIENT.get(owner);
        if (aura == null) return null;
        if (aura.m_213877_() || !aura.m_6084_()) {
            BarrierPose.CLIENT.remove(owner);
            return null;
        }
        return aura;
    }

    /**
     * Adding the frame's partial tick makes the curves advance smoothly between ticks instead of
     * stepping once per tick.
     */
    private static double age(AuraEntity aura) {
        return aura.f_19797_ + Minecraft.m_91087_().m_91296_();
    }

    /**
     * Target angles in radians for the full stance. The legs roll outward by ±LEG_SPLAY. The arms
     * pitch forward by ARM_FORWARD, turn inward by ±ARM_IN and spread by ±ARM_PART times the part
     * curve.
     */
    private static final float LEG_SPLAY = 0.7F;
    private static final float ARM_FORWARD = -1.5F;
    private static final float ARM_IN = 0.5F;
    private static final float ARM_PART = 0.35F;
    private static final float SHOULDER_PART = 2.5F;

    /** Blend the arms and legs of a player whose barrier aura is up into the barrier stance. */
    public static void applyPose(PlayerModel<?> model, LivingEntity entity) {
        // Each target is blended from whatever the model holds when this runs, weighted by g for
        // the arms and st for the legs. At weight 0 the existing pose passes through unchanged; at
        // 1 it is fully replaced.
        if (BarrierPose.CLIENT.isEmpty() || !(entity instanceof AbstractClientPlayer p)) return;
        AuraEntity aura = find(p.m_19879_());
        if (aura == null) return;

        double age = age(aura);
        float g = (float) BarrierPose.gather(age);
        float part = (float) BarrierPose.part(age);
        float st = (float) BarrierPose.stance(age);

        // The two arms get mirrored pitch targets that separate as part grows; at part = 1 one
        // pitches to -1.85 and the other to -1.15.
        model.f_102811_.f_104203_ = Mth.m_14179_(g, model.f_102811_.f_104203_, ARM_FORWARD - ARM_PART * part);
        model.f_102811_.f_104204_ = Mth.m_14179_(g, model.f_102811_.f_104204_, -ARM_IN);
        model.f_102811_.f_104205_ = Mth.m_14179_(g, model.f_102811_.f_104205_, 0.0F);
        model.f_102812_.f_104203_ = Mth.m_14179_(g, model.f_102812_.f_104203_, ARM_FORWARD + ARM_PART * part);
        model.f_102812_.f_104204_ = Mth.m_14179_(g, model.f_102812_.f_104204_, ARM_IN);
        model.f_102812_.f_104205_ = Mth.m_14179_(g, model.f_102812_.f_104205_, 0.0F);

        // Shoulder heights are set outright, not blended. They sit at 2.0 when part = 0 and move
        // to -0.5 and 4.5 at part = 1, pulling the arms apart vertically.
        model.f_102811_.f_104201_ = 2.0F - SHOULDER_PART * part;
        model.f_102812_.f_104201_ = 2.0F + SHOULDER_PART * part;
        // Copies each final arm pose onto its paired part so that layer follows the arm; the legs
        // get the same treatment below.
        model.f_103375_.m_104315_(model.f_102811_);
        model.f_103374_.m_104315_(model.f_102812_);

        // The legs only roll outward around z. Their pitch and yaw blend toward zero, so at st = 1
        // any swing already in the model is removed.
        model.f_102813_.f_104203_ = Mth.m_14179_(st, model.f_102813_.f_104203_, 0.0F);
        model.f_102813_.f_104204_ = Mth.m_14179_(st, model.f_102813_.f_104204_, 0.0F);
        model.f_102813_.f_104205_ = Mth.m_14179_(st, model.f_102813_.f_104205_, LEG_SPLAY);
        model.f_102814_.f_104203_ = Mth.m_14179_(st, model.f_102814_.f_104203_, 0.0F);
        model.f_102814_.f_104204_ = Mth.m_14179_(st, model.f_102814_.f_104204_, 0.0F);
        model.f_102814_.f_104205_ = Mth.m_14179_(st, model.f_102814_.f_104205_, -LEG_SPLAY);
        model.f_103377_.m_104315_(model.f_102813_);
        model.f_103376_.m_104315_(model.f_102814_);
    }

    /**
     * Entity ids whose pose stack was pushed in onPre. onPost pops only for these ids, which keeps
     * push and pop paired even if the aura disappears between the two events.
     */
    private static final Set<Integer> LOWERED = new HashSet<>();

    @SubscribeEvent
    public static void onPre(RenderPlayerEvent.Pre e) {
        if (BarrierPose.CLIENT.isEmpty()) return;
        AuraEntity aura = find(e.getEntity().m_19879_());
        if (aura == null) return;
        double drop = BarrierPose.drop(age(aura));
        // When drop is not positive there is no push and the id is not recorded, so onPost leaves
        // the stack alone.
        if (drop <= 0.0) return;
        e.getPoseStack().m_85836_();
        e.getPoseStack().m_85837_(0.0, -drop, 0.0);
        LOWERED.add(e.getEntity().m_19879_());
    }

    @SubscribeEvent
    public static void onPost(RenderPlayerEvent.Post e) {
        if (LOWERED.remove(e.getEntity().m_19879_())) e.getPoseStack().m_85849_();
    }

    /** Fold the first-person arms in too while the local player's barrier aura is up. */
    @SubscribeEvent
    public static void onHand(RenderHandEvent e) {
        if (BarrierPose.CLIENT.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        AbstractClientPlayer p = mc.f_91074_;
        // Returns early with no local player or level, or when p.m_20145_() is true, leaving the
        // vanilla hands in place.
        if (p == null || mc.f_91073_ == null || p.m_20145_()) return;
        AuraEntity aura = find(p.m_19879_());
        if (aura == null) return;

        // Vanilla hands are never drawn while the aura is up; the main-hand pass draws both arms itself.
        e.setCanceled(true);
        // Both hand events are cancelled above, but only the main-hand event continues, so the
        // pair of arms is drawn once per frame.
        if (e.getHand() != InteractionHand.MAIN_HAND) return;

        EntityRenderer<?> raw = mc.m_91290_().m_114382_(p);
        if (!(raw instanceof PlayerRenderer pr)) return;

        // Here the event's own partial tick is used instead of the one age() reads.
        double age = aura.f_19797_ + e.getPartialTick();
        float w = (float) BarrierPose.gather(age);
        float part = (float) BarrierPose.part(age);
        PoseStack ps = e.getPoseStack();
        // side runs 1 then -1. sign mirrors every x offset and rotation for the second arm and
        // picks which of the renderer's two arm methods draws it.
        for (int side = 1; side >= -1; side -= 2) {
            ps.m_85836_();
            float sign = side;
            // Each lerp moves from the resting hand placement at w = 0 to the folded placement at
            // w = 1; for example, x goes from 0.64 to 0.362. The part curve then shifts the arms
            // by ±0.30 in y so they separate vertically.
            ps.m_252880_(sign * lerp(w, 0.64, 0.362), lerp(w, -1.000, -0.616) + sign * 0.30f * part, lerp(w, -0.720, -0.703));
            ps.m_252781_(Axis.f_252436_.m_252977_(sign * lerp(w, 45.0, 117.2)));
            ps.m_252781_(Axis.f_252529_.m_252977_(lerp(w, 0.0, 21.7)));
            // The fixed translations and rotations that follow are the same for every w. They are
            // applied after the blended ones and in this order, because reordering them changes
            // where the arm ends up.
            ps.m_252880_(sign * -1.0f, 3.60f, 3.5f);
            ps.m_252781_(Axis.f_252403_.m_252977_(sign * 120.0f));
            ps.m_252781_(Axis.f_252529_.m_252977_(200.0f));
            ps.m_252781_(Axis.f_252436_.m_252977_(sign * -135.0f));
            ps.m_252880_(sign * 5.6f, 0.0f, 0.0f);
            if (sign == 1) pr.m_117770_(ps, e.getMultiBufferSource(), e.getPackedLight(), p);
            else pr.m_117813_(ps, e.getMultiBufferSource(), e.getPackedLight(), p);
            ps.m_85849_();
        }
    }

    /**
     * Clamps t to [0, 1] before interpolating, so t = 1.4 gives b and a negative t gives a.
     */
    private static float lerp(double t, double a, double b) {
        return (float) (a + (b - a) * Mth.m_14008_(t, 0.0, 1.0));
    }
}
