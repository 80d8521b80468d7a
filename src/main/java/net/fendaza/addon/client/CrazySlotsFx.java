package net.fendaza.addon.client;

import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Third-person player animations for Crazy Slots, keyed by entity id: a body spin, a one-arm throw,
 *  or both arms raised then lowered. A kind-3 entry stops the running animation. */
@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class CrazySlotsFx {

    private CrazySlotsFx() {}

    private static final class Fx {
        /**
         * Kind 3 is never stored; add() treats it as a stop request.
         */
        final int kind;          // 1 spin · 2 throw · 3 stop
        final boolean left;
        final double t0;         // game time the anim began
        /**
         * Life is given in ticks; the arm pose lingers 2 ticks past it to ease out.
         */
        final double life;
        Fx(int kind, boolean left, double t0, double life) {
            this.kind = kind; this.left = left; this.t0 = t0; this.life = life;
        }
    }

    private static final Map<Integer, Fx> ACTIVE = new HashMap<>();

    public static void add(int owner, int kind, boolean left, int ticks) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        // Stopping removes any entry for this owner, even one of another kind.
        if (kind == 3) { ACTIVE.remove(owner); return; }
        // One animation per entity id; a new one replaces whatever is running.
        ACTIVE.put(owner, new Fx(kind, left, level.m_46467_(), ticks));
    }

    /** Sub-tick age in ticks, or -1 when off-world. */
    private static double age(Fx f) {
        Minecraft mc = Minecraft.m_91087_();
        // Partial tick is added so poses move smoothly between game ticks.
        return mc.f_91073_ == null ? -1 : (mc.f_91073_.m_46467_() + mc.m_91296_()) - f.t0;
    }

    /** Posed arms: a throw (kind 2) winds the drawing arm back, then sweeps it forward; other kinds
     *  raise both arms for 30 ticks, then hold them lower. Skipped for the local player in first person. */
    public static void applyArm(PlayerModel<?> model, LivingEntity e) {
        if (ACTIVE.isEmpty() || !(e instanceof AbstractClientPlayer p)) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        // Skips the local player in first-person view, where the body model is not shown.
        if (p == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_()) return;
        Fx f = ACTIVE.get(p.m_19879_());
        if (f == null) return;
        double a = age(f);
        if (a < 0) return;
        // Entries expire here, on read, once 2 ticks past their life; a player who is never
        // rendered keeps the entry.
        if (a > f.life + 2.0) { ACTIVE.remove(p.m_19879_()); return; }
        // Blend weight rises over the first 3 ticks and falls over the last 3, e.g. life 20: w is
        // 0.5 at a=1.5 and at a=20.5.
        float w = (float) Mth.m_14008_(Math.min(a / 3.0, (f.life + 2.0 - a) / 3.0), 0, 1);
        if (f.kind == 2) {   // drawing arm only: wind-up over the first 70%, then the throw
            ModelPart arm = f.left ? model.f_102812_ : model.f_102811_;
            float p01 = (float) Mth.m_14008_(a / f.life, 0, 1);
            // The arm's x rotation goes from -0.4 to -3.1 rad over the first 70% of life, then
            // snaps forward to -0.15 over the rest.
            float target = p01 < 0.7f
                    ? Mth.m_14179_(p01 / 0.7f, -0.4f, -3.1f)
                    : Mth.m_14179_((p01 - 0.7f) / 0.3f, -3.1f, -0.15f);
            arm.f_104203_ = Mth.m_14179_(w, arm.f_104203_, target);
            arm.f_104204_ = Mth.m_14179_(w, arm.f_104204_, 0f);
            arm.f_104205_ = Mth.m_14179_(w, arm.f_104205_, 0f);
            // Sleeve copies the arm pose so the outer layer follows the arm.
            if (f.left) model.f_103374_.m_104315_(model.f_102812_); else model.f_103375_.m_104315_(model.f_102811_);
            return;
        }
        double hold = 30.0;
        if (a < hold) {
            model.f_102811_.f_104203_ = Mth.m_14179_(w, model.f_102811_.f_104203_, -2.9f);
            model.f_102812_.f_104203_ = Mth.m_14179_(w, model.f_102812_.f_104203_, -2.9f);
            model.f_102811_.f_104204_ = Mth.m_14179_(w, model.f_102811_.f_104204_, -0.15f);
            model.f_102812_.f_104204_ = Mth.m_14179_(w, model.f_102812_.f_104204_, 0.15f);
        } else {
            model.f_102811_.f_104203_ = Mth.m_14179_(w, model.f_102811_.f_104203_, -1.5f);
            model.f_102812_.f_104203_ = Mth.m_14179_(w, model.f_102812_.f_104203_, -1.5f);
            model.f_102811_.f_104204_ = Mth.m_14179_(w, model.f_102811_.f_104204_, -0.35f);
            model.f_102812_.f_104204_ = Mth.m_14179_(w, model.f_102812_.f_104204_, 0.35f);
        }
        model.f_102811_.f_104205_ = Mth.m_14179_(w, model.f_102811_.f_104205_, 0f);
        model.f_102812_.f_104205_ = Mth.m_14179_(w, model.f_102812_.f_104205_, 0f);
        // Sleeves copy the arms after posing, otherwise the outer skin layer would lag behind.
        model.f_103375_.m_104315_(model.f_102811_);
        model.f_103374_.m_104315_(model.f_102812_);
    }

    /** Body spin in degrees about the up axis for a kind-1 effect: one full turn between ticks 30 and 50. */
    private static float spinDegrees(AbstractClientPlayer p) {
        Fx f = ACTIVE.get(p.m_19879_());
        if (f == null || f.kind != 1) return 0f;
        double a = age(f);
        double delay = 30.0, base = 20.0;
        // Example: at a=40 the spin is (40-30)/20*360 = 180 degrees; outside ticks 30–50 it is 0.
        if (a < delay || a > delay + base) return 0f;
        return (float) ((a - delay) / base * 360.0);
    }

    @SubscribeEvent
    public static void onRenderPre(RenderPlayerEvent.Pre e) {
        // Pushed on every render so the pop in Post always has a matching push, even when no spin
        // applies.
        e.getPoseStack().m_85836_();   // unconditional — must pair with the Post pop below
        if (ACTIVE.isEmpty() || !(e.getEntity() instanceof AbstractClientPlayer p)) return;
        float deg = spinDegrees(p);
        if (deg != 0f) e.getPoseStack().m_252781_(Axis.f_252436_.m_252977_(deg));
    }

    @SubscribeEvent
    public static void onRenderPost(RenderPlayerEvent.Post e) {
        // Pops the push made in Pre; the two handlers must stay paired.
        e.getPoseStack().m_85849_();
    }

    /** Drops all running animations. */
    public static void clear() {
        ACTIVE.clear();
    }
}
