// Stand-in for the host (Minecraft), not its code: the mob targets the nearest living entity of a class within its follow range.
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;

public class NearestAttackableTargetGoal<T extends LivingEntity> extends TargetGoal {
    protected final Class<T> targetType;
    protected final int randomInterval;
    protected final TargetingConditions targetConditions;
    @Nullable
    protected LivingEntity target;

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee) {
        this(mob, targetType, 10, mustSee, false, null);
    }

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, int randomInterval, boolean mustSee, boolean mustReach,
            @Nullable Predicate<LivingEntity> selector) {
        // mustReach is taken but dropped here, while Minecraft's goal then also needs a path to
        // the target.
        super(mob, mustSee);
        this.targetType = targetType;
        // Kept as given, whereas Minecraft stores about half of this interval, so this stub starts
        // less often.
        this.randomInterval = randomInterval;
        this.targetConditions = TargetingConditions.standinCombat().standinSelector(selector);
        if (!mustSee) this.targetConditions.standinIgnoreLineOfSight();
        this.m_7021_(EnumSet.of(Goal.Flag.TARGET));
    }

    @Override
    public boolean m_8036_() {
        if (this.randomInterval > 0 && this.mob.m_217043_().m_188503_(this.randomInterval) != 0) return false;
        double range = this.standinFollowDistance();
        this.target = this.targetConditions.standinRange(range)
                .standinNearest(this.mob, this.targetType, this.mob.m_20191_().m_82377_(range, 4.0, range));
        return this.target != null;
    }

    @Override
    public void m_8056_() {
        this.mob.m_6710_(this.target);
        super.m_8056_();
    }
}
