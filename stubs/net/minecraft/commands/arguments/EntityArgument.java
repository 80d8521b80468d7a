// Stand-in for the host (Minecraft), not its code: the players argument of a command: a selector
// (@s the source, @p the nearest player, @a every player; @e includes other entities, so players()
// refuses it) or a player name.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import standin.Host;

public class EntityArgument implements ArgumentType<EntityArgument.Selector> {
    /** A parsed selector: "@s", "@p", "@a", or a player name. */
    public record Selector(String text) {
        List<ServerPlayer> players(CommandSourceStack source) {
            List<ServerPlayer> all = Host.server().m_6846_().m_11314_();
            Vec3 at = source.standinPosition;
            return switch (text) {
                case "@s" -> source.m_81373_() instanceof ServerPlayer p ? List.of(p) : List.of();
                case "@a" -> new ArrayList<>(all);
                case "@p" -> all.stream().filter(p -> p.m_9236_() == source.standinLevel)
                        .min(Comparator.comparingDouble(p -> p.m_20275_(at.f_82479_, at.f_82480_, at.f_82481_)))
                        .map(List::of).orElse(List.of());
                // Any other text counts only as a player name, compared without case, whereas the
                // game's selector also accepts a player's UUID.
                default -> all.stream().filter(p -> p.m_7755_().getString().equalsIgnoreCase(text)).toList();
            };
        }
    }

    /** players */
    public static EntityArgument m_91470_() { return new EntityArgument(); }

    /** getPlayers: the players the selector finds; an error when there are none. */
    public static Collection<ServerPlayer> m_91477_(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        List<ServerPlayer> players = context.getArgument(name, Selector.class).players(context.getSource());
        if (players.isEmpty()) throw new CommandSyntaxException("No player was found");
        return players;
    }

    @Override
    public Selector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            // Only the single letter after '@' is read, so bracketed options such as @a[limit=1]
            // are not parsed as the game parses them, and @r, which in the game picks a random
            // player, is refused here as an unknown selector.
            String kind = reader.canRead() ? "@" + reader.read() : "@";
            if (kind.equals("@e")) {
                reader.setCursor(start);
                throw new CommandSyntaxException("Only players may be affected by this command, but the provided selector includes entities", reader);
            }
            if (!List.of("@s", "@p", "@a").contains(kind)) {
                reader.setCursor(start);
                throw new CommandSyntaxException("Unknown selector type '" + kind + "'", reader);
            }
            return new Selector(kind);
        }
        String name = reader.readUnquotedString();
        if (name.isEmpty()) throw new CommandSyntaxException("Invalid name or UUID", reader);
        return new Selector(name);
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        List<String> names = new ArrayList<>(List.of("@a", "@e", "@p", "@s"));
        for (ServerPlayer p : Host.server().m_6846_().m_11314_()) names.add(p.m_7755_().getString());
        return SharedSuggestionProvider.m_82970_(names, builder);
    }
}
