package net.fendaza.addon.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderArmEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Forge-bus client glue for the first-person hand, hooked on {@link RenderArmEvent}.
 *
 * For a chain-hand player we cancel the vanilla right arm + sleeve and draw them
 * ourselves from the player renderer's {@link PlayerModel}, then the hand chains
 * on top. During a holy self-chain the first-person arm is skipped entirely.
 */
@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ChainHandClientEvents {
    private ChainHandClientEvents() {}

    @SubscribeEvent
    public static void onArm(RenderArmEvent e) {
        AbstractClientPlayer p = e.getPlayer();
        // Only the right arm, only for visible players flagged in ChainHand.
        if (e.getArm() != HumanoidArm.RIGHT || p.m_20145_() || !ChainHand.has(p.m_19879_())) return;
        ChainArm.Pose pose = ChainArm.holySelf(p, Minecraft.m_91087_().m_91296_());
        if (pose != null) {
            // holy self-chain: no first-person arm at all
            e.setCanceled(true);
            return;
        }

        // reset the model to a neutral pose with no arm rotation
        EntityRenderer<?> r = Minecraft.m_91087_().m_91290_().m_114382_(p);
        if (!(r instanceof PlayerRenderer pr)) return;
        PlayerModel<AbstractClientPlayer> m = pr.m_7200_();
        // Clears attack, crouch, swim and held-item pose state so setupAnim does not leave the arm
        // swung or raised.
        m.f_102608_ = 0f;
        m.f_102817_ = false;
        m.f_102818_ = 0f;
        m.f_102816_ = HumanoidModel.ArmPose.EMPTY;
        m.f_102815_ = HumanoidModel.ArmPose.EMPTY;
        m.m_6973_(p, 0f, 0f, 0f, 0f, 0f);
        // Overrides the x-rotation from setupAnim so the arm is drawn unrotated in hand space.
        m.f_102811_.f_104203_ = 0f; // identity arm rotation
        m.f_103375_.f_104203_ = 0f;
        m.f_102811_.f_104207_ = true;
        // Sleeve follows the player's own skin setting.
        m.f_103375_.f_104207_ = p.m_36170_(PlayerModelPart.RIGHT_SLEEVE);

        PoseStack ps = e.getPoseStack();
        // the arm is drawn solid with the player's skin, the sleeve translucent
        ResourceLocation skin = p.m_108560_();
        VertexConsumer solid = e.getMultiBufferSource().m_6299_(RenderType.m_110446_(skin));
        m.f_102811_.m_104301_(ps, solid, e.getPackedLight(), OverlayTexture.f_118083_);
        m.f_103375_.m_104301_(ps,
            e.getMultiBufferSource().m_6299_(RenderType.m_110473_(skin)),
            e.getPackedLight(), OverlayTexture.f_118083_);
        ps.m_85836_();
        // Moves into the arm's transform so the chains attach to the drawn hand.
        m.f_102811_.m_104299_(ps);
        HandChains.render(ps, e.getMultiBufferSource(), e.getPackedLight(), "slim".equals(p.m_108564_()), p);
        ps.m_85849_();
        // Cancelled last so vanilla does not draw a second arm over this one.
        e.setCanceled(true);
    }
}
