// Stand-in for the host (Minecraft), not its code: a goal with its priority and running state, as a GoalSelector keeps it.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

public class WrappedGoal extends Goal {
    private final Goal goal;
    private final int priority;
    private boolean running;

    public WrappedGoal(int priority, Goal goal) {
        this.priority = priority;
        this.goal = goal;
    }

    /** getGoal. */
    public Goal m_26015_() {
        return this.goal;
    }

    public int standinPriority() {
        return this.priority;
    }

    public boolean standinRunning() {
        return this.running;
    }

    /** May {@code other} take this goal's flags: this one is interruptable and less important. */
    boolean standinReplaceableBy(WrappedGoal other) {
        return this.m_6767_() && other.priority < this.priority;
    }

    @Override public boolean m_8036_() { return this.goal.m_8036_(); }
    @Override public boolean m_8045_() { return this.goal.m_8045_(); }
    @Override public boolean m_6767_() { return this.goal.m_6767_(); }
    @Override public void m_8037_() { this.goal.m_8037_(); }
    /**
     * setFlags is not forwarded here; Minecraft passes it to the wrapped goal.
     */
    @Override public EnumSet<Flag> standinFlags() { return this.goal.standinFlags(); }

    @Override
    public void m_8056_() {
        if (!this.running) {
            this.running = true;
            this.goal.m_8056_();
        }
    }

    @Override
    public void m_8041_() {
        if (this.running) {
            this.running = false;
            this.goal.m_8041_();
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof WrappedGoal w && w.goal.equals(this.goal);
    }

    @Override
    public int hashCode() {
        return this.goal.hashCode();
    }
}
