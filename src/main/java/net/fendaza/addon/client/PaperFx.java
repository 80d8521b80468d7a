package net.fendaza.addon.client;

import java.util.HashMap;
import java.util.Map;

import net.fendaza.addon.network.PacketPaperFx;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/** Short arm animations on the player model for the paper moves: Drop raises the arm, Wave sweeps
 *  the fan arm across the body, Swarm thrusts it forward toward the target. */
public final class PaperFx
{
    private PaperFx() {}

    private static final class Fx
    {
        final int kind;
        final boolean left;
        final double t0;
        final double life;
        Fx(int kind, boolean left, double t0, double life)
        {
            this.kind = kind;
            this.left = left;
            this.t0 = t0;
            this.life = life;
        }
    }

    /** Keyed by entity id, so a new move replaces the running one. */
    private static final Map<Integer, Fx> ACTIVE = new HashMap<>();

    /** Starts one short animation. */
    public static void add(int owner, int kind, boolean left)
    {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        double t0 = level.m_46467_();
        // Lifetime in ticks: 24 for Drop, 16 for Wave, 40 for Swarm.
        double life = kind == PacketPaperFx.DROP ? 24 : kind == PacketPaperFx.WAVE ? 16 : 40;
        ACTIVE.put(owner, new Fx(kind, left, t0, life));
    }

    /** Overrides the arm pose for this frame; the local player in first person is left alone. */
    public static void applyArm(PlayerModel<?> model, LivingEntity living)
    {
        if (ACTIVE.isEmpty() || !(living instanceof AbstractClientPlayer p)) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        if (p == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_()) return;
        Fx fx = ACTIVE.get(p.m_19879_());
        if (fx == null) return;
        // Adding the partial tick lets the pose move smoothly between game ticks.
        double age = mc.f_91073_.m_46467_() + mc.m_91296_() - fx.t0;
        // A start time still ahead of the clock draws nothing yet.
        if (age < 0) return;
        if (age > fx.life) { ACTIVE.remove(p.m_19879_()); return; }
        // 3 ticks fade in, 4 ticks fade out.
        float w = (float) Mth.m_14008_(Math.min(age / 3.0, (fx.life - age) / 4.0), 0.0, 1.0);
        // Flips the yaw and roll so the left arm mirrors the right.
        float side = fx.left ? -1 : 1;
        ModelPart arm = fx.left ? model.f_102812_ : model.f_102811_;
        float x, y, z;
        if (fx.kind == PacketPaperFx.DROP)
        {
            // Raised high, coming down a little as the paper falls.
            x = -2.7f + (float) (age / fx.life) * 0.6f;
            y = 0f;
            z = side * 0.15f;
        }
        else if (fx.kind == PacketPaperFx.WAVE)
        {
            // Level with the shoulder, swept from the outside across the body in the first 8 ticks.
            float s = (float) Mth.m_14008_(age / 8.0, 0.0, 1.0);
            x = -1.5f;
            // The eased s^2(3 - 2s) curve moves y from 0.8 * side at s = 0 to -0.7 * side at s =
            // 1.
            y = side * (0.8f - 1.5f * s * s * (3 - 2 * s));
            z = 0f;
        }
        else
        {
            // Thrust forward and held toward the target, trembling slightly.
            x = -1.6f + Mth.m_14031_((float) age * 1.7f) * 0.04f;
            y = -side * 0.1f;
            z = 0f;
        }
        // w weighs the target against the pose already set. The fade in and fade out therefore
        // start and end on the pose the model had before.
        arm.f_104203_ = Mth.m_14179_(w, arm.f_104203_, x);
        arm.f_104204_ = Mth.m_14179_(w, arm.f_104204_, y);
        arm.f_104205_ = Mth.m_14179_(w, arm.f_104205_, z);
        // The sleeve copies the final arm pose, so it must run after it.
        if (fx.left) model.f_103374_.m_104315_(model.f_102812_); else model.f_103375_.m_104315_(model.f_102811_);
    }

    /** Drops every animation. */
    public static void clear() { ACTIVE.clear(); }
}
