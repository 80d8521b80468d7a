// Stand-in for the host (Minecraft), not its code: a team, as entities see it.
package net.minecraft.world.scores;

public abstract class Team {
    /** getName */
    public abstract String m_5758_();
}
