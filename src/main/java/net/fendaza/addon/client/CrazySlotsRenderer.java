package net.fendaza.addon.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.fendaza.addon.CrazySlotsEntity;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/** Renders {@link CrazySlotsEntity} with {@link CrazySlotsModel}, turned to the entity's yaw and without
 *  a shadow, and draws the current number (or a rolling digit / "?") on the model's screen face. */
public class CrazySlotsRenderer extends EntityRenderer<CrazySlotsEntity> {

    private final CrazySlotsModel model;

    public CrazySlotsRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.model = new CrazySlotsModel(ctx.m_174023_(CrazySlotsModel.LAYER));
        this.f_114477_ = 0f;   // no drop shadow
    }

    @Override
    public ResourceLocation m_5478_(CrazySlotsEntity e) {
        return CrazySlotsModel.TEXTURE;
    }

    @Override
    public void m_7392_(CrazySlotsEntity e, float yaw, float pt, PoseStack ps, MultiBufferSource buf, int light) {
        // Scales the 76 px model height to about 76/16·0.2737 ≈ 1.3 blocks.
        float s = 0.2736842f;
        float time = e.f_19797_ + pt;
        int phase = e.phase();
        // While a number is shown (phase 2) the whole figure pulses slightly.
        float pulse = phase == 2 ? 1f + 0.06f * (float) Math.sin(time * 0.9) : 1f;
        ps.m_85836_();
        ps.m_252781_(Axis.f_252436_.m_252977_(180f - Mth.m_14189_(pt, e.f_19859_, e.m_146908_())));
        // Negative x and y flip the y-down model space upright; z stays positive, so with both
        // flips the handedness is kept.
        ps.m_85841_(-s * pulse, -s * pulse, s * pulse);
        // Model space is y-down from the hat; this puts the feet on the ground.
        ps.m_252880_(0f, -3.501f, 0f);

        VertexConsumer vc = buf.m_6299_(RenderType.m_110458_(CrazySlotsModel.TEXTURE));
        model.render(ps, vc, light, OverlayTexture.f_118083_, time);

        // Screen text: rolling digits in phase 1, the drawn number in phase 2, otherwise "?".
        String text;
        int colour;
        if (phase == 1) {
            // Shows digits 1–9, changing every 2 ticks; the id term offsets each entity's
            // sequence.
            text = String.valueOf(1 + (e.f_19797_ / 2 + e.m_19879_() * 3) % 9);
            colour = 0xFFF2D24A;
        } else if (phase == 2 && e.number() > 0) {
            text = String.valueOf(e.number());
            colour = 0xFFFFE94A;
        } else {
            text = "?"; colour = 0xFFE8B33A;
        }
        Font font = this.m_114481_();
        // At least 1 px, so the scale below never divides by zero on an empty string.
        int w = Math.max(1, font.m_92895_(text));
        // Text wider than the 18 px screen face is shrunk to fit; narrower text keeps its natural
        // size.
        float sc = Math.min(CrazySlotsModel.SCREEN_W / w, 1f);          // cap the glyph to the screen face's footprint
        ps.m_85836_();
        // Centres the text horizontally on the screen face; 4·sc is about half a glyph height,
        // centring it vertically on SCREEN_Y.
        ps.m_252880_((CrazySlotsModel.SCREEN_X - w * sc / 2f) / 16f, (CrazySlotsModel.SCREEN_Y - 4f * sc) / 16f,
                CrazySlotsModel.SCREEN_Z / 16f);
        ps.m_85841_(sc / 16f, sc / 16f, sc / 16f);
        font.m_271703_(text, 0, 0, colour, true, ps.m_85850_().m_252922_(), buf,
                Font.DisplayMode.POLYGON_OFFSET, 0, light);
        ps.m_85849_();
        // The second pop closes the push made for the yaw turn and model scale, before the
        // superclass renders.
        ps.m_85849_();

        super.m_7392_(e, yaw, pt, ps, buf, light);
    }
}
