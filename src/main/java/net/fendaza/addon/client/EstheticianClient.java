package net.fendaza.addon.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.fendaza.addon.EstheticianTuning;
import net.fendaza.addon.MagicalEsthetician;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;

/** Client-side rendering for the Magical Esthetician: players in form are drawn
 *  at up to 1.3x, growing and shrinking smoothly, and the two poses are applied —
 *  pose 1 sits the player down, pose 2 lays the player along a stored yaw. */
@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class EstheticianClient {
    private EstheticianClient() {}

    /** Render scale per entity id. */
    private static final Map<Integer, float[]> SCALE = new HashMap<>(); // [prev, cur]
    /** IDs we pushed a PoseStack onto this frame (so we only pop ours). */
    private static final Set<Integer> PUSHED = new HashSet<>();
    /**
     * Going from 1.0 to 1.3 takes 0.3 / 0.04, which rounds up to 8 ticks.
     */
    private static final float GROW_PER_TICK = 0.04F;

    /** Sets or clears the form for a player, starts tracking its scale and
     *  refreshes its dimensions. */
    public static void setForm(int owner, boolean on) {
        MagicalEsthetician.setClientForm(owner, on);
        // Tracking starts at 1.0 both ways, and the first tick steps it toward the target.
        SCALE.computeIfAbsent(owner, k -> new float[]{1f, 1f});
        refresh(owner);
    }

    public static void setPose(int owner, int pose, float yaw) {
        MagicalEsthetician.setClientPose(owner, pose, yaw);
        refresh(owner);
    }

    private static void refresh(int owner) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        Entity e = mc.f_91073_.m_6815_(owner);
        // Dimensions are refreshed so the hitbox follows the new form or pose.
        if (e instanceof Player p) p.m_6210_();
    }

    /** Interpolated render scale for an entity; 1.0 when untracked. */
    public static float scale(Entity e, float partialTick) {
        if (e == null) return 1f;
        float[] s = SCALE.get(e.m_19879_());
        return s == null ? 1f : Mth.m_14179_(partialTick, s[0], s[1]);
    }

    /** Grow/shrink the tracked forms GROW_PER_TICK toward their target, drop converged. */
    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END || SCALE.isEmpty()) return;
        for (Iterator<Map.Entry<Integer, float[]>> it = SCALE.entrySet().iterator(); it.hasNext();) {
            Map.Entry<Integer, float[]> en = it.next();
            float target = MagicalEsthetician.clientHasForm(en.getKey()) ? EstheticianTuning.TRANSFORM_HEIGHT_MULT : 1f;
            float[] s = en.getValue();
            // The old current scale becomes prev before stepping, which keeps the interpolation
            // continuous.
            s[0] = s[1];
            s[1] = s[1] < target ? Math.min(target, s[1] + GROW_PER_TICK)
                                 : Math.max(target, s[1] - GROW_PER_TICK);
            // An entry is removed only once it has settled at 1.0 and no form is set. An entry
            // that has settled at 1.3 stays in the map.
            if (s[0] == 1f && s[1] == 1f && target == 1f) it.remove();
        }
    }

    /** Pose 1: lower the model into a seated position.
     *  Pose 2: lay the model along the stored yaw.
     *  Both are scaled with the form. */
    @SubscribeEvent
    public static void onPre(RenderPlayerEvent.Pre e) {
        var p = e.getEntity();
        int pose = MagicalEsthetician.pose(p);
        float s = scale(p, e.getPartialTick());
        // Nothing is pushed in this case, so onPost must not pop. PUSHED records exactly the
        // entities that were pushed.
        if (pose == 0 && s == 1f) return;
        PoseStack ps = e.getPoseStack();
        ps.m_85836_();
        PUSHED.add(p.m_19879_());
        if (pose == 1) {
            ps.m_85837_(0.0, -0.58F * s, 0.0);            // seat (scaled with the form)
        } else if (pose == 2) {
            float yaw = MagicalEsthetician.clientPoseYaw(p.m_19879_());
            // Lock the body rotation to the stored yaw.
            p.f_20883_ = yaw;
            p.f_20884_ = yaw;
            // Yaw 0 = +Z, so forward = (-sin, 0, +cos).
            double r = Math.toRadians(yaw);
            float fx = (float) -Math.sin(r), fz = (float) Math.cos(r);
            // Shift back and up, then tip the model's up axis onto the forward direction.
            ps.m_252880_(-fx * 0.85f * s, 0.25f * s, -fz * 0.85f * s);
            // This rotates model +Y onto the horizontal forward vector, so the body lies flat
            // along the yaw.
            ps.m_252781_(new Quaternionf().rotateTo(0, 1, 0, fx, 0, fz));
        }
        // Scaling is applied last, so it acts in the seated or tipped frame, about the translated
        // origin.
        if (s != 1f) ps.m_85841_(s, s, s);               // form scale
    }

    @SubscribeEvent
    public static void onPost(RenderPlayerEvent.Post e) {
        // A pose is popped only if onPre pushed one for this entity, which keeps the PoseStack
        // balanced.
        if (PUSHED.remove(e.getEntity().m_19879_())) e.getPoseStack().m_85849_();
    }

    /** Drop all client-side esthetician render state on logout. */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut e) {
        MagicalEsthetician.clearClient();
        SCALE.clear();
        // PUSHED is cleared too, in case a Pre event had no matching Post before logout.
        PUSHED.clear();
    }

    /** Overrides limb and head angles for posed players, then copies them to
     *  the outer layer parts. */
    public static void applyPose(PlayerModel<?> model, LivingEntity entity) {
        if (!(entity instanceof AbstractClientPlayer p)) return;
        int pose = MagicalEsthetician.pose(p);
        if (pose == 0) return;
        // The local player's own first-person view is left alone.
        Minecraft mc = Minecraft.m_91087_();
        if (p == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_()) return;
        if (pose == 1) {
            // seated: legs forward and splayed, arms resting forward
            model.f_102813_.f_104203_ = -1.4137167F;
            model.f_102813_.f_104204_ = 0.31415927F;
            model.f_102813_.f_104205_ = 0.07853982F;
            model.f_102814_.f_104203_ = -1.4137167F;
            model.f_102814_.f_104204_ = -0.31415927F;
            model.f_102814_.f_104205_ = -0.07853982F;
            model.f_102811_.f_104203_ = -0.7F;
            model.f_102811_.f_104204_ = 0.0F;
            model.f_102811_.f_104205_ = 0.1F;
            model.f_102812_.f_104203_ = -0.7F;
            model.f_102812_.f_104204_ = 0.0F;
            model.f_102812_.f_104205_ = -0.1F;
        } else {
            model.f_102813_.f_104203_ = 0f;
            model.f_102813_.f_104204_ = 0f;
            model.f_102813_.f_104205_ = 0f;
            model.f_102814_.f_104203_ = 0f;
            model.f_102814_.f_104204_ = 0f;
            model.f_102814_.f_104205_ = 0f;
            model.f_102811_.f_104203_ = 0f;
            model.f_102811_.f_104204_ = 0f;
            model.f_102811_.f_104205_ = 0.08f;
            model.f_102812_.f_104203_ = 0f;
            model.f_102812_.f_104204_ = 0f;
            model.f_102812_.f_104205_ = -0.08f;
            // Unlike the limbs, this subtracts 90° from the animated head pitch instead of
            // overwriting it.
            model.f_102808_.f_104203_ -= 1.5707964F; // lying: tilt the head to look ahead
        }
        // keep the outer layers in step with the posed parts
        model.f_103377_.m_104315_(model.f_102813_);
        model.f_103376_.m_104315_(model.f_102814_);
        model.f_103375_.m_104315_(model.f_102811_);
        model.f_103374_.m_104315_(model.f_102812_);
        model.f_102809_.m_104315_(model.f_102808_);
    }
}
