// Stand-in for the host (Brigadier), not its code: one node of the command tree, a literal word or a
// typed argument, with its requirement, its command and its children. Adding a child under a name that
// is taken merges the two (the command is taken over, the grandchildren are added in turn).
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

public class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;
    private final SuggestionProvider<S> suggestions;
    private final Predicate<S> requirement;
    private Command<S> command;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();

    /** A literal when type is null; suggestions null means the type's own. */
    public CommandNode(String name, ArgumentType<?> type, SuggestionProvider<S> suggestions,
            Predicate<S> requirement, Command<S> command) {
        this.name = name;
        this.type = type;
        this.suggestions = suggestions;
        this.requirement = requirement;
        this.command = command;
    }

    public Command<S> getCommand() { return command; }

    public Collection<CommandNode<S>> getChildren() { return children.values(); }

    public boolean canUse(S source) { return requirement.test(source); }

    public void addChild(CommandNode<S> node) {
        CommandNode<S> same = children.get(node.name);
        if (same == null) {
            children.put(node.name, node);
            return;
        }
        if (node.command != null) same.command = node.command;
        for (CommandNode<S> grandchild : node.children.values()) same.addChild(grandchild);
    }

    /** The children to try at the reader: the literal that the next word names, else the arguments. */
    public List<CommandNode<S>> relevant(StringReader reader) {
        String rest = reader.getRemaining();
        int space = rest.indexOf(' ');
        CommandNode<S> literal = children.get(space < 0 ? rest : rest.substring(0, space));
        if (literal != null && literal.type == null) return List.of(literal);
        return children.values().stream().filter(c -> c.type != null).toList();
    }

    /** Reads this node's word or argument at the reader, putting an argument's value into arguments. */
    public void parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException {
        if (type != null) {
            arguments.put(name, type.parse(reader));
        } else if (reader.getString().startsWith(name, reader.getCursor())) {
            // A literal that runs on into a longer word still matches here; Brigadier's literal
            // needs a space or the end after it.
            reader.setCursor(reader.getCursor() + name.length());
        } else {
            throw new CommandSyntaxException("Incorrect literal for command", reader);
        }
    }

    public Suggestions listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        if (type == null) {
            if (name.toLowerCase(Locale.ROOT).startsWith(builder.getRemainingLowerCase())) builder.suggest(name);
            return builder.build();
        }
        try {
            return (suggestions != null ? suggestions.getSuggestions(context, builder)
                    : type.listSuggestions(context, builder)).join();
        } catch (CommandSyntaxException e) {
            // Brigadier lets this escape; here it gives what was suggested so far.
            return builder.build();
        }
    }
}
