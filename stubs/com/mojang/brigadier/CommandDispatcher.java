// Stand-in for the host (Brigadier), not its code: the command tree, its parser and its executor.
// A line is parsed node by node (the literal the next word names, else every argument that the
// source may use, keeping the parse that reads the most input without error), then the command of
// the last node runs with the parsed argument values.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, s -> true, null);

    /** How far one line was read: the argument values, the command reached, the errors where it stopped. */
    private record Parse<S>(Map<String, Object> arguments, Command<S> command, int cursor, boolean matched,
            List<CommandSyntaxException> errors) {}

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Parse<S> p = parse(root, new StringReader(input), source, new LinkedHashMap<>());
        if (p.cursor < input.length()) {
            if (p.errors.size() == 1) throw p.errors.get(0);
            throw new CommandSyntaxException(p.matched ? "Incorrect argument for command"
                    : "Unknown or incomplete command, see below for error", input, p.cursor);
        }
        if (p.command == null) {
            throw new CommandSyntaxException("Unknown or incomplete command, see below for error", input, p.cursor);
        }
        return p.command.run(new CommandContext<>(source, p.arguments));
    }

    private Parse<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments) {
        int start = reader.getCursor();
        List<CommandSyntaxException> errors = new ArrayList<>();
        List<Parse<S>> potentials = new ArrayList<>();
        for (CommandNode<S> child : node.relevant(reader)) {
            if (!child.canUse(source)) continue;
            Map<String, Object> args = new LinkedHashMap<>(arguments);
            reader.setCursor(start);
            try {
                child.parse(reader, args);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", reader);
                }
            } catch (CommandSyntaxException e) {
                errors.add(e);
                continue;
            }
            if (reader.canRead(2)) {
                reader.skip();
                potentials.add(parse(child, reader, source, args));
            } else {
                potentials.add(new Parse<>(args, child.getCommand(), reader.getCursor(), true, List.of()));
            }
        }
        reader.setCursor(start);
        if (potentials.isEmpty()) return new Parse<>(arguments, node.getCommand(), start, node != root, errors);
        int end = reader.getString().length();
        potentials.sort(Comparator.<Parse<S>, Boolean>comparing(p -> p.cursor < end).thenComparing(p -> !p.errors.isEmpty()));
        return potentials.get(0);
    }

    /** Completions for the last word of a partly typed line. */
    public Suggestions getCompletionSuggestions(String input, S source) {
        // Returns the completions directly, from the raw line and source; Brigadier's own method
        // takes parse results and returns a CompletableFuture of them.
        return suggest(root, new StringReader(input), source, new LinkedHashMap<>());
    }

    private Suggestions suggest(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments) {
        int start = reader.getCursor();
        List<Suggestions> found = new ArrayList<>();
        if (reader.getRemaining().indexOf(' ') < 0) {
            CommandContext<S> context = new CommandContext<>(source, arguments);
            for (CommandNode<S> child : node.getChildren()) {
                if (child.canUse(source)) found.add(child.listSuggestions(context, new SuggestionsBuilder(reader.getString(), start)));
            }
            return Suggestions.merge(start, found);
        }
        for (CommandNode<S> child : node.relevant(reader)) {
            if (!child.canUse(source)) continue;
            Map<String, Object> args = new LinkedHashMap<>(arguments);
            reader.setCursor(start);
            try {
                child.parse(reader, args);
            } catch (CommandSyntaxException e) {
                continue;
            }
            if (reader.canRead() && reader.peek() == ' ') {
                reader.skip();
                found.add(suggest(child, reader, source, args));
            }
        }
        found.removeIf(Suggestions::isEmpty);
        return found.isEmpty() ? new Suggestions(start, List.of()) : Suggestions.merge(found.get(0).getStart(), found);
    }
}
