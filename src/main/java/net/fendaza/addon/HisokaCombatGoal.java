package net.fendaza.addon;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

/** Chases Hisoka's target and picks attacks once it is in reach. */
final class HisokaCombatGoal extends Goal {
    private final HisokaEntity npc;
    private int repath;

    HisokaCombatGoal(HisokaEntity npc) {
        this.npc = npc;
        m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        LivingEntity t = npc.m_5448_();
        // Runs only while the target exists and is alive.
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
        npc.m_21573_().m_26573_();
    }

    @Override
    public void m_8037_() {
        LivingEntity t = npc.m_5448_();
        if (t == null) return;
        npc.m_21563_().m_24960_(t, 60f, 60f);
        // While Gum is busy he stands still and does not path or attack.
        if (npc.gum.busy()) { npc.m_21573_().m_26573_(); return; }
        boolean inReach = npc.inReach(t);
        if (inReach) {
            // If he is in reach but not attacking yet, he stops moving; during an attack he keeps
            // his movement.
            if (!npc.isAttacking()) npc.m_21573_().m_26573_();
            npc.chooseAttack(t);
        }
        // re-path while out of reach, or while attacking once he is more than
        // 1.6 blocks away from the target
        if ((!inReach || (npc.isAttacking() && npc.m_20270_(t) > 1.6f))
                && --repath <= 0) {
            // Re-paths every 4 to 7 ticks, to spread out the cost of path searches.
            repath = 4 + npc.m_217043_().m_188503_(4);
            npc.m_21573_().m_5624_(t, 1.25);
        }
    }
}
