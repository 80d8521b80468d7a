/*
 * Keeps short arm animations for players on the client and overrides their model's arm and head
 * angles each render frame while one is active. add stores the start game time and a lifetime
 * keyed by entity id, applyArm reads that entry for the player being drawn and blends the model
 * toward a target pose, and clear empties the shared static map. An expired entry is dropped only
 * when applyArm meets it, so animations for players who are never drawn stay until clear.
 */
package net.fendaza.addon.client;

import java.util.HashMap;
import java.util.Map;

import net.fendaza.addon.network.PacketSmokeFx;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/** 玩家模型上的短时手臂动画：单臂高举（kind 1）或双臂外展（其它）。 */
public final class SmokeFx
{
    private SmokeFx() {}

    /**
     * One recorded animation; t0 is the level game time in ticks when it started and life is its
     * length in ticks.
     */
    private static final class Fx
    {
        final int kind;      // 1 单臂高举，其它 双臂外展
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

    /**
     * Entity id to its animation; a second add for the same id replaces the first and restarts it.
     */
    private static final Map<Integer, Fx> ACTIVE = new HashMap<>();

    /** 注册一次短动画。 */
    public static void add(int owner, int kind, boolean left)
    {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // With no level loaded there is no game time to start from, so nothing is recorded.
        if (level == null) return;
        double t0 = level.m_46467_();
        // Example: a BLOW animation lasts 32 ticks and any other kind lasts 40.
        double life = kind == PacketSmokeFx.BLOW ? 32 : 40;
        ACTIVE.put(owner, new Fx(kind, left, t0, life));
    }

    /** 本帧覆写手臂姿态；第一人称下的本地玩家不接管。 */
    public static void applyArm(PlayerModel<?> model, LivingEntity living)
    {
        // The empty-map check comes first so frames with no animations skip every other lookup.
        if (ACTIVE.isEmpty() || !(living instanceof AbstractClientPlayer p)) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        if (p == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_()) return; // 第一人称不接管
        Fx fx = ACTIVE.get(p.m_19879_());
        if (fx == null) return;
        // Partial tick is added so the fade moves smoothly between ticks; game time 1000, partial
        // 0.5 and t0 990 give age 10.5.
        double age = mc.f_91073_.m_46467_() + mc.m_91296_() - fx.t0;
        // A level time earlier than t0 leaves the pose untouched without removing the entry.
        if (age < 0) return;
        if (age > fx.life) { ACTIVE.remove(p.m_19879_()); return; }
        // 前 3 tick 淡入，最后 4 tick 淡出
        float w = (float) Mth.m_14008_(Math.min(age / 3.0, (fx.life - age) / 4.0), 0.0, 1.0);
        // side mirrors the yaw target so the left and right arm turn outward symmetrically.
        float side = fx.left ? -1 : 1;
        if (fx.kind == PacketSmokeFx.BLOW)
        {
            ModelPart arm = fx.left ? model.f_102812_ : model.f_102811_;
            // Target pitch swings ±0.04 around -1.95 with a period of about 12.6 ticks (2π / 0.5).
            float cx = -1.95f + Mth.m_14031_((float) age * 0.5f) * 0.04f;
            arm.f_104203_ = Mth.m_14179_(w, arm.f_104203_, cx);
            arm.f_104204_ = Mth.m_14179_(w, arm.f_104204_, -side * 0.45f);
            arm.f_104205_ = Mth.m_14179_(w, arm.f_104205_, 0f);
            // The target is relative to the current pitch, so at full weight the head pitches down
            // 0.25 below whatever pose was set before.
            model.f_102808_.f_104203_ = Mth.m_14179_(w, model.f_102808_.f_104203_, model.f_102808_.f_104203_ - 0.25f);
            // Copies the posed part onto its matching overlay part so both move together;
            // otherwise the overlay would keep the old angles.
            if (fx.left) model.f_103374_.m_104315_(model.f_102812_); else model.f_103375_.m_104315_(model.f_102811_);
            model.f_102809_.m_104315_(model.f_102808_);
        }
        else
        {
            // bob adds ±0.06 to the outward roll with a period of about 21 ticks, and both arms
            // get it with opposite sign.
            float bob = Mth.m_14031_((float) age * 0.3f) * 0.06f;
            model.f_102811_.f_104203_ = Mth.m_14179_(w, model.f_102811_.f_104203_, -0.2f);
            model.f_102811_.f_104204_ = Mth.m_14179_(w, model.f_102811_.f_104204_, 0f);
            model.f_102811_.f_104205_ = Mth.m_14179_(w, model.f_102811_.f_104205_, 1.35f + bob);
            model.f_102812_.f_104203_ = Mth.m_14179_(w, model.f_102812_.f_104203_, -0.2f);
            model.f_102812_.f_104204_ = Mth.m_14179_(w, model.f_102812_.f_104204_, 0f);
            model.f_102812_.f_104205_ = Mth.m_14179_(w, model.f_102812_.f_104205_, -1.35f - bob);
            model.f_102808_.f_104203_ = Mth.m_14179_(w, model.f_102808_.f_104203_, -0.35f);
            model.f_103375_.m_104315_(model.f_102811_);
            model.f_103374_.m_104315_(model.f_102812_);
            model.f_102809_.m_104315_(model.f_102808_);
        }
    }

    /** 清空全部动画。 */
    public static void clear() { ACTIVE.clear(); }
}
