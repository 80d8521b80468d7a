package net.fendaza.addon.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * "Opened eyes" render layer for the player, drawn only while
 * {@link EmperorEyes#has(int)} says so for this entity.
 */
public class EmperorEyesLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "fendaza", "textures/entity/emperor_eyes.png");

    public EmperorEyesLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffer, int packedLight,
                        AbstractClientPlayer entity, float limbSwing, float limbSwingAmount,
                        float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
        // Only render when this entity's eyes are currently marked open.
        if (!EmperorEyes.has(entity.m_19879_())) return;
        // Invisible and spectator players must not show the glowing eyes, even when they are
        // marked open.
        if (entity.m_20145_() || entity.m_5833_()) return; // invisible/spectator → skip
        // This uses a texture-only render type, so the eye texture draws over the face.
        VertexConsumer vc = buffer.m_6299_(RenderType.m_234338_(TEXTURE));
        // Render the model's head part with the eyes texture at full brightness.
        this.m_117386_().f_102808_.m_104306_(pose, vc, 15728880,
                OverlayTexture.f_118083_, 1f, 1f, 1f, 1f);
    }
}
