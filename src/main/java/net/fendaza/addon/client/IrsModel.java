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
 * The Irs — a flying fur-ball with a heart in its tail.
 * <p>
 * All geometry is code-built so it carries its own rig. Because each part hangs
 * off its PARENT's group, swinging a parent moves the whole chain — the arm
 * motion carries paw, wings carry feather fan, head carries ears/hair/whiskers,
 * and the tail swings from the root so the segments + heart follow.
 */
public final class IrsModel {

    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("fendaza", "irs"), "main");

    /** Height of the Irs in blocks. */
    public static final float MODEL_HEIGHT = 2.25f;

    /**
     * The constructor and createLayer both walk "seg1".."seg4" from this count, so changing it
     * keeps the chain names in step; at least 1 is needed because tail[0] is always the root
     * segment.
     */
    private static final int TAIL_SEGMENTS = 5;

    private final ModelPart root;
    private final ModelPart head, earL, earR, armL, armR, wingL, wingR, hairL, hairR;
    /**
     * Index 0 is the root "tail" part and index i is "seg" + i, so render can drive every link of
     * the chain.
     */
    private final ModelPart[] tail = new ModelPart[TAIL_SEGMENTS];

    /**
     * Every lookup by name must match a part created in createLayer under the same parent, or the
     * lookup fails when the renderer builds the model.
     */
    public IrsModel(ModelPart root) {
        this.root = root;
        this.head = root.m_171324_("head");
        this.earL = head.m_171324_("ear_l");
        this.earR = head.m_171324_("ear_r");
        this.hairL = head.m_171324_("hair_l");
        this.hairR = head.m_171324_("hair_r");
        this.armL = root.m_171324_("arm_l");
        this.armR = root.m_171324_("arm_r");
        this.wingL = root.m_171324_("wing_l");
        this.wingR = root.m_171324_("wing_r");
        // Tail is a chain: root -> seg1 -> seg2 -> ... each child sits in the parent's group.
        ModelPart tp = root.m_171324_("tail");
        tail[0] = tp;
        // Each segment is looked up inside the previous one, mirroring how createLayer nests them;
        // looking all of them up on the root would not find them.
        for (int i = 1; i < TAIL_SEGMENTS; i++) {
            tp = tp.m_171324_("seg" + i);
            tail[i] = tp;
        }
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        // ---- Body: a round fluff ball. ----
        root.m_171599_("body", CubeListBuilder.m_171558_()
                .m_171514_(HakowareUv.IRS_BODY_U, HakowareUv.IRS_BODY_V).m_171481_(-7f, 10f, -4.5f, 14f, 11f, 9f),
                PartPose.f_171404_);

        // ---- Head: big fluffy cube + ears, hair curls and whiskers ----
        PartDefinition head = root.m_171599_("head", CubeListBuilder.m_171558_()
                .m_171514_(HakowareUv.IRS_HEAD_U, HakowareUv.IRS_HEAD_V).m_171481_(-10f, -4f, -7f, 20f, 14f, 14f),
                PartPose.f_171404_);

        // s == 0 is the left side; sx flips X offsets and Z rolls so the right side is a mirror
        // image of the left.
        for (int s = 0; s < 2; s++) {
            boolean left = s == 0;
            float sx = left ? 1f : -1f;

            // Ear with a tip; the right side's texture is mirrored.
            CubeListBuilder ear = CubeListBuilder.m_171558_().m_171514_(HakowareUv.IRS_EAR_U, HakowareUv.IRS_EAR_V);
            // Mirroring applies to cubes added after the call, so it has to come before the cube
            // is added.
            if (!left) ear.m_171480_();
            PartDefinition e = head.m_171599_(left ? "ear_l" : "ear_r",
                    ear.m_171481_(-3f, -5f, -1f, 6f, 5f, 2f),
                    PartPose.m_171423_(sx * 6.5f, -3f, 0f, 0f, 0f, sx * 0.25f));
            CubeListBuilder tip = CubeListBuilder.m_171558_().m_171514_(HakowareUv.IRS_EAR_TIP_U, HakowareUv.IRS_EAR_TIP_V);
            if (!left) tip.m_171480_();
            e.m_171599_("tip", tip.m_171481_(-2f, -4f, -1f, 4f, 4f, 2f), PartPose.m_171419_(0f, -5f, 0f));

            // Hair curl sprouting from the top, arcing out to the side.
            head.m_171599_(left ? "hair_l" : "hair_r",
                    CubeListBuilder.m_171558_().m_171514_(HakowareUv.IRS_HAIR_U, HakowareUv.IRS_HAIR_V).m_171481_(-0.5f, -7f, -0.5f, 1f, 7f, 1f),
                    PartPose.m_171423_(sx * 3f, -4f, -1f, 0f, 0f, sx * 0.55f));

            // Two whiskers per side, fanning out the muzzle.
            for (int w = 0; w < 2; w++) {
                // Gives roll offsets of -0.18 and +0.18 so the two whiskers on a side fan apart.
                float spread = (w == 0 ? -1f : 1f) * 0.18f;
                CubeListBuilder whisk = CubeListBuilder.m_171558_().m_171514_(HakowareUv.IRS_WHISKER_U, HakowareUv.IRS_WHISKER_V);
                // The cube grows away from the head on each side: 0..6 on the left, -6..0 on the
                // right.
                whisk.m_171481_(left ? 0f : -6f, -0.5f, -0.5f, 6f, 1f, 1f);
                head.m_171599_((left ? "whisker_l" : "whisker_r") + w, whisk,
                        PartPose.m_171423_(sx * 9.5f, 6f + w * 2f, -6f, 0f, sx * -0.35f, sx * spread));
            }
        }

        // ---- Arms with paws, thighs with feet, and wings ----
        for (int s = 0; s < 2; s++) {
            boolean left = s == 0;
            float sx = left ? 1f : -1f;
            // The rest roll of sx * -2.3 is the same base that render swings around, so changing
            // it here also means changing render.
            PartDefinition arm = root.m_171599_(left ? "arm_l" : "arm_r",
                    CubeListBuilder.m_171558_().m_171514_(HakowareUv.IRS_ARM_U, HakowareUv.IRS_ARM_V).m_171481_(-2f, -1f, -2f, 4f, 7f, 4f),
                    PartPose.m_171423_(sx * 7.5f, 12.5f, 0f, 0f, 0f, sx * -2.3f));
            arm.m_171599_("paw", CubeListBuilder.m_171558_().m_171514_(HakowareUv.IRS_PAW_U, HakowareUv.IRS_PAW_V)
                            .m_171481_(-2.5f, 0f, -2.5f, 5f, 3f, 5f),
                    PartPose.m_171419_(0f, 6f, 0f));

            // Thigh: angled outwards; the foot counter-rotates so it stays level.
            PartDefinition leg = root.m_171599_(left ? "thigh_l" : "thigh_r",
                    CubeListBuilder.m_171558_().m_171514_(HakowareUv.IRS_THIGH_U, HakowareUv.IRS_THIGH_V).m_171481_(-2.5f, 0f, -3f, 5f, 4f, 6f),
                    PartPose.m_171423_(sx * 5f, 19f, 0f, 0f, 0f, sx * -0.93f));
            // The +0.93 roll cancels the thigh's -0.93, so the foot's net roll is zero and it
            // stays level.
            leg.m_171599_("foot", CubeListBuilder.m_171558_().m_171514_(HakowareUv.IRS_FOOT_U, HakowareUv.IRS_FOOT_V)
                            .m_171481_(-4f, 0f, -2f, 8f, 3f, 4f),
                    PartPose.m_171423_(0f, 3.5f, 0f, 0f, 0f, sx * 0.93f));

            // Wings: a feather fan, fixed at rest, flapped in animation.
            PartDefinition wing = root.m_171599_(left ? "wing_l" : "wing_r",
                    CubeListBuilder.m_171558_(),
                    PartPose.m_171419_(sx * 5f, 12f, 5.5f));
            float[] angles = {0.10f, 0.55f, 1.00f};
            for (int i = 0; i < angles.length; i++) {
                CubeListBuilder f = CubeListBuilder.m_171558_().m_171514_(HakowareUv.IRS_FEATHER_U, HakowareUv.IRS_FEATHER_V);
                // Same reasoning as the whiskers: the feather extends outward on each side; angles
                // spread the three feathers 0.10, 0.55 and 1.00 rad.
                f.m_171481_(left ? 0f : -10f, -1.5f, -0.5f, 10f, 3f, 1f);
                wing.m_171599_("feather" + i, f, PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, sx * -angles[i]));
            }
        }

        // ---- Tail: 5 segments chaining; each child sits at its parent's far end. ----
        PartDefinition seg = root.m_171599_("tail",
                CubeListBuilder.m_171558_().m_171514_(HakowareUv.IRS_TAIL_U, HakowareUv.IRS_TAIL_V).m_171481_(-1f, -1f, -1f, 2f, 2f, 2f),
                PartPose.m_171423_(6f, 19f, 3f, 0f, 0f, -0.3f));
        // Each segment sits 2 units along its parent's X, the far end of the 2-wide cube, and adds
        // another -0.3 roll, so the tail curls more at each link.
        for (int i = 1; i < TAIL_SEGMENTS; i++) {
            seg = seg.m_171599_("seg" + i,
                    CubeListBuilder.m_171558_().m_171514_(HakowareUv.IRS_TAIL_U, HakowareUv.IRS_TAIL_V).m_171481_(-1f, -1f, -1f, 2f, 2f, 2f),
                    PartPose.m_171423_(2f, 0f, 0f, 0f, 0f, -0.3f));
        }
        // Heart at the tail tip: a square centre and two lobes.
        seg.m_171599_("heart", CubeListBuilder.m_171558_().m_171514_(HakowareUv.IRS_HEART_A_U, HakowareUv.IRS_HEART_A_V).m_171481_(-2.5f, -2.5f, -0.5f, 5f, 5f, 1f),
                PartPose.m_171423_(3.5f, 0f, 0f, 0f, 0f, 0.785f));
        // The lobes sit at y = -1.8 and +1.8 beside the 45° (0.785 rad) centre square, on the last
        // segment, so they follow the tail's swing.
        for (int s = 0; s < 2; s++) {
            float dy = s == 0 ? -1.8f : 1.8f;
            seg.m_171599_("lobe" + s,
                    CubeListBuilder.m_171558_().m_171514_(HakowareUv.IRS_HEART_B_U, HakowareUv.IRS_HEART_B_V).m_171481_(-1.5f, -1.5f, -0.5f, 3f, 3f, 1f),
                    PartPose.m_171423_(5.2f, dy, 0f, 0f, 0f, 0.785f));
        }

        // 128x128 must match the size of the texture file that the UV offsets above point into.
        return LayerDefinition.m_171565_(mesh, 128, 128);
    }

    /**
     * Idle animation. {@code t} = entity age in ticks plus the partial tick.
     * Note how each child inherits its parent's motion via the transform chain.
     */
    public void render(PoseStack ps, VertexConsumer vc, int packedLight, int packedOverlay, float t) {
        // Setting angles replaces the rest pose from createLayer each frame, so every value must
        // include its base angle or the part snaps back to zero.
        head.f_104205_ = 0.05f * (float) Math.sin(t * 0.1);            // gentle head tilt

        earL.f_104205_ = 0.25f + 0.07f * (float) Math.sin(t * 0.33);
        // Right side values are the negated left ones; the phase offset keeps the pair from moving
        // in lockstep.
        earR.f_104205_ = -0.25f - 0.07f * (float) Math.sin(t * 0.33 + 1.3);

        hairL.f_104205_ = 0.55f + 0.12f * (float) Math.sin(t * 0.2);
        hairR.f_104205_ = -0.55f - 0.12f * (float) Math.sin(t * 0.2 + 0.7);

        // Swings ±0.25 rad around the -2.3 rest roll set in createLayer.
        armL.f_104205_ = -2.3f + 0.25f * (float) Math.sin(t * 0.3);
        armR.f_104205_ = 2.3f - 0.25f * (float) Math.sin(t * 0.3 + 1.0);

        // Wings flap in opposition around a small offset.
        float flap = (float) Math.sin(t * 0.50);
        // The two wings use opposite signs on the shared flap value, so they open and close
        // together as mirror images.
        wingL.f_104204_ = -0.1f - 0.45f * flap;
        wingR.f_104204_ = 0.1f + 0.45f * flap;

        // Phase drops by 0.6 per segment, so the wave runs from root to tip; -0.3 is the per-link
        // rest roll from createLayer.
        for (int i = 0; i < TAIL_SEGMENTS; i++)                         // a wave sweeping the tail
            tail[i].f_104205_ = -0.3f + 0.08f * (float) Math.sin(t * 0.15 - i * 0.6);

        root.m_104301_(ps, vc, packedLight, packedOverlay);
    }
}
