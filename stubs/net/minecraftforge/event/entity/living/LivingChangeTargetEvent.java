// Stand-in for the host (Forge), not its code: posted when a mob changes its target (the new target may
// change; cancel: the old target stays).
package net.minecraftforge.event.entity.living;

import javax.annotation.Nullable;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class LivingChangeTargetEvent extends LivingEvent {
    @Nullable private LivingEntity newTarget;

    /**
     * The original target and type are dropped; Forge keeps both.
     */
    public LivingChangeTargetEvent(LivingEntity entity, @Nullable LivingEntity originalTarget, ILivingTargetType targetType) {
        super(entity);
        this.newTarget = originalTarget;
    }

    @Nullable public LivingEntity getNewTarget() { return newTarget; }
    public void setNewTarget(@Nullable LivingEntity target) { this.newTarget = target; }

    public interface ILivingTargetType {}

    public enum LivingTargetType implements ILivingTargetType { MOB_TARGET, BEHAVIOR_TARGET }
}
