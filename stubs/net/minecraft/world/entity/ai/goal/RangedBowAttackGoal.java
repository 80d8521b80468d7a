// Stand-in for the host (Minecraft), not its code: a bow attack goal: the mob closes in until it has seen its
// target for a second within the attack radius, stops there (no strafing here), looks at it, draws the bow for
// 20 ticks while it sees the target and shoots, then waits the attack interval before drawing again.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Skeleton;

public class RangedBowAttackGoal<T extends Skeleton> extends Goal {
    private static final int DRAW_TICKS = 20;

    private final T mob;
    private final double speedModifier;
    private final int attackIntervalMin;
    private final float attackRadiusSqr;
    private int attackTime = -1;
    private int seeTime;
    /** Ticks the bow has been drawn; -1 while it is not. */
    private int drawn = -1;

    public RangedBowAttackGoal(T mob, double speedModifier, int attackIntervalMin, float attackRadius) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        this.attackIntervalMin = attackIntervalMin;
        this.attackRadiusSqr = attackRadius * attackRadius;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // Minecraft also requires the mob to hold a bow.
        return this.mob.m_5448_() != null;
    }

    @Override
    public boolean m_8045_() {
        return this.m_8036_() || !this.mob.m_21573_().m_26571_();
    }

    @Override
    public void m_8041_() {
        this.seeTime = 0;
        this.attackTime = -1;
        this.drawn = -1;
    }

    @Override
    public void m_8037_() {
        LivingEntity target = this.mob.m_5448_();
        if (target == null) return;
        boolean sees = this.mob.m_142582_(target);
        if (sees != this.seeTime > 0) this.seeTime = 0;
        this.seeTime += sees ? 1 : -1;
        if (this.mob.m_20280_(target) <= this.attackRadiusSqr && this.seeTime >= 20) this.mob.m_21573_().m_26573_();
        else this.mob.m_21573_().m_5624_(target, this.speedModifier);
        this.mob.m_21563_().m_24960_(target, 30.0F, 30.0F);
        if (this.drawn >= 0) {
            this.drawn++;
            if (!sees && this.seeTime < -60) {
                this.drawn = -1;
            } else if (sees && this.drawn >= DRAW_TICKS) {
                this.drawn = -1;
                // Minecraft passes a power from the draw time.
                this.mob.standinShootAt(target);
                this.attackTime = this.attackIntervalMin;
            }
        } else if (--this.attackTime <= 0 && this.seeTime >= -60) {
            this.drawn = 0;
        }
    }
}
