package net.fendaza.addon.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;

/** Box model for Crazy Slots: a large head with a stacked hat, body, collar, hair, nose and two
 *  floating three-fingered hands. */
public final class CrazySlotsModel {

    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("fendaza", "crazy_slots"), "main");

    public static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "fendaza", "textures/entity/crazy_slots.png");

    /** Model-pixel height (feet → hat tip). */
    public static final float MODEL_HEIGHT_PX = 76f;
    /** Foot plane in model pixels. */
    public static final float FEET_Y = 56f;
    /** Screen face in model pixels (x centre, y mid, width/height, face depth), where the renderer
     *  draws the number. */
    public static final float SCREEN_X = 0f, SCREEN_Y = 27.5f, SCREEN_W = 18f, SCREEN_H = 8f;
    /**
     * Just in front of the head's front face at z=-16, so the text does not z-fight the face.
     */
    public static final float SCREEN_Z = -16.06f;

    private final ModelPart root;
    private final ModelPart head;
    private final ModelPart handL, handR;

    public CrazySlotsModel(ModelPart root) {
        this.root = root;
        this.head = root.m_171324_("head");
        this.handL = root.m_171324_("hand_l");
        this.handR = root.m_171324_("hand_r");
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        PartPose origin = PartPose.f_171404_;

        // ── Head and hat ─────────────────────────
        root.m_171599_("head",
                CubeListBuilder.m_171558_().m_171514_(0, 0)
                        .m_171481_(-20f, 2f, -16f, 40f, 32f, 32f), origin);
        root.m_171599_("hat_band",
                CubeListBuilder.m_171558_().m_171514_(0, 64)
                        .m_171481_(-16f, -3f, -12f, 32f, 5f, 24f), origin);
        root.m_171599_("hat_cone", CubeListBuilder.m_171558_().m_171514_(112, 64)
                        .m_171481_(-10f, -16f, -9f, 20f, 13f, 18f), origin);
        root.m_171599_("hat_tip", CubeListBuilder.m_171558_().m_171514_(188, 64)
                        .m_171481_(-3f, -20f, -3f, 6f, 4f, 6f), origin);
        // ── Body, collar, hair, nose ─────────────
        root.m_171599_("body", CubeListBuilder.m_171558_().m_171514_(0, 96)
                        .m_171481_(-12f, 36f, -9f, 24f, 20f, 18f), origin);
        root.m_171599_("collar",
                CubeListBuilder.m_171558_().m_171514_(84, 96)
                        .m_171481_(-15f, 33f, -12f, 30f, 6f, 24f), origin);
        root.m_171599_("hair_l", CubeListBuilder.m_171558_().m_171514_(0, 136)
                        .m_171481_(18f, 8f, -8f, 8f, 18f, 16f), origin);
        root.m_171599_("hair_r", CubeListBuilder.m_171558_().m_171514_(48, 136)
                        .m_171481_(-26f, 8f, -8f, 8f, 18f, 16f), origin);
        root.m_171599_("nose", CubeListBuilder.m_171558_().m_171514_(96, 136)
                        .m_171481_(-4f, 14f, -22f, 8f, 8f, 6f), origin);

        // ── Hands: a fist with a wrist slab, three fingers and a thumb, mirrored per side ──
        for (int side = 0; side < 2; side++) {
            boolean left = side == 0;
            float sx = left ? 1f : -1f;
            PartDefinition hand = root.m_171599_(left ? "hand_l" : "hand_r",
                    CubeListBuilder.m_171558_().m_171514_(124, 136)
                            .m_171481_(-5f, -6f, -5f, 10f, 12f, 10f)     // the fist
                            .m_171514_(176, 136)
                            .m_171481_(-4f, 6f, -4f, 8f, 4f, 8f),        // the wrist
                    // Placed beside the head, tilted outward.
                    PartPose.m_171423_(sx * 31f, 22f, 0f, 0f, 0f, sx * -0.3f));
            for (int f = 0; f < 3; f++) {
                // Fingers sit at x -4.9, -1.5 and 1.9, each 3 wide, spread across the 10-wide
                // fist.
                hand.m_171599_("finger" + f, CubeListBuilder.m_171558_().m_171514_(164, 136)
                                .m_171481_(-4.9f + f * 3.4f, -15f, -1.5f, 3f, 9f, 3f), origin);
            }
            // The thumb sits on the inner side of the hand.
            hand.m_171599_("thumb", CubeListBuilder.m_171558_().m_171514_(164, 136)
                            .m_171481_(sx > 0 ? -8.5f : 5.5f, -3f, -1.5f, 3f, 6f, 3f), origin);
        }

        // The UV offsets above assume this 256x256 texture size.
        return LayerDefinition.m_171565_(mesh, 256, 256);
    }

    public void render(PoseStack ps, VertexConsumer vc, int light, int overlay, float time) {
        // Idle sway: the head rocks slightly, the hands rock and bob.
        head.f_104205_ = 0.03f * (float) Math.sin(time * 0.11);
        // Base rolls of ±0.3 match the outward tilt set in createLayer; the sway oscillates around
        // them.
        this.handL.f_104205_ = -0.3F + 0.12F * (float) Math.sin(time * 0.23);
        this.handR.f_104205_ = 0.3F - 0.12F * (float) Math.sin(time * 0.23 + 0.9);
        // 22 is the hand's baked y position; the bob moves it ±1.5 px, and the phase offsets keep
        // the two hands out of step.
        this.handL.f_104201_ = 22F + 1.5F * (float) Math.sin(time * 0.19);
        this.handR.f_104201_ = 22F + 1.5F * (float) Math.sin(time * 0.19 + 1.3);

        root.m_104301_(ps, vc, light, overlay);
    }
}
