// Stand-in for the host (Minecraft), not its code: a mob looks at its target or at the nearest entity of a class for a while.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;

/**
 * Unlike Minecraft's goal, this one has no option to look only horizontally.
 */
public class LookAtPlayerGoal extends Goal {
    protected final Mob mob;
    protected final Class<? extends LivingEntity> lookAtType;
    protected final float lookDistance;
    protected final float probability;
    private final TargetingConditions lookAtContext;
    @Nullable
    protected LivingEntity lookAt;
    private int lookTime;

    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> lookAtType, float lookDistance) {
        this(mob, lookAtType, lookDistance, 0.02F);
    }

    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> lookAtType, float lookDistance, float probability) {
        this.mob = mob;
        this.lookAtType = lookAtType;
        this.lookDistance = lookDistance;
        this.probability = probability;
        this.lookAtContext = TargetingConditions.standinNonCombat().standinRange(lookDistance)
                .standinSelector(e -> e.standinVehicle() != mob && mob.standinVehicle() != e);
        this.m_7021_(EnumSet.of(Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (this.mob.m_217043_().m_188501_() >= this.probability) return false;
        this.lookAt = this.mob.m_5448_();
        if (this.lookAt == null) {
            this.lookAt = this.lookAtContext.standinNearest(this.mob, this.lookAtType,
                    this.mob.m_20191_().m_82377_(this.lookDistance, 3.0, this.lookDistance));
        }
        return this.lookAt != null;
    }

    @Override
    public boolean m_8045_() {
        return this.lookAt.m_6084_() && this.mob.m_20280_(this.lookAt) <= this.lookDistance * this.lookDistance
                && this.lookTime > 0;
    }

    @Override
    public void m_8056_() {
        this.lookTime = 40 + this.mob.m_217043_().m_188503_(40);
    }

    @Override
    public void m_8041_() {
        this.lookAt = null;
    }

    @Override
    public void m_8037_() {
        if (this.lookAt.m_6084_()) {
            this.mob.m_21563_().standinLookAt(this.lookAt.m_20185_(), this.lookAt.m_20188_(), this.lookAt.m_20189_(),
                    10.0F, this.mob.m_8132_());
            this.lookTime--;
        }
    }
}
