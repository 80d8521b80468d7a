// Stand-in for the host (Minecraft), not its code: the player model (humanoid plus sleeves, pants and
// jacket that follow the limbs), posed from the entity's state; drawing is inert.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.world.entity.LivingEntity;

import standin.MixinTail;

public class PlayerModel<T extends LivingEntity> extends HumanoidModel<T> {
    /** leftSleeve, rightSleeve, leftPants, rightPants, jacket */
    public final ModelPart f_103374_, f_103375_, f_103376_, f_103377_, f_103378_;

    public PlayerModel(ModelPart root, boolean slim) {
        super(root);
        f_103374_ = root.m_171324_("left_sleeve");
        f_103375_ = root.m_171324_("right_sleeve");
        f_103376_ = root.m_171324_("left_pants");
        f_103377_ = root.m_171324_("right_pants");
        f_103378_ = root.m_171324_("jacket");
    }

    /** The player part tree; slim arms are three pixels wide and sit half a pixel lower. */
    public static MeshDefinition standinMesh(boolean slim) {
        float armY = slim ? 2.5f : 2f;
        int w = slim ? 3 : 4;
        // Arms stay four units wide with the mirrored humanoid texture even when slim; Minecraft
        // gives slim arms three units and the player separate left-limb textures.
        MeshDefinition mesh = HumanoidModel.standinMesh(armY);
        PartDefinition root = mesh.m_171576_();
        root.m_171599_("left_sleeve", CubeListBuilder.m_171558_().m_171514_(48, 48).m_171481_(-1, -2, -2, w, 12, 4), PartPose.m_171419_(5, armY, 0));
        root.m_171599_("right_sleeve", CubeListBuilder.m_171558_().m_171514_(40, 32).m_171481_(1 - w, -2, -2, w, 12, 4), PartPose.m_171419_(-5, armY, 0));
        root.m_171599_("left_pants", CubeListBuilder.m_171558_().m_171514_(0, 48).m_171481_(-2, 0, -2, 4, 12, 4), PartPose.m_171419_(1.9f, 12, 0));
        root.m_171599_("right_pants", CubeListBuilder.m_171558_().m_171514_(0, 32).m_171481_(-2, 0, -2, 4, 12, 4), PartPose.m_171419_(-1.9f, 12, 0));
        root.m_171599_("jacket", CubeListBuilder.m_171558_().m_171514_(16, 32).m_171481_(-4, 0, -2, 8, 12, 4), PartPose.f_171404_);
        return mesh;
    }

    /** setupAnim: the humanoid pose, the outer layers copied from their limbs, then the mod's
     *  injected handlers at the method's end (see {@link MixinTail}). */
    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        super.m_6973_(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        f_103374_.m_104315_(f_102812_);
        f_103375_.m_104315_(f_102811_);
        f_103376_.m_104315_(f_102814_);
        f_103377_.m_104315_(f_102813_);
        f_103378_.m_104315_(f_102810_);
        MixinTail.run(PlayerModel.class, "m_6973_", this, entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
    }
}
