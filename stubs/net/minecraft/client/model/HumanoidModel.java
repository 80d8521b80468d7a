// Stand-in for the host (Minecraft), not its code: the humanoid model (head, body, arms, legs), posed from
// the entity's look, walk, crouch, held items and arm swing; drawing is inert.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.world.entity.LivingEntity;

public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> {
    /** head, hat, body, rightArm, leftArm, rightLeg, leftLeg */
    public final ModelPart f_102808_, f_102809_, f_102810_, f_102811_, f_102812_, f_102813_, f_102814_;
    /** leftArmPose */
    public ArmPose f_102815_ = ArmPose.EMPTY;
    /** rightArmPose */
    public ArmPose f_102816_ = ArmPose.EMPTY;
    /** crouching */
    public boolean f_102817_;
    /** swimAmount */
    public float f_102818_;
    private final float armY;

    public HumanoidModel(ModelPart root) {
        f_102808_ = root.m_171324_("head");
        f_102809_ = root.m_171324_("hat");
        f_102810_ = root.m_171324_("body");
        f_102811_ = root.m_171324_("right_arm");
        f_102812_ = root.m_171324_("left_arm");
        f_102813_ = root.m_171324_("right_leg");
        f_102814_ = root.m_171324_("left_leg");
        armY = f_102811_.f_104201_;
    }

    /** The humanoid part tree: pivots of head and body at the neck, arms at the shoulders, legs at the hips. */
    public static MeshDefinition standinMesh(float armY) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        root.m_171599_("head", CubeListBuilder.m_171558_().m_171481_(-4, -8, -4, 8, 8, 8), PartPose.f_171404_);
        root.m_171599_("hat", CubeListBuilder.m_171558_().m_171514_(32, 0).m_171481_(-4, -8, -4, 8, 8, 8), PartPose.f_171404_);
        root.m_171599_("body", CubeListBuilder.m_171558_().m_171514_(16, 16).m_171481_(-4, 0, -2, 8, 12, 4), PartPose.f_171404_);
        root.m_171599_("right_arm", CubeListBuilder.m_171558_().m_171514_(40, 16).m_171481_(-3, -2, -2, 4, 12, 4), PartPose.m_171419_(-5, armY, 0));
        root.m_171599_("left_arm", CubeListBuilder.m_171558_().m_171514_(40, 16).m_171480_().m_171481_(-1, -2, -2, 4, 12, 4), PartPose.m_171419_(5, armY, 0));
        root.m_171599_("right_leg", CubeListBuilder.m_171558_().m_171514_(0, 16).m_171481_(-2, 0, -2, 4, 12, 4), PartPose.m_171419_(-1.9f, 12, 0));
        root.m_171599_("left_leg", CubeListBuilder.m_171558_().m_171514_(0, 16).m_171480_().m_171481_(-2, 0, -2, 4, 12, 4), PartPose.m_171419_(1.9f, 12, 0));
        return mesh;
    }

    /** setupAnim: poses the parts from the entity's state, starting over from the standing pose each time. */
    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // Riding, swimming and flying poses are never applied here, unlike Minecraft, and
        // swimAmount is never read.
        float rad = (float) Math.PI / 180f;
        f_102808_.f_104204_ = netHeadYaw * rad;
        f_102808_.f_104203_ = headPitch * rad;
        f_102808_.f_104205_ = 0;
        f_102810_.f_104203_ = 0;
        f_102810_.f_104204_ = 0;
        // Walking: arms and legs swing in opposite phase, scaled by how fast the limbs move.
        float phase = limbSwing * 0.6662f;
        f_102811_.f_104203_ = (float) Math.cos(phase + Math.PI) * limbSwingAmount;
        f_102812_.f_104203_ = (float) Math.cos(phase) * limbSwingAmount;
        f_102813_.f_104203_ = (float) Math.cos(phase) * 1.4f * limbSwingAmount;
        f_102814_.f_104203_ = (float) Math.cos(phase + Math.PI) * 1.4f * limbSwingAmount;
        f_102811_.f_104204_ = f_102812_.f_104204_ = f_102813_.f_104204_ = f_102814_.f_104204_ = 0;
        f_102813_.f_104205_ = f_102814_.f_104205_ = 0;
        // Holding something lifts the arm a little.
        if (f_102816_ != ArmPose.EMPTY) f_102811_.f_104203_ = f_102811_.f_104203_ * 0.5f - (float) Math.PI / 10;
        if (f_102815_ != ArmPose.EMPTY) f_102812_.f_104203_ = f_102812_.f_104203_ * 0.5f - (float) Math.PI / 10;
        // An arm swing (attack) brings the right arm down and across, turning the body with it.
        if (f_102608_ > 0) {
            // Always the right arm; Minecraft swings the attacking hand's arm and also moves both
            // shoulders and the other arm with the body.
            float swing = (float) Math.sin(Math.sqrt(f_102608_) * Math.PI * 2) * 0.2f;
            f_102810_.f_104204_ = swing;
            f_102811_.f_104204_ += swing;
            f_102811_.f_104203_ -= (float) Math.sin(f_102608_ * Math.PI) * 1.2f;
        }
        // Idle breathing: the arms drift slowly out and back.
        float sway = (float) Math.cos(ageInTicks * 0.09f) * 0.05f + 0.05f;
        // Minecraft also bobs the arms forward and back; here only the outward drift is set.
        f_102811_.f_104205_ = sway;
        f_102812_.f_104205_ = -sway;
        // Crouching leans the body forward and lowers everything above the legs.
        float drop = f_102817_ ? 3.2f : 0;
        f_102810_.f_104203_ = f_102817_ ? 0.5f : 0;
        if (f_102817_) {
            f_102811_.f_104203_ += 0.4f;
            f_102812_.f_104203_ += 0.4f;
        }
        f_102808_.f_104201_ = f_102817_ ? 4.2f : 0;
        f_102810_.f_104201_ = drop;
        f_102811_.f_104201_ = armY + drop;
        f_102812_.f_104201_ = armY + drop;
        f_102813_.f_104201_ = f_102814_.f_104201_ = f_102817_ ? 12.2f : 12;
        f_102813_.f_104202_ = f_102814_.f_104202_ = f_102817_ ? 4 : 0;
        f_102809_.m_104315_(f_102808_);
    }

    /** renderToBuffer: drawing is inert. */
    @Override
    public void m_7695_(PoseStack pose, VertexConsumer out, int light, int overlay, float r, float g, float b, float a) {}

    public enum ArmPose { EMPTY, ITEM }
}
