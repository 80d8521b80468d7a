/*
 * Draws a second set of boxes over the player as armor. createLayer builds the mesh at
 * registration; each render bakes it on first use, copies the player model's current part poses
 * onto six armor parts and draws them with one texture. Drawing depends on the shared client state
 * in PainFx, keyed by entity id, and is skipped for invisible and spectating players.
 */
package net.fendaza.addon.client;

import static net.fendaza.addon.client.PainArmorAtlas.*;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * Pain Packer's armor on the player, drawn only while {@link PainFx#hasArmor(int)} says so for
 * this entity: a peaked hood, a skirted coat with belt, emblem and a wheeled pack on the back,
 * puffed sleeves with bands and mitts, and boots. UVs come from {@link PainArmorAtlas}.
 */
public class PainArmorLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    /**
     * Key under which the mesh from createLayer is registered; the bake in the render method looks
     * the mesh up by this same key, so the two must match.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("fendaza", "pain_armor"), "main");
    /**
     * One texture serves every part; its layout and size come from the PainArmorAtlas constants.
     */
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "fendaza", "textures/entity/pain_armor.png");

    /** Baked on first use, after the layer definitions are registered. */
    private ModelPart head, body, rightArm, leftArm, rightLeg, leftLeg;

    public PainArmorLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    /** One part per player model part, in that part's own pixel space; the left side is mirrored. */
    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // Every box sits half a pixel outside the vanilla part it covers: the vanilla head runs 8
        // px from -4 to 4, the hood 9 px from -4.5 to 4.5. The three peak boxes stack upward above
        // it, each 3 px tall and narrowing from 7 to 5 to 2.
        root.m_171599_("head", CubeListBuilder.m_171558_()
                .m_171514_(HOOD_U, HOOD_V).m_171481_(-4.5f, -8.5f, -4.5f, 9, 9, 9)
                .m_171514_(PEAK1_U, PEAK1_V).m_171481_(-3.5f, -11.5f, -3.5f, 7, 3, 7)
                .m_171514_(PEAK2_U, PEAK2_V).m_171481_(-2.5f, -14.5f, -2.5f, 5, 3, 5)
                .m_171514_(PEAK3_U, PEAK3_V).m_171481_(-1f, -17.5f, -1f, 2, 3, 2), PartPose.f_171404_);
        // The torso wraps the 8x12x4 body the same way, and the belt sits at y 10 to 12. The skirt
        // hangs below the body's bottom edge, from y 12 down to 17. Both wheels share one texture
        // region, and so do both skirt sides; the 12 px bar at z 3.5 runs behind the wheels.
        root.m_171599_("body", CubeListBuilder.m_171558_()
                .m_171514_(TORSO_U, TORSO_V).m_171481_(-4.5f, -0.5f, -2.5f, 9, 13, 5)
                .m_171514_(BELT_U, BELT_V).m_171481_(-5f, 10f, -3f, 10, 2, 6)
                .m_171514_(BUCKLE_U, BUCKLE_V).m_171481_(-1f, 10f, -3.5f, 2, 2, 1)
                .m_171514_(EMBLEM_U, EMBLEM_V).m_171481_(-3f, 2f, -3f, 6, 6, 1)
                .m_171514_(SWATCH_U, SWATCH_V).m_171481_(-1.5f, 2f, 2.5f, 3, 3, 1)
                .m_171514_(WHEEL_U, WHEEL_V).m_171481_(-5f, 7f, 2.5f, 4, 4, 1)
                .m_171514_(WHEEL_U, WHEEL_V).m_171481_(1f, 7f, 2.5f, 4, 4, 1)
                .m_171514_(BAR_U, BAR_V).m_171481_(-6f, 8.5f, 3.5f, 12, 1, 1)
                .m_171514_(SKIRTFRONT_U, SKIRTFRONT_V).m_171481_(-5f, 12f, -3f, 10, 5, 1)
                .m_171514_(SKIRTBACK_U, SKIRTBACK_V).m_171481_(-5f, 12f, 2f, 10, 5, 1)
                .m_171514_(SKIRTSIDE_U, SKIRTSIDE_V).m_171481_(-6f, 12f, -3f, 1, 5, 6)
                .m_171514_(SKIRTSIDE_U, SKIRTSIDE_V).m_171481_(5f, 12f, -3f, 1, 5, 6), PartPose.f_171404_);
        // With x0 = -2 the right sleeve is centred on x = -1, over the vanilla right arm from -3
        // to 1; x0 = 0 centres the left one on x = 1, over -1 to 3.
        root.m_171599_("right_arm", arm(CubeListBuilder.m_171558_(), -2f), PartPose.f_171404_);
        // Mirroring flips the texture on the left side, so one region per sleeve piece and boot
        // serves both sides.
        root.m_171599_("left_arm", arm(CubeListBuilder.m_171558_().m_171480_(), 0f), PartPose.f_171404_);
        // Boots cover the bottom of the 12 px leg, from y 8.5 to 12.5, reaching half a pixel below
        // the foot.
        root.m_171599_("right_leg", CubeListBuilder.m_171558_()
                .m_171514_(BOOT_U, BOOT_V).m_171481_(-2.5f, 8.5f, -2.5f, 5, 4, 5), PartPose.f_171404_);
        root.m_171599_("left_leg", CubeListBuilder.m_171558_().m_171480_()
                .m_171514_(BOOT_U, BOOT_V).m_171481_(-2.5f, 8.5f, -2.5f, 5, 4, 5), PartPose.f_171404_);
        // The texture is square, SIZE pixels on each side, and the UV offsets above must fit
        // inside it.
        return LayerDefinition.m_171565_(mesh, SIZE, SIZE);
    }

    /** Sleeve, shoulder puff, band and mitt around an arm box centred on x = x0 + 1. */
    private static CubeListBuilder arm(CubeListBuilder b, float x0) {
        // Boxes stack down the arm: puff from y -3 to 1 over the shoulder, sleeve from -2.5 to
        // 5.5, band from 4.5 to 6.5, mitt from 6.5 to 10.5. With x0 = -2 the sleeve spans x -3.5
        // to 1.5.
        return b.m_171514_(SLEEVE_U, SLEEVE_V).m_171481_(x0 - 1.5f, -2.5f, -2.5f, 5, 8, 5)
                .m_171514_(PUFF_U, PUFF_V).m_171481_(x0 - 2f, -3f, -3f, 6, 4, 6)
                .m_171514_(BAND_U, BAND_V).m_171481_(x0 - 2f, 4.5f, -3f, 6, 2, 6)
                .m_171514_(MITT_U, MITT_V).m_171481_(x0 - 1.5f, 6.5f, -2.5f, 5, 4, 5);
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffer, int packedLight,
                        AbstractClientPlayer entity, float limbSwing, float limbSwingAmount,
                        float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
        // Armor is drawn only for ids that PainFx holds, which its ARMOR packets add and remove;
        // every other player costs one set lookup.
        if (!PainFx.hasArmor(entity.m_19879_())) return;
        if (entity.m_20145_() || entity.m_5833_()) return; // invisible/spectator → skip
        // All six fields are set together, so head alone tells whether the bake has run; it runs
        // once per layer instance.
        if (head == null) {
            ModelPart root = Minecraft.m_91087_().m_167973_().m_171103_(LAYER);
            head = root.m_171324_("head");
            body = root.m_171324_("body");
            rightArm = root.m_171324_("right_arm");
            leftArm = root.m_171324_("left_arm");
            rightLeg = root.m_171324_("right_leg");
            leftLeg = root.m_171324_("left_leg");
        }
        // Each armor part follows the pose the player model has this frame.
        PlayerModel<AbstractClientPlayer> m = this.m_117386_();
        // Copying takes the parent part's offset and rotations, so crouching, swinging and head
        // turns carry over to the armor. This has to happen each frame, after the player model has
        // been posed.
        head.m_104315_(m.f_102808_);
        body.m_104315_(m.f_102810_);
        rightArm.m_104315_(m.f_102811_);
        leftArm.m_104315_(m.f_102812_);
        rightLeg.m_104315_(m.f_102813_);
        leftLeg.m_104315_(m.f_102814_);
        // One buffer for the texture serves every part, and each part draws with the player's
        // packed light and the default overlay.
        VertexConsumer vc = buffer.m_6299_(RenderType.m_110458_(TEXTURE));
        for (ModelPart part : new ModelPart[] {head, body, rightArm, leftArm, rightLeg, leftLeg}) {
            part.m_104301_(pose, vc, packedLight, OverlayTexture.f_118083_);
        }
    }
}
