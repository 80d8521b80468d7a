// Stand-in for the host (Minecraft), not its code: a scoreboard team: its members (by scoreboard name) and colour.
package net.minecraft.world.scores;

import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.ChatFormatting;

public class PlayerTeam extends Team {
    private final String name;
    private final Set<String> players = new LinkedHashSet<>();
    private ChatFormatting color = ChatFormatting.RESET;

    public PlayerTeam(String name) { this.name = name; }

    @Override
    public String m_5758_() { return name; }

    /** setColor: the colour of members' names and glow outline. */
    public void m_83351_(ChatFormatting c) { color = c; }

    public Set<String> standinPlayers() { return players; }
}
