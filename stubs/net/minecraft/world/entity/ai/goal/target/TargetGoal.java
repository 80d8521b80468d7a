// Stand-in for the host (Minecraft), not its code: a goal that picks the mob's target and drops it when it is lost.
package net.minecraft.world.entity.ai.goal.target;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;

public abstract class TargetGoal extends Goal {
    /** Ticks a target may stay out of sight before a goal that must see it gives up. */
    private static final int UNSEEN_MEMORY_TICKS = 60;

    protected final Mob mob;
    protected final boolean mustSee;
    @Nullable
    protected LivingEntity targetMob;
    private int unseenTicks;

    public TargetGoal(Mob mob, boolean mustSee) {
        this.mob = mob;
        this.mustSee = mustSee;
    }

    @Override
    public boolean m_8045_() {
        LivingEntity target = this.mob.m_5448_();
        if (target == null) target = this.targetMob;
        if (target == null || !this.mob.m_6779_(target) || this.mob.m_7307_(target)) return false;
        double range = this.standinFollowDistance();
        if (this.mob.m_20280_(target) > range * range) return false;
        if (this.mustSee) {
            if (this.mob.m_142582_(target)) this.unseenTicks = 0;
            else if (++this.unseenTicks > UNSEEN_MEMORY_TICKS) return false;
        }
        this.mob.m_6710_(target);
        return true;
    }

    @Override
    public void m_8056_() {
        this.unseenTicks = 0;
    }

    @Override
    public void m_8041_() {
        this.mob.m_6710_(null);
        this.targetMob = null;
    }

    protected double standinFollowDistance() {
        return this.mob.m_21133_(Attributes.f_22277_);
    }

    /** canAttack: a target the conditions accept, as seen from this mob. */
    protected boolean m_26150_(@Nullable LivingEntity target, TargetingConditions conditions) {
        // Minecraft also rejects targets outside the mob's home restriction.
        return target != null && conditions.standinTest(this.mob, target);
    }
}
