package net.fendaza.addon.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/**
 * Tracks active beams on the client, one per firing player: origin, direction, {@code length},
 * {@code extra} width and the client time it was fired.
 *
 * <p>The beam grows for {@link #SHOOT_TICKS} and then fades, staying drawn for
 * {@link #LIFE_TICKS} in total (see {@code BlastRenderer}).
 */
public final class BlastFx {

    /** Ticks for the beam to reach full length after being fired. */
    public static final double SHOOT_TICKS = 2.5;
    /** Total ticks a beam stays drawn after being fired. */
    public static final double LIFE_TICKS = 10.0;

    private BlastFx() {}

    /** One live beam — owner, where it starts and points, and when it was fired. */
    public static final class Blast {
        /** Firer's entity id — each player can have one active beam; re-firing replaces it. */
        public final int owner;
        /** World-space origin of the beam. */
        public final double ox, oy, oz;
        /** Firing direction; also used to point the firer's arm. */
        public final float dx, dy, dz;
        /** Full beam length and the width added to the cone radius. */
        public final float length, extra;
        /** Golden blast: golden tint instead of white, and the arm is not posed. */
        public final boolean golden;
        /** Client game time it was fired. */
        public final double t0;

        Blast(int owner, double ox, double oy, double oz, float dx, float dy, float dz, float length,
                float extra, boolean golden, double t0) {
            this.owner = owner;
            this.ox = ox;
            this.oy = oy;
            this.oz = oz;
            this.dx = dx;
            this.dy = dy;
            this.dz = dz;
            this.length = length;
            this.extra = extra;
            this.golden = golden;
            this.t0 = t0;
        }
    }

    /**
     * Shared by add, applyArm and the renderer with no locking, so it is only touched from the
     * client thread; the renderer prunes expired entries while drawing.
     */
    public static final List<Blast> ACTIVE = new ArrayList<>();

    /** A beam fired: drop the firer's previous beam (one per player) and record this one. */
    public static void add(int owner, double ox, double oy, double oz, float dx, float dy, float dz,
            float length, float extra, boolean golden) {
        // Without a loaded level there is no game time to stamp t0 with, so the beam is dropped
        // rather than recorded.
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return;
        }
        // Removing before adding keeps at most one entry per owner, so applyArm's first match is
        // the current beam.
        ACTIVE.removeIf(b -> b.owner == owner);
        ACTIVE.add(new Blast(owner, ox, oy, oz, dx, dy, dz, length, extra, golden, level.m_46467_()));
    }

    /**
     * Called after the vanilla arm pose: points the right arm of a player with a live non-golden
     * beam along the beam direction, easing in over the first ticks and out towards the end of
     * its life.
     */
    public static void applyArm(PlayerModel<?> model, LivingEntity entity) {
        if (ACTIVE.isEmpty() || !(entity instanceof AbstractClientPlayer player)) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        // Skips the local player in first person, where the third-person arm pose is not what is
        // drawn.
        if (player == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_()) {
            return;
        }
        for (Blast b : ACTIVE) {
            if (b.owner != player.m_19879_() || b.golden) {
                continue;
            }
            double age = mc.f_91073_.m_46467_() + mc.m_91296_() - b.t0;
            // Returning ends the loop on purpose: with one entry per owner there is no other beam
            // for this player to check.
            if (age < 0.0 || age > LIFE_TICKS) {
                return;
            }
            // Weight ramps up over 1.5 ticks and down over the last 3; at age 5 it is min(3.3,
            // 1.67) clamped to 1, at age 9 it is 1/3.
            double w = Mth.m_14008_(Math.min(age / 1.5, (LIFE_TICKS - age) / 3.0), 0.0, 1.0);
            float bodyYaw = Mth.m_14189_(mc.m_91296_(), player.f_20884_, player.f_20883_);
            // Convert the beam direction into the arm angles that point along it.
            float yaw = (float) (Mth.m_14136_(-b.dx, b.dz) * (180.0 / Math.PI));
            // Clamping guards asin against a direction component slightly outside -1..1 from float
            // rounding.
            float pitch = (float) -Math.asin(Mth.m_14036_(b.dy, -1.0F, 1.0F));
            // Minus pi/2 raises the arm from hanging down to horizontal before adding the beam
            // pitch.
            model.f_102811_.f_104203_ = Mth.m_14179_((float) w, model.f_102811_.f_104203_, -1.5707964F + pitch);
            model.f_102811_.f_104204_ = Mth.m_14179_((float) w, model.f_102811_.f_104204_,
                    Mth.m_14177_(yaw - bodyYaw) * 0.017453292F);
            model.f_102811_.f_104205_ = Mth.m_14179_((float) w, model.f_102811_.f_104205_, 0.0F);
            // Keeps the sleeve layer in step with the reposed arm.
            model.f_103375_.m_104315_(model.f_102811_);
            return;
        }
    }

    /** Drops every tracked beam. */
    public static void clear() {
        ACTIVE.clear();
    }
}
