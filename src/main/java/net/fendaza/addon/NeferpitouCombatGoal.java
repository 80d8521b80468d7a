/*
 * AI goal that runs while the mob's target is alive. Each tick it faces the target, tries a pounce
 * when the target is farther than POUNCE_MIN_DISTANCE, picks an attack when inReach, and re-paths
 * toward the target every few ticks when it must move. While pouncing it only halts navigation.
 */
package net.fendaza.addon;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

/** Chases the target, pounces from afar and picks an attack when in reach. */
final class NeferpitouCombatGoal extends Goal {
    private final NeferpitouEntity npc;
    private int repath;

    NeferpitouCombatGoal(NeferpitouEntity npc) {
        this.npc = npc;
        // Claiming MOVE and LOOK keeps other goals that need either from running alongside it.
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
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
        if (t == null) {
            return;
        }
        if (npc.isPouncing()) {
            npc.m_21573_().m_26573_();
            return;
        }
        npc.m_21563_().m_24960_(t, 60.0F, 60.0F);
        // If tryPounce succeeds the tick ends without an attack or a new path.
        if (npc.m_20270_(t) > NeferpitouTuning.POUNCE_MIN_DISTANCE && npc.tryPounce(t)) {
            return;
        }
        boolean inReach = npc.inReach(t);
        if (inReach) {
            if (!npc.isAttacking()) {
                npc.m_21573_().m_26573_();
            }
            npc.chooseAttack(t);
        }
        // Moves when out of reach, or during an attack while more than 1.6 blocks away.
        boolean needMove = !inReach || (npc.isAttacking() && npc.m_20270_(t) > 1.6F);
        if (needMove && --repath <= 0) {
            // repath starts at 0, so the first tick that needs movement paths at once; later it
            // counts down from 4 plus a random offset.
            repath = 4 + npc.m_217043_().m_188503_(4);
            npc.m_21573_().m_5624_(t, 1.25);
        }
    }
}
