package net.fendaza.addon.client;

import net.fendaza.addon.NpcPose;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;

/** Player-shaped model for NPC mobs, with extra poses. */
public class NpcModel<T extends Mob> extends PlayerModel<T> {
    public NpcModel(ModelPart root, boolean slim) { super(root, slim); }

    @Override
    public void m_6973_(T mob, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
            float headPitch) {
        super.m_6973_(mob, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        // T-pose: both arms held out horizontally.
        if (mob instanceof NpcPose tp && tp.tPose()) {
            this.f_102811_.f_104203_ = 0;
            this.f_102811_.f_104204_ = 0;
            // 1.5707963267 is pi/2 radians, 90 degrees of roll.
            this.f_102811_.f_104205_ = 1.5707963267F;    // right arm horizontal
            this.f_102812_.f_104203_ = 0;
            this.f_102812_.f_104204_ = 0;
            this.f_102812_.f_104205_ = -1.5707963267F;   // left arm horizontal
            // The sleeve layers copy the arm poses; setting them after the arms keeps the sleeves
            // aligned.
            this.f_103375_.m_104315_(this.f_102811_);
            this.f_103374_.m_104315_(this.f_102812_);
        } else if (mob instanceof NpcPose pose && pose.armsOut()) {
            // Right arm raised forward.
            this.f_102811_.f_104203_ = -1.45F;
            this.f_102811_.f_104204_ = 0;
            this.f_102811_.f_104205_ = 0;
            this.f_103375_.m_104315_(this.f_102811_);
        }
        // Any non-zero stance kneels.
        int stance = mob instanceof NpcPose sp ? sp.stance() : 0;
        // Kneeling runs after the arm poses and overrides the arms, so a kneeling T-pose mob shows
        // the kneel arms.
        if (stance != 0) kneel(stance, ageInTicks);
    }

    /** Kneel with the legs folded under the body. Stance 1 raises the arms before the
     *  chest with the head slightly bowed; any other stance reaches the arms forward with
     *  the head bowed lower. The arms sway slowly over time. */
    private void kneel(int stance, float t) {
        // Legs folded under the body, splayed slightly.
        this.f_102813_.f_104203_ = 1.35f;
        this.f_102813_.f_104204_ = 0.12f;
        this.f_102813_.f_104205_ = 0;
        this.f_102814_.f_104203_ = 1.35f;
        this.f_102814_.f_104204_ = -0.12f;
        this.f_102814_.f_104205_ = 0;
        // The sin of t * 0.32 runs -1..1 with a period of about 19.6 ticks. The arms get opposite
        // offsets, so they sway against each other.
        float u = Mth.m_14031_(t * 0.32F); // slow sway through the arms
        if (stance == 1) {
            // Arms raised before the chest.
            this.f_102811_.f_104203_ = -1.8F + u * 0.2F;
            this.f_102812_.f_104203_ = -1.8F - u * 0.2F;
            this.f_102811_.f_104204_ = -0.12F;
            this.f_102812_.f_104204_ = 0.12F;
            this.f_102808_.f_104203_ = 0.15F; // head bowed
        } else {
            // Arms reaching forward.
            this.f_102811_.f_104203_ = -0.85F + u * 0.28F;
            this.f_102812_.f_104203_ = -0.85F - u * 0.28F;
            this.f_102811_.f_104204_ = 0.10F;
            this.f_102812_.f_104204_ = -0.10F;
            this.f_102808_.f_104203_ = 0.5F; // head bowed lower
        }
        this.f_102811_.f_104205_ = 0;
        this.f_102812_.f_104205_ = 0;
        this.f_103375_.m_104315_(this.f_102811_);
        this.f_103374_.m_104315_(this.f_102812_);
        this.f_103377_.m_104315_(this.f_102813_);
        this.f_103376_.m_104315_(this.f_102814_);
        // The hat layer follows the bowed head.
        this.f_102809_.m_104315_(this.f_102808_);
    }
}
