/*
 * Builds and poses a 64×64-textured humanoid with a cap, band, waist and belt, and jointed arms
 * and legs. createLayer describes the parts and their parent-child joints, the constructor finds
 * the posable ones by name, the pose method sets their angles each frame, and the render method
 * draws from root. Posing runs in order: a standing walk pose, then airborne, attack and crouch
 * blocks that each overwrite what came before, so crouching wins over the rest.
 */
package net.fendaza.addon.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.fendaza.addon.SmokeMonsterEntity;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * 烟怪：简约人形（戴帽子、系腰带）。
 * 关节层级：head/cap 跟头；body/waist/belt 跟身；arm_l → fore → hand → finger_a/b/c；
 * leg_l → shin → foot；右侧对称。
 */
public class SmokeMonsterModel<T extends SmokeMonsterEntity> extends EntityModel<T>
{
    /**
     * Key under which the renderer fetches the baked layer for this model.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("fendaza", "smoke_monster"), "main");

    /**
     * root is kept to draw the whole tree and to lower the body while crouching.
     */
    private final ModelPart root;
    private final ModelPart head;
    private final ModelPart body;
    private final ModelPart armR;
    private final ModelPart armL;
    private final ModelPart foreR;
    private final ModelPart foreL;
    private final ModelPart legR;
    private final ModelPart legL;
    private final ModelPart shinR;
    private final ModelPart shinL;

    /**
     * Looks up parts by the names used in createLayer; fore and shin are found under each limb, so
     * a name change in one place must be made in the other.
     */
    public SmokeMonsterModel(ModelPart root)
    {
        this.root = root;
        this.head = root.m_171324_("head");
        this.body = root.m_171324_("body");
        this.armR = root.m_171324_("arm_r");
        this.armL = root.m_171324_("arm_l");
        this.foreR = armR.m_171324_("fore");
        this.foreL = armL.m_171324_("fore");
        this.legR = root.m_171324_("leg_r");
        this.legL = root.m_171324_("leg_l");
        this.shinR = legR.m_171324_("shin");
        this.shinL = legL.m_171324_("shin");
    }

    public static LayerDefinition createLayer()
    {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        // 头 + 帽沿 + 发带
        PartDefinition head = root.m_171599_("head",
                CubeListBuilder.m_171558_().m_171514_(0, 0)
                        .m_171481_(-4F, -6F, -4F, 8, 6, 8), PartPose.m_171419_(0F, 0F, 0F));
        // The cap pivot at y -6 sits on top of the head cube, which spans y -6 to 0.
        head.m_171599_("cap",
                CubeListBuilder.m_171558_().m_171514_(32, 0)
                        .m_171481_(-3F, -2F, -3F, 6, 2, 6), PartPose.m_171419_(0F, -6F, 0F));
        // The band is 9 wide against the head's 8, so it wraps slightly outside the head.
        head.m_171599_("band",
                CubeListBuilder.m_171558_().m_171514_(0, 14)
                        .m_171481_(-4.5F, -3.5F, -4.5F, 9, 2, 9), PartPose.f_171404_);

        // 躯干
        PartDefinition body = root.m_171599_("body",
                CubeListBuilder.m_171558_().m_171514_(0, 26)
                        .m_171481_(-4.5F, 0F, -2.5F, 9, 8, 5), PartPose.f_171404_);
        // The waist starts at y 8 right under the 8-tall body, and the belt starts at y 10 right
        // under the 2-tall waist.
        body.m_171599_("waist",
                CubeListBuilder.m_171558_().m_171514_(28, 26)
                        .m_171481_(-3.5F, 0F, -2.0F, 7, 2, 4), PartPose.m_171419_(0F, 8F, 0F));
        body.m_171599_("belt",
                CubeListBuilder.m_171558_().m_171514_(28, 32)
                        .m_171481_(-4F, 0F, -2.5F, 8, 2, 5), PartPose.m_171419_(0F, 10F, 0F));

        // 双臂（可弯曲：上臂→下段→手→三指）
        createArm(root, "arm_r", false, -6F);
        createArm(root, "arm_l", true, 6F);

        // 双腿
        createLeg(root, "leg_r", false, -2.2F);
        createLeg(root, "leg_l", true, 2.2F);

        // UV origins used below, up to row 47, must fit inside this 64×64 texture.
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    /** 单条手臂：upper(0,39) + fore(12,39) + 手(24,39) + 三指(34,39)，左臂镜像 UV。 */
    private static void createArm(PartDefinition root, String name, boolean mirrored, float x)
    {
        // The upper arm spans y -1 to 4 around its pivot, so fore at y 4 joins at its lower end,
        // and hand at y 5 joins below the 5-tall fore.
        PartDefinition upper = root.m_171599_(name,
                CubeListBuilder.m_171558_().m_171514_(0, 39).m_171555_(mirrored)
                        .m_171481_(-1.5F, -1F, -1.5F, 3, 5, 3), PartPose.m_171419_(x, 1.5F, 0F));
        PartDefinition fore = upper.m_171599_("fore",
                CubeListBuilder.m_171558_().m_171514_(12, 39).m_171555_(mirrored)
                        .m_171481_(-1.5F, 0F, -1.5F, 3, 5, 3), PartPose.m_171419_(0F, 4F, 0F));
        PartDefinition hand = fore.m_171599_("hand",
                CubeListBuilder.m_171558_().m_171514_(24, 39).m_171555_(mirrored)
                        .m_171481_(-1.5F, 0F, -1F, 3, 3, 2), PartPose.m_171419_(0F, 5F, 0F));
        // One finger builder is shared by all three fingers and is never mirrored, unlike the
        // other arm parts.
        CubeListBuilder finger = CubeListBuilder.m_171558_().m_171514_(34, 39)
                .m_171481_(-0.5F, 0F, -0.5F, 1, 2, 1);
        // The outer fingers sit at x ±1 and roll 0.35 radians outward in opposite directions.
        hand.m_171599_("finger_a", finger, PartPose.m_171423_(-1F, 3F, 0F, 0F, 0F, 0.35F));
        hand.m_171599_("finger_b", finger, PartPose.m_171419_(0F, 3F, 0F));
        hand.m_171599_("finger_c", finger, PartPose.m_171423_(1F, 3F, 0F, 0F, 0F, -0.35F));
    }

    /** 单条腿：thigh(0,47) + shin(16,47) + foot(32,47)。 */
    private static void createLeg(PartDefinition root, String name, boolean mirrored, float x)
    {
        // The thigh pivots at hip height y 12; shin at y 6 and foot at y 4 match the 6- and 4-tall
        // cubes above them, and the foot reaches from z -4 to 2.
        PartDefinition thigh = root.m_171599_(name,
                CubeListBuilder.m_171558_().m_171514_(0, 47).m_171555_(mirrored)
                        .m_171481_(-2F, 0F, -2F, 4, 6, 4), PartPose.m_171419_(x, 12F, 0F));
        PartDefinition shin = thigh.m_171599_("shin",
                CubeListBuilder.m_171558_().m_171514_(16, 47).m_171555_(mirrored)
                        .m_171481_(-2F, 0F, -2F, 4, 4, 4), PartPose.m_171419_(0F, 6F, 0F));
        shin.m_171599_("foot",
                CubeListBuilder.m_171558_().m_171514_(32, 47).m_171555_(mirrored)
                        .m_171481_(-2F, 0F, -4F, 4, 2, 6), PartPose.m_171419_(0F, 4F, 0F));
    }

    @Override
    public void m_6973_(T mob, float limbSwing, float limbSwingAmount, float ageInTicks,
                        float netHeadYaw, float headPitch)
    {
        boolean crouching = mob.m_6047_();
        // Crouching is excluded so only the crouch pose applies to a crouching mob that is off the
        // ground.
        boolean airborne = !mob.m_20096_() && !crouching;
        float swing = limbSwing * 0.6662F;
        // walkPhase is a cosine of the stride scaled by limbSwingAmount, so it stays within
        // ±limbSwingAmount and is 0 when standing.
        float walkPhase = Mth.m_14089_(swing) * limbSwingAmount;
        // breathe sways the arms by ±0.04 with a period of about 79 ticks (2π / 0.08).
        float breathe = Mth.m_14031_(ageInTicks * 0.08F) * 0.04F;

        // —— 默认垂站 ——
        root.f_104201_ = 0F;
        body.f_104203_ = 0F;
        // 0.017453292 converts degrees to radians.
        head.f_104204_ = netHeadYaw * 0.017453292F;
        head.f_104203_ = headPitch * 0.017453292F;

        legR.f_104203_ = walkPhase * 1.3F;
        legL.f_104203_ = -walkPhase * 1.3F;
        legR.f_104204_ = 0F;
        legL.f_104204_ = 0F;
        // Only the leg swinging back bends its shin; walkPhase 0.5 gives shinR 0 and shinL 0.55.
        shinR.f_104203_ = Math.max(0F, -walkPhase) * 1.1F; // 迈起时小腿回扣
        shinL.f_104203_ = Math.max(0F, walkPhase) * 1.1F;

        // 手臂：随步摆 + 呼吸微晃
        armR.f_104203_ = -walkPhase * 1.1F - 0.15F + breathe;
        armL.f_104203_ = walkPhase * 1.1F - 0.15F - breathe;
        armR.f_104205_ = 0.18F; // 微外展
        armL.f_104205_ = -0.18F;
        armR.f_104204_ = 0F;
        armL.f_104204_ = 0F;
        // 小臂默认自然下垂，摆臂时略甩
        foreR.f_104203_ = -0.5F - Math.max(0F, walkPhase) * 0.6F;
        foreL.f_104203_ = -0.5F - Math.max(0F, -walkPhase) * 0.6F;

        // —— 空中：收腿屈膝抬臂 ——
        if (airborne)
        {
            // Fixed angles that fully replace the walk pose while in the air.
            armR.f_104203_ = 0.3F;
            armL.f_104203_ = -0.9F;
            armR.f_104205_ = 1.2F;
            armL.f_104205_ = -1.5F;
            foreR.f_104203_ = -0.3F;
            foreL.f_104203_ = -0.5F;
            legR.f_104203_ = -1.1F;
            shinR.f_104203_ = 1.3F;
            legL.f_104203_ = 0.5F;
            shinL.f_104203_ = 0.5F;
            body.f_104203_ = 0.1F;
        }

        // —— 攻击：双臂前冲 ——
        if (f_102608_ > 0.0F)
        {
            // s = sin(π · f_102608_) is 0 at both ends and 1 at the midpoint; at 0.5 both arms
            // pitch to -2.6 and the body leans 0.25.
            float s = Mth.m_14031_(f_102608_ * 3.1415927F);
            armR.f_104203_ = -0.4F - s * 2.2F;
            armL.f_104203_ = -0.4F - s * 2.2F;
            armR.f_104205_ = 0.3F;
            armL.f_104205_ = -0.3F;
            foreR.f_104203_ = -0.2F - s * 0.4F;
            foreL.f_104203_ = -0.2F - s * 0.4F;
            body.f_104203_ = s * 0.25F;
        }

        // —— 蹲伏：身体前倾收低，屈膝，双臂外展 ——
        if (crouching)
        {
            // Checked last, so it overrides the airborne and attack poses; root moves down by 5
            // and the legs fold so the body sits lower.
            root.f_104201_ = 5F;
            body.f_104203_ = 0.1F;
            head.f_104203_ = -0.4F;
            legR.f_104203_ = -1.45F;
            shinR.f_104203_ = 1.45F;
            legL.f_104203_ = -0.05F;
            shinL.f_104203_ = 1.55F;
            armR.f_104203_ = -0.3F;
            armR.f_104205_ = 1.9F;
            armL.f_104203_ = -0.9F;
            armL.f_104205_ = -1.4F;
            foreR.f_104203_ = -0.2F;
            foreL.f_104203_ = -0.6F;
        }
    }

    /**
     * Colour and light values are passed unchanged to root, which draws every child through the
     * joint tree.
     */
    @Override
    public void m_7695_(PoseStack pose, VertexConsumer vc, int light, int overlay,
                        float r, float g, float b, float a)
    {
        root.m_104306_(pose, vc, light, overlay, r, g, b, a);
    }
}
