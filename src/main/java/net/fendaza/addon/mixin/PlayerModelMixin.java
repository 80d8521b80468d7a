/*
 * Hooks the end of the player model's animation setup, so the addon's effect classes can overwrite
 * the vanilla pose each frame. The calls run in a fixed order on the same model, so a later effect
 * sees, and can replace, what an earlier one set. PaperFx, for one, blends from the arm's current
 * angles toward its own.
 */
package net.fendaza.addon.mixin;

import net.fendaza.addon.client.BarrierFx;
import net.fendaza.addon.client.BlastFx;
import net.fendaza.addon.client.BlinkyFx;
import net.fendaza.addon.client.ChainArm;
import net.fendaza.addon.client.CrazySlotsFx;
import net.fendaza.addon.client.CyclotronFx;
import net.fendaza.addon.client.EstheticianClient;
import net.fendaza.addon.client.GumFx;
import net.fendaza.addon.client.JajankenFx;
import net.fendaza.addon.client.OrbFx;
import net.fendaza.addon.client.PaperFx;
import net.fendaza.addon.client.PrayFx;
import net.fendaza.addon.client.SmokeFx;
import net.fendaza.addon.client.StitchFx;
import net.fendaza.addon.client.TerpsichoraFx;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** After the vanilla pose (setupAnim), the addon's effects pose the body, then the arms. */
@Mixin(PlayerModel.class)
public abstract class PlayerModelMixin {

    @Inject(method = "m_6973_", at = @At("TAIL"))
    private void fendaza$applyPoses(LivingEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks,
            float netHeadYaw, float headPitch, CallbackInfo ci) {
        // The mixin is merged into PlayerModel, so this is the model at run time; the cast goes
        // through Object because the mixin class itself is not declared as one.
        PlayerModel<?> model = (PlayerModel<?>) (Object) this;
        EstheticianClient.applyPose(model, entity);
        BarrierFx.applyPose(model, entity);
        PrayFx.applyArms(model, entity);
        TerpsichoraFx.applyArms(model, entity);
        OrbFx.applyArms(model, entity);
        // ChainArm is the only one here that is handed the tick age.
        ChainArm.apply(model, entity, ageInTicks);
        BlastFx.applyArm(model, entity);
        BlinkyFx.applyArm(model, entity);
        SmokeFx.applyArm(model, entity);
        PaperFx.applyArm(model, entity);
        StitchFx.applyArm(model, entity);
        GumFx.applyArm(model, entity);
        CrazySlotsFx.applyArm(model, entity);
        CyclotronFx.applyArm(model, entity);
        JajankenFx.applyArm(model, entity);
    }
}
