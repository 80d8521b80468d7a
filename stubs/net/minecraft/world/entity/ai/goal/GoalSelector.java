// Stand-in for the host (Minecraft), not its code: runs a mob's goals each server tick by priority and flags.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Unlike Minecraft's GoalSelector, this one cannot disable a flag, so any goal may always take the
 * flags it asks for and no goal is ever stopped because a flag was disabled.
 */
public class GoalSelector {
    private final Set<WrappedGoal> goals = new LinkedHashSet<>();
    private final Map<Goal.Flag, WrappedGoal> locks = new EnumMap<>(Goal.Flag.class);

    /** addGoal. */
    public void m_25352_(int priority, Goal goal) {
        this.goals.add(new WrappedGoal(priority, goal));
    }

    /** removeGoal: stops it if it runs. */
    public void m_25363_(Goal goal) {
        for (WrappedGoal w : List.copyOf(this.goals)) {
            if (w.m_26015_() == goal) {
                if (w.standinRunning()) {
                    w.m_8041_();
                    this.locks.values().removeIf(held -> held == w);
                }
                this.goals.remove(w);
            }
        }
    }

    /** getAvailableGoals. */
    public Set<WrappedGoal> m_148105_() {
        return this.goals;
    }

    /** One server tick: stop what may not continue, start what may (most important first), tick what runs. */
    public void standinTick() {
        List<WrappedGoal> all = new ArrayList<>(this.goals);
        for (WrappedGoal w : all) {
            if (w.standinRunning() && (!this.goals.contains(w) || !w.m_8045_())) {
                w.m_8041_();
            }
        }
        this.locks.values().removeIf(w -> !w.standinRunning());

        all.sort(Comparator.comparingInt(WrappedGoal::standinPriority));
        for (WrappedGoal w : all) {
            if (w.standinRunning() || !this.goals.contains(w) || !this.flagsFree(w) || !w.m_8036_()) continue;
            for (Goal.Flag flag : w.standinFlags()) {
                WrappedGoal held = this.locks.put(flag, w);
                if (held != null && held != w) held.m_8041_();
            }
            w.m_8056_();
        }
        this.locks.values().removeIf(w -> !w.standinRunning());

        for (WrappedGoal w : all) {
            if (w.standinRunning()) w.m_8037_();
        }
    }

    private boolean flagsFree(WrappedGoal w) {
        for (Goal.Flag flag : w.standinFlags()) {
            WrappedGoal held = this.locks.get(flag);
            if (held != null && held.standinRunning() && !held.standinReplaceableBy(w)) return false;
        }
        return true;
    }
}
