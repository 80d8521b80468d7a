package net.fendaza.addon.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Item renderer for the skill-hunter's book. With no live record for the stack it is drawn
 * closed; otherwise the covers, the turning leaf and the ribbon follow the record from
 * {@link BookRenderer}.
 */
public final class BookItemRenderer extends BlockEntityWithoutLevelRenderer {
    private static final ResourceLocation TEX = ResourceLocation.fromNamespaceAndPath(
            "fendaza", "textures/entity/skill_hunter_book.png");
    private static final float SCALE = 1.00f;
    /** Yaw, cover spread and sideways recentre applied as the book closes. */
    private static final float CLOSED_YAW = -90f, CLOSED_SPREAD = 2.1f, CLOSED_RECENTER = 3.75f;
    private static final float RIBBON_REST_X = 3.6f;
    private static final float RIBBON_START_Y = -14f;

    private BookModel.Parts parts;

    public BookItemRenderer(BlockEntityRenderDispatcher dispatcher, EntityModelSet models) {
        super(dispatcher, models);
    }

    /**
     * The parts are dropped on a resource reload so they are re-baked against the new model data.
     */
    @Override
    public void m_6213_(ResourceManager manager) { parts = null; }

    /** Overshoot ease used for the ribbon once the book is marked. */
    private static float easeOutBack(float t) {
        float c1 = 1.70158f, c3 = c1 + 1f, u = t - 1f;
        // Overshoots past 1 before settling at 1 when t = 1, so the ribbon briefly slides beyond
        // its rest position.
        return 1f + c3 * u * u * u + c1 * u * u;
    }

    /** C¹ smoothstep. */
    private static float smooth(float t) { return t * t * (3f - 2f * t); }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext ctx, PoseStack ps,
                             MultiBufferSource buf, int light, int overlay) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;
        if (parts == null) parts = BookModel.bake(mc);

        // Animate from the stack's live record if there is one; otherwise draw the book closed.
        float ribbon = 0f, flip = -1f;
        boolean open = false, marked = false;
        // Defaults to a fully closed hinge of 88°, matching the top of the closed range below.
        float hinge = BookRenderer.CLOSED_ANGLE;
        BookRenderer.Rec r = BookRenderer.forStack(stack, level);
        if (r != null) {
            // Steps with the same partial-tick time base used by the level renderer.
            r.step(level.m_46467_() + mc.m_91296_());
            hinge = r.hinge; ribbon = r.ribbon; flip = r.flip; open = r.open(); marked = r.hasMark();
        }
        // 0 at a 10° hinge or less, 1 at a fully closed 88°.
        float closed = Math.max(0f, Math.min(1f, (hinge - BookRenderer.OPEN_ANGLE) / (BookRenderer.CLOSED_ANGLE - BookRenderer.OPEN_ANGLE)));
        float rad = (float) Math.toRadians(hinge);

        VertexConsumer vc = buf.m_6299_(RenderType.m_110458_(TEX));

        // Centre in the item slot and flip Y/Z into model space, then recentre and turn as it closes.
        ps.m_85836_();
        ps.m_85837_(0.5, 0.5, 0.5);
        // Negative Y and Z scales turn the upright item space into the Y-down model space.
        ps.m_85841_(SCALE, -SCALE, -SCALE);
        ps.m_252880_(CLOSED_RECENTER * closed * closed / 16f, 0, 0);
        ps.m_252781_(Axis.f_252436_.m_252977_(CLOSED_YAW * closed * closed));

        // The cubic ramp keeps the covers together until the book is nearly shut; the square ramps
        // above take effect sooner.
        parts.right().f_104200_ = CLOSED_SPREAD * closed * closed * closed;
        parts.left().f_104200_ = -CLOSED_SPREAD * closed * closed * closed;
        parts.right().f_104204_ = rad;
        parts.left().f_104204_ = -rad;
        parts.right().m_104301_(ps, vc, light, overlay);
        parts.left().m_104301_(ps, vc, light, overlay);
        parts.spine().m_104301_(ps, vc, light, overlay);

        // Page turn: the leaf swings from one cover's angle to the other's while the book is open.
        if (flip >= 0f && open) {
            float t = smooth(flip);
            // t = 0 leaves the leaf at the right cover's angle, and t = 1 brings it to π − rad,
            // mirroring the left cover.
            parts.leaf().f_104204_ = rad + t * ((float)Math.PI - 2f * rad);
            ps.m_85836_();
            ps.m_252880_(0, 0, -(float)Math.sin(t * Math.PI) * 0.06f);   // lift the leaf mid-turn
            parts.leaf().m_104301_(ps, vc, light, overlay);
            ps.m_85849_();
        }

        // Ribbon slides in, with an overshoot once the book is marked.
        if (ribbon > 0f) {
            float t = marked ? easeOutBack(Math.min(1f, ribbon)) : ribbon;
            parts.ribbon().f_104200_ = RIBBON_REST_X;
            // The ribbon slides from y = −14 to 0 as t goes from 0 to 1; an overshoot briefly
            // carries it past 0.
            parts.ribbon().f_104201_ = RIBBON_START_Y * (1f - t);
            parts.ribbon().f_104204_ = rad;
            parts.ribbon().m_104301_(ps, vc, light, overlay);
        }

        // This single pop balances the push made before the covers, so the translate and yaw stay
        // applied to the leaf and ribbon.
        ps.m_85849_();
    }
}
