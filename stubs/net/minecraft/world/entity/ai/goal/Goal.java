// Stand-in for the host (Minecraft), not its code: one AI behaviour that a GoalSelector runs.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

/**
 * No requiresUpdateEveryTick here; Minecraft ticks goals without it every other tick.
 */
public abstract class Goal {
    private final EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);

    /** canUse: may the goal start now. */
    public abstract boolean m_8036_();

    /** canContinueToUse. */
    public boolean m_8045_() {
        return this.m_8036_();
    }

    /** isInterruptable: may a goal of higher priority take its flags. */
    public boolean m_6767_() {
        return true;
    }

    /** start. */
    public void m_8056_() {
    }

    /** stop. */
    public void m_8041_() {
    }

    /** tick, once per server tick while running. */
    public void m_8037_() {
    }

    /** setFlags: the controls this goal holds while it runs. */
    public void m_7021_(EnumSet<Flag> flags) {
        this.flags.clear();
        this.flags.addAll(flags);
    }

    public EnumSet<Flag> standinFlags() {
        return this.flags;
    }

    public enum Flag { MOVE, LOOK, JUMP, TARGET }
}
