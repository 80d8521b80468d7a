// Stand-in for the host (Minecraft), not its code: the frame renderer with its main camera. A frame runs the
// drawing code the way the host does (vertex output is dropped): the camera's angles, each entity in view through
// the render dispatcher, the AFTER_ENTITIES stage, then in first person the local player's hands.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderArmEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.common.MinecraftForge;

public class GameRenderer {
    private final Camera mainCamera = new Camera();
    private final Frustum frustum = new Frustum();

    /** getMainCamera */
    public Camera m_109153_() {
        return mainCamera;
    }

    /** One frame. The local player is drawn only from a third-person camera. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void standinRender(Minecraft mc, float partialTick) {
        LocalPlayer player = mc.f_91074_;
        boolean firstPerson = mc.f_91066_.m_92176_().m_90612_();
        // The event's angles are not put back on the camera, as Minecraft does.
        MinecraftForge.EVENT_BUS.post(new ViewportEvent.ComputeCameraAngles(mainCamera, partialTick));
        PoseStack pose = new PoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        EntityRenderDispatcher dispatcher = mc.m_91290_();
        dispatcher.standinDrawn().clear();
        Vec3 cam = mainCamera.m_90583_();
        for (Entity e : mc.f_91073_.m_104735_()) {
            EntityRenderer r = dispatcher.m_114382_(e);
            // Minecraft also draws the local player in first person while it sleeps.
            if (r == null || e == player && firstPerson || !r.m_5523_(e, frustum, cam.f_82479_, cam.f_82480_, cam.f_82481_)) continue;
            Vec3 at = e.m_20318_(partialTick);
            dispatcher.m_114384_(e, at.f_82479_ - cam.f_82479_, at.f_82480_ - cam.f_82480_, at.f_82481_ - cam.f_82481_,
                    Mth.m_14179_(partialTick, e.f_19859_, e.m_146908_()), partialTick, pose, buffers,
                    dispatcher.m_114394_(e, partialTick));
        }
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_ENTITIES, pose,
                partialTick, mainCamera));
        if (!firstPerson) return;
        // The hands: each hand's event, then an empty main hand shows the player's arm.
        int light = dispatcher.m_114394_(player, partialTick);
        for (InteractionHand hand : InteractionHand.values()) {
            if (MinecraftForge.EVENT_BUS.post(new RenderHandEvent(hand, pose, buffers, light, partialTick))
                    || hand != InteractionHand.MAIN_HAND || !player.m_21120_(hand).m_41619_() || player.m_20145_()) continue;
            HumanoidArm arm = player.m_5737_();
            if (MinecraftForge.EVENT_BUS.post(new RenderArmEvent(pose, buffers, light, player, arm))) continue;
            PlayerRenderer pr = (PlayerRenderer) dispatcher.m_114382_(player);
            if (arm == HumanoidArm.RIGHT) pr.m_117770_(pose, buffers, light, player);
            else pr.m_117813_(pose, buffers, light, player);
        }
    }
}
