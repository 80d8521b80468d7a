// Stand-in for the host (Minecraft), not its code: chases the mob's target and hits it through doHurtTarget on a cooldown.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;

/**
 * Unlike Minecraft's goal, this one never marks the mob aggressive when it starts or clears that
 * mark when it stops.
 */
public class MeleeAttackGoal extends Goal {
    private static final int ATTACK_INTERVAL = 20;
    /** A stopped chase may start again only this many ticks after the last try. */
    private static final int CAN_USE_INTERVAL = 20;

    protected final PathfinderMob mob;
    private final double speedModifier;
    private final boolean followingTargetEvenIfNotSeen;
    private int ticksUntilNextPathRecalculation;
    private int ticksUntilNextAttack;
    private int lastCanUseCheck = -CAN_USE_INTERVAL;

    public MeleeAttackGoal(PathfinderMob mob, double speedModifier, boolean followingTargetEvenIfNotSeen) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        this.followingTargetEvenIfNotSeen = followingTargetEvenIfNotSeen;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // The retry timer counts the mob's own ticks, where Minecraft uses the level's game time,
        // and any live target lets the goal start, where Minecraft also needs a path to it or the
        // target within reach.
        if (this.mob.f_19797_ - this.lastCanUseCheck < CAN_USE_INTERVAL) return false;
        this.lastCanUseCheck = this.mob.f_19797_;
        LivingEntity target = this.mob.m_5448_();
        return target != null && target.m_6084_();
    }

    @Override
    public boolean m_8045_() {
        LivingEntity target = this.mob.m_5448_();
        if (target == null || !target.m_6084_() || untouchable(target)) return false;
        return this.followingTargetEvenIfNotSeen || !this.mob.m_21573_().m_26571_();
    }

    @Override
    public void m_8056_() {
        this.mob.m_21573_().m_5624_(this.mob.m_5448_(), this.speedModifier);
        this.ticksUntilNextPathRecalculation = 0;
        this.ticksUntilNextAttack = 0;
    }

    @Override
    public void m_8041_() {
        if (untouchable(this.mob.m_5448_())) this.mob.m_6710_(null);
        this.mob.m_21573_().m_26573_();
    }

    @Override
    public void m_8037_() {
        LivingEntity target = this.mob.m_5448_();
        if (target == null) return;
        this.mob.m_21563_().m_24960_(target, 30.0F, 30.0F);
        double distSqr = this.mob.m_20280_(target);
        this.ticksUntilNextPathRecalculation = Math.max(this.ticksUntilNextPathRecalculation - 1, 0);
        if ((this.followingTargetEvenIfNotSeen || this.mob.m_142582_(target)) && this.ticksUntilNextPathRecalculation <= 0) {
            this.ticksUntilNextPathRecalculation = 4 + this.mob.m_217043_().m_188503_(7);
            if (distSqr > 1024.0) this.ticksUntilNextPathRecalculation += 10;
            else if (distSqr > 256.0) this.ticksUntilNextPathRecalculation += 5;
            this.mob.m_21573_().m_5624_(target, this.speedModifier);
        }
        this.ticksUntilNextAttack = Math.max(this.ticksUntilNextAttack - 1, 0);
        this.m_6739_(target, distSqr);
    }

    /** checkAndPerformAttack: within reach and off cooldown, swing and hit. */
    protected void m_6739_(LivingEntity target, double distSqr) {
        double reach = this.mob.m_20205_() * 2.0F * this.mob.m_20205_() * 2.0F + target.m_20205_();
        if (distSqr <= reach && this.ticksUntilNextAttack <= 0) {
            this.ticksUntilNextAttack = ATTACK_INTERVAL;
            this.mob.m_6674_(InteractionHand.MAIN_HAND);
            this.mob.m_7327_(target);
        }
    }

    private static boolean untouchable(LivingEntity target) {
        return target instanceof Player p && (p.m_5833_() || p.m_7500_());
    }
}
