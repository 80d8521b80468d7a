package net.fendaza.addon;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

/** Chases Chrollo's current target and picks attacks once it is in reach. */
final class ChrolloCombatGoal extends Goal {
    private final ChrolloEntity npc;
    private int repath;

    ChrolloCombatGoal(final ChrolloEntity npc) {
        this.npc = npc;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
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
        npc.m_21573_().m_26573_();
    }

    @Override
    public void m_8037_() {
        LivingEntity t = npc.m_5448_();
        if (t == null) return;
        npc.m_21563_().m_24960_(t, 60.0F, 60.0F);
        boolean inReach = npc.inReach(t);
        if (inReach) {
            // Pathing stops for a new attack in reach, but an attack already running keeps its
            // path.
            if (!npc.isAttacking()) npc.m_21573_().m_26573_();
            npc.chooseAttack(t);
        }
        // Repath toward the target when out of reach, or while attacking and
        // more than 1.6 blocks away, every 4-7 ticks.
        if ((!inReach || npc.isAttacking() && npc.m_20270_(t) > 1.6F)
                && --repath <= 0) {
            // nextInt(4) gives 0 to 3, so the next path comes after 4 to 7 ticks.
            repath = 4 + npc.m_217043_().m_188503_(4);
            npc.m_21573_().m_5624_(t, 1.25);
        }
    }
}
