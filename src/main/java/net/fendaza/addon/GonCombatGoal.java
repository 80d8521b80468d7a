/*
 * Drives an NPC's melee fighting against its current target, running as long as that target exists
 * and is alive. Each tick it turns the NPC toward the target and gives way to Jajanken when that
 * is busy or just started. In reach it attacks; out of reach, or when an attack leaves it more
 * than 1.6 blocks away, it repaths every 4 to 7 ticks.
 */
package net.fendaza.addon;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Melee goal for {@link GonEntity}: chases the target, attacks in reach and yields
 * to Jajanken while it is busy or just started.
 */
final class GonCombatGoal extends Goal {

    private final GonEntity npc;
    private int repath;

    GonCombatGoal(GonEntity npc) {
        this.npc = npc;
        // Claims MOVE and LOOK, so no other goal using those flags runs at the same time.
        m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        LivingEntity t = npc.m_5448_();
        return t != null && t.m_6084_();
    }

    @Override
    public boolean m_8045_() {
        return m_8036_();
    }

    @Override
    public void m_8056_() {
        repath = 0;
    }

    @Override
    public void m_8041_() {
        // Clears any path when the goal stops, so the NPC does not keep walking to an old target.
        npc.m_21573_().m_26573_();
    }

    @Override
    public void m_8037_() {
        LivingEntity t = npc.m_5448_();
        if (t == null)
            return;

        npc.m_21563_().m_24960_(t, 60F, 60F);
        // While Jajanken is busy, or starts this tick, movement is stopped and attacking is
        // skipped.
        if (npc.janBusy() || npc.tryJajanken(t)) {
            npc.m_21573_().m_26573_();
            return;
        }

        boolean inReach = npc.inReach(t);
        if (inReach) {
            // An NPC mid-attack keeps its path; otherwise it halts before choosing an attack.
            if (!npc.isAttacking())
                npc.m_21573_().m_26573_();
            npc.chooseAttack(t);
        }

        // Short-circuit evaluation means repath only counts down while chasing is needed.
        if ((!inReach || (npc.isAttacking() && npc.m_20270_(t) > 1.6F)) && --repath <= 0) {
            // nextInt(4) yields 0 to 3, so the next repath comes after 4 to 7 ticks, at speed
            // 1.25.
            repath = 4 + npc.m_217043_().m_188503_(4);
            npc.m_21573_().m_5624_(t, 1.25D);
        }
    }
}
