/*
 * Defines and animates the Apr costume mesh. createLayer builds the part tree in model pixels (16
 * per block) on a 128×128 texture, taking its UV offsets from HakowareUv. The constructor takes
 * the six animated parts from the baked root by the names createLayer gives them. render then
 * rewrites their rotations from a time value and draws the whole tree. AprRenderer relies on
 * MODEL_HEIGHT and the SCREEN_* values matching the geometry built here, so resizing the head or
 * the overall height means updating those constants too.
 */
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

/**
 * The Apr costume model (loose clothing + a single antenna; idle motion only, no physics). The SCREEN_*
 * constants describe the plane on the head where the debt is shown.
 */
public final class AprModel {

    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("fendaza", "apr"), "main");

    /**
     * Height of the mesh in blocks: the antenna top is at y = -8 pixels and the foot soles at y =
     * 24, a 32-pixel span, or 2 blocks. AprRenderer divides the target height by this to get its
     * scale.
     */
    public static final float MODEL_HEIGHT = 2.0f;
    /**
     * Values are in model pixels. The head cube's front face is at z = -9, so SCREEN_Z puts the
     * text 0.06 pixels in front of that face.
     */
    public static final float SCREEN_X = 0f, SCREEN_Y = -2.0f, SCREEN_W = 8.0f, SCREEN_H = 4.0f, SCREEN_Z = -9.06f;

    /**
     * Only these parts are animated; every other part keeps the pose set in createLayer.
     */
    private final ModelPart root, head, antenna, armL, armR, wingL, wingR;

    /**
     * root must be baked from createLayer's definition, because each name looked up here has to
     * exist as a direct child of it.
     */
    public AprModel(ModelPart root) {
        this.root = root;
        this.head = root.m_171324_("head");
        this.antenna = root.m_171324_("antenna");
        this.armL = root.m_171324_("arm_l");
        this.armR = root.m_171324_("arm_r");
        this.wingL = root.m_171324_("wing_l");
        this.wingR = root.m_171324_("wing_r");
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        root.m_171599_("body", CubeListBuilder.m_171558_()
                .m_171514_(HakowareUv.APR_BODY_U, HakowareUv.APR_BODY_V).m_171481_(-8, 10, -6, 16, 11, 12), PartPose.f_171404_);
        root.m_171599_("scarf", CubeListBuilder.m_171558_()
                .m_171514_(HakowareUv.APR_SCARF_U, HakowareUv.APR_SCARF_V).m_171481_(-9, 9, -7, 18, 2, 14), PartPose.f_171404_);

        // The knot is a parent part, so its two tails are posed relative to the knot's origin (3,
        // 11, -7.5) and move with it.
        PartDefinition knot = root.m_171599_("knot", CubeListBuilder.m_171558_()
                .m_171514_(HakowareUv.APR_KNOT_U, HakowareUv.APR_KNOT_V).m_171481_(-2, -2, -1, 4, 4, 2), PartPose.m_171419_(3, 11, -7.5f));
        // The tails hang 1 pixel to either side of the knot's centre and are rolled ±0.45 radians
        // in opposite directions, spreading them into a V.
        knot.m_171599_("tail_a", CubeListBuilder.m_171558_()
                .m_171514_(HakowareUv.APR_TAIL_U, HakowareUv.APR_TAIL_V).m_171481_(-1.5f, 0, -0.5f, 3, 5, 1),
                PartPose.m_171423_(-1.0f, 1.5f, -0.4f, 0, 0, 0.45f));
        knot.m_171599_("tail_b", CubeListBuilder.m_171558_()
                .m_171514_(HakowareUv.APR_TAIL_U, HakowareUv.APR_TAIL_V).m_171481_(-1.5f, 0, -0.5f, 3, 5, 1),
                PartPose.m_171423_(1.0f, 1.5f, -0.4f, 0, 0, -0.45f));

        // The head spans x -11..11, y -6..10 and z -9..9; its front face at z = -9 is the plane
        // the SCREEN_* constants describe.
        root.m_171599_("head", CubeListBuilder.m_171558_()
                .m_171514_(HakowareUv.APR_HEAD_U, HakowareUv.APR_HEAD_V).m_171481_(-11, -6, -9, 22, 16, 18), PartPose.f_171404_);
        // The pivot is at y = -5 and the cube runs up to y = -8, so the antenna sways about its
        // base on top of the head; -8 is the highest point of the model.
        root.m_171599_("antenna", CubeListBuilder.m_171558_()
                .m_171514_(HakowareUv.APR_ANTENNA_U, HakowareUv.APR_ANTENNA_V).m_171481_(-1, -3, -1, 2, 3, 2), PartPose.m_171419_(0, -5, 0));

        root.m_171599_("ear_l", CubeListBuilder.m_171558_()
                .m_171514_(HakowareUv.APR_EAR_U, HakowareUv.APR_EAR_V).m_171481_(-4, -4, -3, 8, 8, 6),
                PartPose.m_171423_(8, -3, 0, 0, 0, 0.35f));
        // The right ear repeats the left ear's cube and UV with negated x and roll, plus an extra
        // builder call before the cube.
        root.m_171599_("ear_r", CubeListBuilder.m_171558_()
                .m_171514_(HakowareUv.APR_EAR_U, HakowareUv.APR_EAR_V).m_171480_().m_171481_(-4, -4, -3, 8, 8, 6),
                PartPose.m_171423_(-8, -3, 0, 0, 0, -0.35f));

        // One pass per side: s = 0 builds the left parts with sx = 1 and s = 1 builds the right
        // parts with sx = -1. Multiplying by sx mirrors every x offset and roll angle.
        for (int s = 0; s < 2; s++) {
            boolean left = s == 0;
            float sx = left ? 1f : -1f;
            // Each arm holds a sleeve cube and a forearm cube below it. render overwrites this
            // roll every frame with a value swaying around the same ±2.2.
            PartDefinition arm = root.m_171599_(left ? "arm_l" : "arm_r", CubeListBuilder.m_171558_()
                    .m_171514_(HakowareUv.APR_SLEEVE_U, HakowareUv.APR_SLEEVE_V).m_171481_(-2.5f, -2, -2.5f, 5, 4, 5)
                    .m_171514_(HakowareUv.APR_FOREARM_U, HakowareUv.APR_FOREARM_V).m_171481_(-2, 2, -2, 4, 7, 4),
                    PartPose.m_171423_(sx * 8.5f, 12, 0, 0, 0, sx * -2.2f));
            arm.m_171599_("hand", CubeListBuilder.m_171558_()
                    .m_171514_(HakowareUv.APR_HAND_U, HakowareUv.APR_HAND_V).m_171481_(-2.5f, 0, -1.5f, 5, 3, 3), PartPose.m_171419_(0, 9, 0));

            // The wing part has no cubes of its own. It is only a pivot at (±9, 3, 10), so render
            // can swing all three feathers with one rotation.
            PartDefinition wing = root.m_171599_(left ? "wing_l" : "wing_r", CubeListBuilder.m_171558_(),
                    PartPose.m_171419_(sx * 9, 3, 10));
            // Roll angles in radians for the three feathers. Each is a 9×2×1 blade pointing
            // outward from the pivot (x 0..9 on the left, -9..0 on the right), and the growing
            // angles fan the blades apart.
            float[] feather = {0.25f, 0.65f, 1.05f};
            for (int i = 0; i < feather.length; i++) {
                CubeListBuilder b = CubeListBuilder.m_171558_().m_171514_(HakowareUv.APR_FEATHER_U, HakowareUv.APR_FEATHER_V);
                b.m_171481_(left ? 0 : -9, -1, -0.5f, 9, 2, 1);
                wing.m_171599_("feather" + i, b,
                        PartPose.m_171423_(0, 0, 0, 0, 0, sx * -feather[i]));
            }

            // The feet are placed at y = 21 and are 3 pixels tall, so the soles end at y = 24, the
            // lowest point of the model.
            root.m_171599_(left ? "foot_l" : "foot_r", CubeListBuilder.m_171558_()
                    .m_171514_(HakowareUv.APR_FOOT_U, HakowareUv.APR_FOOT_V).m_171481_(-3.5f, 0, -6, 7, 3, 8),
                    PartPose.m_171419_(sx * 4.5f, 21, 0));
        }
        // The 128×128 size is the texture area the HakowareUv offsets address.
        return LayerDefinition.m_171565_(mesh, 128, 128);
    }

    /** Render at rest: light idle motion + breathing only (no movement animation, no physics). */
    public void render(PoseStack poseStack, VertexConsumer vc, int light, int overlay, float time) {
        // Each motion is a sine of time with its own rate. The head rolls ±0.04 radians with a
        // period of 2π/0.09 ≈ 70 time units. The antenna tips ±0.25 and ±0.15 on two axes at rates
        // 0.21 and 0.17 with a 1.0 phase shift, so the two axes drift out of step.
        head.f_104205_ = 0.04f * (float) Math.sin(time * 0.09);
        antenna.f_104203_ = 0.25f * (float) Math.sin(time * 0.21);
        antenna.f_104205_ = 0.15f * (float) Math.sin(time * 0.17 + 1.0);
        // Arms are rolled around the z axis and sway slightly.
        armL.f_104205_ = -2.2f + 0.2f * (float) Math.sin(time * 0.26);
        // The right arm mirrors the left around +2.2 but with a 0.8 phase offset, so the arms do
        // not sway in unison.
        armR.f_104205_ = 2.2f - 0.2f * (float) Math.sin(time * 0.26 + 0.8);
        // beat flaps both wings together; at rate 0.55 one flap takes about 11.4 time units. The
        // wings' yaws are mirrored, for example beat = 1 gives -0.55 and 0.55.
        float beat = (float) Math.sin(time * 0.55);
        wingL.f_104204_ = -0.15f - 0.4f * beat;
        wingR.f_104204_ = 0.15f + 0.4f * beat;
        // The rotations set above stay stored in the parts. Drawing the root draws every child,
        // including the parts render never changes.
        root.m_104301_(poseStack, vc, light, overlay);
    }
}
