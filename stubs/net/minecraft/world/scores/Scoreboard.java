// Stand-in for the host (Minecraft), not its code: the scoreboard's teams and who is on which.
package net.minecraft.world.scores;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import org.jetbrains.annotations.Nullable;

public class Scoreboard {
    private final Map<String, PlayerTeam> teams = new LinkedHashMap<>();
    private final Map<String, PlayerTeam> teamOf = new HashMap<>();

    /** getPlayerTeam: the team with this name. */
    @Nullable
    public PlayerTeam m_83489_(String teamName) { return teams.get(teamName); }

    /** addPlayerTeam */
    public PlayerTeam m_83492_(String teamName) {
        if (teams.containsKey(teamName)) throw new IllegalArgumentException("A team with the name '" + teamName + "' already exists!");
        PlayerTeam team = new PlayerTeam(teamName);
        teams.put(teamName, team);
        return team;
    }

    /** getPlayersTeam: the team a scoreboard name (a player name or an entity UUID) is on. */
    @Nullable
    public PlayerTeam m_83500_(String member) { return teamOf.get(member); }

    /** addPlayerToTeam: leaves any old team first. */
    public boolean m_6546_(String member, PlayerTeam team) {
        PlayerTeam old = teamOf.get(member);
        if (old != null) m_6519_(member, old);
        teamOf.put(member, team);
        team.standinPlayers().add(member);
        return true;
    }

    /** removePlayerFromTeam */
    public void m_6519_(String member, PlayerTeam team) {
        if (teamOf.get(member) != team) throw new IllegalStateException("Player is either on another team or not on any team. Cannot remove from team '" + team.m_5758_() + "'.");
        teamOf.remove(member);
        team.standinPlayers().remove(member);
    }
}
