package net.fendaza.addon.client;

import net.fendaza.addon.SmokePipeItem;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * Spawns a little wisp of smoke at the bowl of a held smoke pipe for every visible, non-spectating
 * player holding one. Client-only; purely cosmetic.
 */
@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class PipeSmokeClient {

    private PipeSmokeClient() {}

    // Where the pipe hangs in the hand: out toward the holding-hand side, up toward the thumb...
    private static final double HAND_RIGHT = 0.234; // blocks
    private static final double HAND_UP = 0.768;
    private static final double HAND_FWD = 0.292;
    // ...and the bowl up farther still, out past the fingers.
    private static final double HOLE_UP = 0.522;
    private static final double HOLE_FWD = 1.061;

    // Same bowl, relative to the first-person camera.
    private static final double FP_RIGHT = 0.285;
    private static final double FP_UP = -0.175;
    private static final double FP_FWD = 1.477;

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // No smoke is spawned while the game is paused or with no level loaded.
        if (level == null || mc.m_91104_()) return;

        for (AbstractClientPlayer p : level.m_6907_()) {
            // Spectators and invisible players are skipped.
            if (p.m_5833_() || p.m_20145_()) continue;
            InteractionHand hand = SmokePipeItem.heldIn(p);
            if (hand == null) continue;
            if (level.f_46441_.m_188503_(3) != 0) continue; // puff on roughly one tick in three

            // The off hand lies on the side opposite the main arm, so a left-handed player holding
            // the pipe in the off hand puffs from the right.
            HumanoidArm arm = hand == InteractionHand.MAIN_HAND ? p.m_5737_() : p.m_5737_().m_20828_();
            boolean left = arm == HumanoidArm.LEFT;
            Vec3 at = holeOf(mc, p, left);
            double vy = 0.012 + level.f_46441_.m_188500_() * 0.012;
            double vx = (level.f_46441_.m_188500_() - 0.5) * 0.004;
            double vz = (level.f_46441_.m_188500_() - 0.5) * 0.004;
            level.m_7106_(level.f_46441_.m_188503_(4) == 0 ? ParticleTypes.f_123762_ : ParticleTypes.f_123796_,
                    at.f_82479_, at.f_82480_, at.f_82481_, vx, vy, vz);
        }
    }

    /** World position of the pipe's bowl for the given player and holding side. */
    private static Vec3 holeOf(Minecraft mc, AbstractClientPlayer p, boolean left) {
        // Right-hand offsets are mirrored for the left side by flipping the sign.
        double side = left ? -1.0 : 1.0;
        // Only the local player in first-person view uses camera-relative offsets; every other
        // case uses the body model.
        if (p == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_()) {
            Camera cam = mc.f_91063_.m_109153_();
            Vec3 c = cam.m_90583_();
            Vector3f look = cam.m_253058_();
            Vector3f lf = cam.m_252775_();
            Vector3f up = cam.m_253028_();
            double r = FP_RIGHT * side;
            // The camera's left vector is subtracted to move toward the right.
            return c.m_82520_(
                    look.x() * FP_FWD - lf.x() * r + up.x() * FP_UP,
                    look.y() * FP_FWD - lf.y() * r + up.y() * FP_UP,
                    look.z() * FP_FWD - lf.z() * r + up.z() * FP_UP);
        }
        // Body yaw is used rather than head yaw, so the bowl follows the torso.
        double rad = Math.toRadians(p.f_20883_);
        // For yaw 0 these give forward (0,0,1) and right (-1,0,0).
        Vec3 fwd = new Vec3(-Math.sin(rad), 0, Math.cos(rad));
        Vec3 right = new Vec3(-Math.cos(rad), 0, -Math.sin(rad));
        // The bowl sits lower and farther forward while crouching.
        double up = HAND_UP + HOLE_UP - (p.m_6047_() ? 0.2 : 0.0);
        double f = HAND_FWD + HOLE_FWD + (p.m_6047_() ? 0.1 : 0.0);
        // Model-space offsets come from the feet position.
        return p.m_20182_().m_82549_(right.m_82490_(HAND_RIGHT * side)).m_82549_(fwd.m_82490_(f)).m_82520_(0, up, 0);
    }
}
