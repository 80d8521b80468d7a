package net.fendaza.addon.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.fendaza.addon.ChrolloEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * Renders the Skill Hunter book in front of Chrollo while {@link ChrolloEntity#isBookOut}: a fixed
 * placement in his body frame, tilted and scaled down, with both pages opened a little from the
 * spine. Hidden while disguised or invisible.
 */
public class ChrolloBookLayer extends RenderLayer<ChrolloEntity, NpcModel<ChrolloEntity>> {
    private static final ResourceLocation TEX =
            ResourceLocation.fromNamespaceAndPath("fendaza", "textures/entity/skill_hunter_book.png");

    private static final double HEIGHT = 1.05;
    private static final double FORWARD = 0.42;
    private static final float SCALE = 0.55f;
    private static final float TILT = 25.0f;

    private BookModel.Parts parts;

    public ChrolloBookLayer(RenderLayerParent<ChrolloEntity, NpcModel<ChrolloEntity>> parent) {
        super(parent);
    }

    @Override
    public void m_6494_(PoseStack ps, MultiBufferSource buffers, int packedLight, ChrolloEntity npc,
            float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
            float netHeadYaw, float headPitch) {
        if (!npc.isBookOut() || npc.isDisguised() || npc.m_20145_()) {
            return;
        }
        if (parts == null) {
            // Baked lazily on first render, because the model set is not available when the layer
            // is built.
            parts = BookModel.bake(Minecraft.m_91087_());
        }
        // Opening angle of each page about the spine.
        float hinge = (float) Math.toRadians(BookRenderer.OPEN_ANGLE);
        final int packedOverlay = OverlayTexture.f_118083_;
        // Lit like the rest of his body.
        VertexConsumer vc = buffers.m_6299_(RenderType.m_110458_(TEX));

        ps.m_85836_();
        // Fixed placement in the body frame: raised, flipped, moved forward, tilted and shrunk.
        ps.m_85837_(0.0, 1.5, 0.0);
        ps.m_85841_(1.0f, -1.0f, 1.0f);
        ps.m_85837_(0.0, HEIGHT, -FORWARD);
        ps.m_252781_(Axis.f_252529_.m_252977_(TILT));
        ps.m_85841_(SCALE, -SCALE, -SCALE);

        // Pitch is reset and only yaw is set, opening the pages symmetrically about the spine.
        parts.right().f_104200_ = 0.0f;
        parts.left().f_104200_ = 0.0f;
        parts.right().f_104204_ = hinge;
        parts.left().f_104204_ = -hinge;
        parts.right().m_104301_(ps, vc, packedLight, packedOverlay);
        parts.left().m_104301_(ps, vc, packedLight, packedOverlay);
        parts.spine().m_104301_(ps, vc, packedLight, packedOverlay);
        ps.m_85849_();
    }
}
