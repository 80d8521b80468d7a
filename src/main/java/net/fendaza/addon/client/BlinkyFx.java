package net.fendaza.addon.client;

import java.util.HashMap;
import java.util.Map;

import net.fendaza.addon.Blinky;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

/**
 * Client-side Blinky arm animations, keyed by player entity id.
 *
 * <p>Each entry records the animation {@code kind}, which arm it moves and how long it runs;
 * kind 4 clears the player's entry. A player using a Blinky head without an entry gets the
 * hold pose on the using hand.
 */
public final class BlinkyFx {

    private BlinkyFx() {
    }

    /** One running animation: kind, arm ({@code left}), start time and length in ticks. */
    private static final class Fx {
        final int kind;
        final boolean left;
        final double t0;
        final double life;

        Fx(int kind, boolean left, double t0, double life) {
            this.kind = kind;
            this.left = left;
            this.t0 = t0;
            this.life = life;
        }
    }

    private static final Map<Integer, Fx> ACTIVE = new HashMap<>();

    public static void add(int owner, int kind, boolean left, int ticks) {
        // Kind 4 only cancels; it never creates an entry, and works even with no level loaded.
        if (kind == 4) {
            ACTIVE.remove(owner);
            return;
        }
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return;
        }
        // Kind 3 lasts the given ticks (at least 4), kind 2 14 ticks, others 8.
        double life = kind == 3 ? Math.max(ticks, 4) : kind == 2 ? 14.0 : 8.0;
        ACTIVE.put(owner, new Fx(kind, left, level.m_46467_(), life));
    }

    /** Called after the vanilla arm pose; overrides the animated arm. */
    public static void applyArm(PlayerModel<?> model, LivingEntity entity) {
        if (!(entity instanceof AbstractClientPlayer player)) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        if (player == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_()) {
            return;
        }
        double now = mc.f_91073_.m_46467_() + mc.m_91296_();
        Fx fx = ACTIVE.get(player.m_19879_());
        // Expired entries are removed lazily, only when that player's model is posed.
        if (fx != null && now - fx.t0 > fx.life) {
            ACTIVE.remove(player.m_19879_());
            fx = null;
        }
        // An animation stamped in the future leaves the vanilla pose untouched.
        if (fx != null && now < fx.t0) {
            return;
        }
        // Hold pose applies only while an item is in use and it is a Blinky head.
        boolean hold = player.m_6117_() && Blinky.isHead(player.m_21211_());
        if (fx == null && !hold) {
            return;
        }
        int kind;
        boolean left;
        double age;
        double life;
        if (fx != null) {
            kind = fx.kind;
            left = fx.left;
            age = now - fx.t0;
            life = fx.life;
        } else {
            // Using a Blinky head without a tracked animation: hold pose on the using hand.
            kind = 0;
            boolean mainIsLeft = player.m_5737_() == HumanoidArm.LEFT;
            // Off-hand use flips the main-arm side, so a left-handed player holding in the off
            // hand uses the right arm.
            left = player.m_7655_() == InteractionHand.OFF_HAND ? !mainIsLeft : mainIsLeft;
            // Uses the player's tick count as age; with life 1e6 the fade-out never arrives and t
            // stays near 0.
            age = player.f_19797_ + mc.m_91296_();
            life = 1e6;
        }

        ModelPart arm = left ? model.f_102812_ : model.f_102811_;
        float side = left ? -1f : 1f;
        // Look pitch in radians so the pose follows the camera
        float pitch = player.m_146909_() * 0.017453292F;
        // Fade in over 2 ticks and out over the last 2.5
        float w = (float) Mth.m_14008_(Math.min(age / 2, (life - age) / 2.5), 0.0, 1.0);
        // Progress through the animation, 0..1
        float t = (float) Mth.m_14008_(age / life, 0.0, 1.0);
        if (kind == 1) {
            // Raise the arm back, then sweep it across the body.
            float raise = Mth.m_14036_(t / 0.3f, 0.0F, 1.0F);
            float drop = Mth.m_14036_((t - 0.3f) / 0.7f, 0.0F, 1.0F);
            // Smoothstep so the sweep starts and ends gently.
            drop = drop * drop * (3 - 2 * drop);
            float x = t < 0.3f ? Mth.m_14179_(raise, -1.2f, -2.0f) : Mth.m_14179_(drop, -2.0f, -1.3f);
            arm.f_104203_ = Mth.m_14179_(w, arm.f_104203_, x + pitch * 0.5f);
            arm.f_104204_ = Mth.m_14179_(w, arm.f_104204_, side * (0.9f - 1.8f * drop));
            arm.f_104205_ = Mth.m_14179_(w, arm.f_104205_, side * 0.1f);
        } else if (kind == 2) {
            // Raise the arm overhead, then bring it down.
            float raise = Mth.m_14036_(t / 0.5f, 0.0F, 1.0F);
            float drop = Mth.m_14036_((t - 0.5f) / 0.5f, 0.0F, 1.0F);
            // Squared so the overhead arm drops slowly at first and accelerates.
            drop *= drop;
            float x = t < 0.5f ? Mth.m_14179_(raise, -1.0f, -3.0f) : Mth.m_14179_(drop, -3.0f, -1.2f);
            arm.f_104203_ = Mth.m_14179_(w, arm.f_104203_, x + pitch * 0.3f);
            arm.f_104204_ = Mth.m_14179_(w, arm.f_104204_, -side * 0.15f);
            arm.f_104205_ = Mth.m_14179_(w, arm.f_104205_, side * 0.05f);
        } else {
            // Arm held forward with a slight tremble; kind 3 eases in and out.
            float shake = Mth.m_14031_((float) age * 1.7f) * (kind == 3 ? 0.05f : 0.025f);
            // The hold pose (kind 0) is applied at full weight since it has no meaningful life to
            // fade against.
            float ww = kind == 3 ? w : 1f;
            arm.f_104203_ = Mth.m_14179_(ww, arm.f_104203_, -1.45f + pitch + shake);
            arm.f_104204_ = Mth.m_14179_(ww, arm.f_104204_, -side * 0.1f);
            arm.f_104205_ = Mth.m_14179_(ww, arm.f_104205_, side * 0.05f);
        }

        // Copies onto the sleeve of the arm that moved.
        if (left) {
            model.f_103374_.m_104315_(model.f_102812_);
        } else {
            model.f_103375_.m_104315_(model.f_102811_);
        }
    }

    /** Drops every tracked arm animation. */
    public static void clear() {
        ACTIVE.clear();
    }
}
