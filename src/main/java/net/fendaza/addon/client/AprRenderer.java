/*
 * Draws AprEntity as the AprModel scaled to the entity's current height. It then writes the
 * entity's debt figure as text on the plane of the head, inside the same transform, so the label
 * turns and scales with the model.
 */
package net.fendaza.addon.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Locale;

import net.fendaza.addon.AprEntity;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public class AprRenderer extends EntityRenderer<AprEntity> {

    private static final ResourceLocation TEX = ResourceLocation.fromNamespaceAndPath("fendaza", "textures/entity/apr.png");
    private final AprModel model;

    public AprRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.model = new AprModel(ctx.m_174023_(AprModel.LAYER));
        this.f_114477_ = 0f; // no ground shadow
    }

    @Override
    public ResourceLocation m_5478_(AprEntity e) {
        return TEX;
    }

    @Override
    public void m_7392_(AprEntity e, float yaw, float pt, PoseStack poseStack, MultiBufferSource buffers, int light) {
        // scale maps the 2-block mesh to the growth-based height; for example, a height of 1.0
        // gives scale 0.5.
        float groundH = AprEntity.heightFor(e.renderGrowth(pt));
        float scale = groundH / AprModel.MODEL_HEIGHT;
        // f_19797_ plus the partial tick gives a time that advances smoothly between ticks for the
        // idle motion.
        float time = e.f_19797_ + pt;

        poseStack.m_85836_();
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180f - Mth.m_14189_(pt, e.f_19859_, e.m_146908_())));
        // Negating both x and y is a 180° turn about z rather than a mirror, so the model's y-down
        // pixel space is stood upright without reversing face winding.
        poseStack.m_85841_(-scale, -scale, scale);
        // With the flipped scale, a foot sole at 1.5 units lands 0.001·scale above the origin and
        // the antenna top at 2.001·scale.
        poseStack.m_252880_(0f, -1.501f, 0f);

        VertexConsumer vc = buffers.m_6299_(RenderType.m_110458_(TEX));
        model.render(poseStack, vc, light, OverlayTexture.f_118083_, time);

        String text = format(e.debtShown());
        Font font = this.m_114481_();
        int widthPx = Math.max(1, font.m_92895_(text));
        float maxW = AprModel.SCREEN_W;
        // The text scale fits the string into the 8-pixel screen width but never exceeds 0.5. A
        // 20-pixel string gets 0.4 and spans 8 pixels; a 10-pixel one is capped at 0.5 and spans
        // 5.
        float ts = Math.min(maxW / widthPx, 0.5f);

        poseStack.m_85836_();
        // Centres the text on SCREEN_X and lifts it above SCREEN_Y by SCREEN_H times the text
        // scale. Dividing by 16 turns model pixels into the block units the stack is in.
        poseStack.m_252880_(
                (AprModel.SCREEN_X - widthPx * ts / 2f) / 16f,
                (AprModel.SCREEN_Y - AprModel.SCREEN_H * ts) / 16f,
                AprModel.SCREEN_Z / 16f);
        poseStack.m_85841_(ts / 16f, ts / 16f, ts / 16f);
        font.m_271703_(text, 0f, 0f, 0xFF1F3340, false, poseStack.m_85850_().m_252922_(), buffers,
                Font.DisplayMode.POLYGON_OFFSET, 0, light);
        poseStack.m_85849_();

        // Popping the model transform first means super receives the stack as it was passed in.
        poseStack.m_85849_();
        super.m_7392_(e, yaw, pt, poseStack, buffers, light);
    }

    private static String format(int debt) {
        // Values under 10000 show in full, with negatives shown as 0. Larger values get one
        // decimal and a suffix, for example 12345 gives 12.3K and 2500000 gives 2.5M. Locale.ROOT
        // keeps the decimal separator a dot in every locale.
        if (debt < 10000) return String.valueOf(Math.max(0, debt));
        if (debt < 1000000) return String.format(Locale.ROOT, "%.1fK", debt / 1_000f);
        return String.format(Locale.ROOT, "%.1fM", debt / 1_000_000f);
    }
}
