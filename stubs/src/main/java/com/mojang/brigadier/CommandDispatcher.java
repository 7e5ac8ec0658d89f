// Stand-in for Brigadier's com.mojang.brigadier.CommandDispatcher: only what this project calls.
// Holds a tree of literal/argument nodes, parses a command line against it (checking each node's
// requirement), and runs the command of the node the line ends on.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.ParsedArgument;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

public class CommandDispatcher<S> {
    public static final char ARGUMENT_SEPARATOR_CHAR = ' ';

    private final RootCommandNode<S> root;

    public CommandDispatcher() { this(new RootCommandNode<>()); }

    public CommandDispatcher(RootCommandNode<S> root) { this.root = root; }

    public RootCommandNode<S> getRoot() { return root; }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> built = command.build();
        root.addChild(built);
        return built;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(StringReader input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.getException() != null) throw parse.getException();
        CommandContext<S> context = parse.getContext();
        if (context.getCommand() == null) {
            throw CommandSyntaxException.at(parse.getReader(), "Unknown or incomplete command");
        }
        return context.getCommand().run(context);
    }

    public ParseResults<S> parse(String command, S source) { return parse(new StringReader(command), source); }

    public ParseResults<S> parse(StringReader command, S source) {
        Attempt<S> best = new Attempt<>();
        best.cursor = -1;
        List<CommandNode<S>> path = new ArrayList<>();
        Map<String, ParsedArgument<S, ?>> args = new LinkedHashMap<>();
        Attempt<S> found = walk(root, new StringReader(command), source, path, args, best);
        Attempt<S> result = found != null ? found : best;
        List<CommandNode<S>> nodes = result.nodes == null ? List.of() : result.nodes;
        CommandNode<S> last = nodes.isEmpty() ? null : nodes.get(nodes.size() - 1);
        CommandContext<S> context = new CommandContext<>(source, command.getString(),
                result.args == null ? Map.of() : result.args, last == null ? null : last.getCommand(), nodes);
        StringReader reader = new StringReader(command.getString());
        reader.setCursor(Math.max(0, result.cursor));
        CommandSyntaxException error = found != null ? null : result.error != null ? result.error
                : CommandSyntaxException.at(reader, "Unknown or incomplete command");
        return new ParseResults<>(context, reader, error, nodes);
    }

    /** Depth-first over the children, literals before arguments; returns the first parse that reads the whole line. */
    private Attempt<S> walk(CommandNode<S> node, StringReader reader, S source, List<CommandNode<S>> path,
                            Map<String, ParsedArgument<S, ?>> args, Attempt<S> deepest) {
        // Brigadier tries only the literal child whose name matches the next word and skips the
        // argument siblings when one does; this stub falls back to argument children after a
        // literal's branch fails, and it returns the first full parse found depth-first instead of
        // ranking all candidates.
        List<CommandNode<S>> ordered = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) if (child instanceof LiteralCommandNode) ordered.add(child);
        for (CommandNode<S> child : node.getChildren()) if (!(child instanceof LiteralCommandNode)) ordered.add(child);
        int start = reader.getCursor();
        for (CommandNode<S> child : ordered) {
            if (!child.canUse(source)) continue;
            reader.setCursor(start);
            ParsedArgument<S, ?> parsed;
            try {
                parsed = child.parse(reader);
                if (reader.canRead() && reader.peek() != ARGUMENT_SEPARATOR_CHAR) {
                    throw CommandSyntaxException.at(reader, "Expected whitespace to end one argument, but found trailing data");
                }
            } catch (CommandSyntaxException e) {
                if (reader.getCursor() >= deepest.cursor) {
                    deepest.cursor = reader.getCursor();
                    deepest.error = e;
                    deepest.nodes = new ArrayList<>(path);
                    deepest.args = new LinkedHashMap<>(args);
                }
                continue;
            }
            path.add(child);
            if (!(child instanceof LiteralCommandNode)) args.put(child.getName(), parsed);
            if (!reader.canRead()) {
                Attempt<S> done = new Attempt<>();
                done.cursor = reader.getCursor();
                done.nodes = new ArrayList<>(path);
                done.args = new LinkedHashMap<>(args);
                if (child.getCommand() != null) return done;
                if (done.cursor >= deepest.cursor) {
                    deepest.cursor = done.cursor;
                    deepest.error = CommandSyntaxException.at(reader, "Unknown or incomplete command");
                    deepest.nodes = done.nodes;
                    deepest.args = done.args;
                }
            } else {
                reader.skip();
                if (child.getChildren().isEmpty() && reader.getCursor() >= deepest.cursor) {
                    deepest.cursor = reader.getCursor();
                    deepest.error = CommandSyntaxException.at(reader, "Incorrect argument for command");
                    deepest.nodes = new ArrayList<>(path);
                    deepest.args = new LinkedHashMap<>(args);
                }
                Attempt<S> deeper = walk(child, reader, source, path, args, deepest);
                if (deeper != null) return deeper;
            }
            path.remove(path.size() - 1);
            args.remove(child.getName());
        }
        reader.setCursor(start);
        return null;
    }

    private static final class Attempt<S> {
        int cursor;
        CommandSyntaxException error;
        List<CommandNode<S>> nodes;
        Map<String, ParsedArgument<S, ?>> args;
    }

    /** Suggestions for the word being typed at the end of the parsed line. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        String input = parse.getReader().getString();
        int lastSpace = input.lastIndexOf(ARGUMENT_SEPARATOR_CHAR);
        int start = lastSpace + 1;
        CommandNode<S> parent = root;
        // The node owning the last complete word is the deepest parsed node ending before 'start'.
        List<CommandNode<S>> nodes = new ArrayList<>();
        StringReader reader = new StringReader(input.substring(0, Math.max(0, lastSpace)));
        if (lastSpace >= 0) {
            ParseResults<S> prefix = parse(reader, parse.getContext().getSource());
            if (prefix.getException() == null || !prefix.getNodes().isEmpty()) nodes = prefix.getNodes();
            if (!nodes.isEmpty()) parent = nodes.get(nodes.size() - 1);
        }
        SuggestionsBuilder builder = new SuggestionsBuilder(input, start);
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(parse.getContext().getSource())) continue;
            try {
                // The returned future is discarded and every child shares one builder, so only
                // suggestions added to the passed builder reach the result; Brigadier gives each
                // child its own builder and merges the futures they return.
                child.listSuggestions(parse.getContext(), builder);
            } catch (CommandSyntaxException ignored) {
                // a failing provider offers nothing
            }
        }
        return builder.buildFuture();
    }

    /** One usage line per runnable path below the node. */
    public String[] getAllUsage(CommandNode<S> node, S source, boolean restricted) {
        List<String> out = new ArrayList<>();
        usage(node, source, restricted, "", out);
        return out.toArray(new String[0]);
    }

    private void usage(CommandNode<S> node, S source, boolean restricted, String prefix, List<String> out) {
        if (restricted && !node.canUse(source)) return;
        // Lines here begin with the given node's own usage text unless it is the root; Brigadier
        // starts with an empty prefix at the given node, so its lines are relative to that node.
        String here = node == root ? "" : (prefix.isEmpty() ? node.getUsageText() : prefix + " " + node.getUsageText());
        if (node.getCommand() != null && node != root) out.add(here);
        for (CommandNode<S> child : node.getChildren()) usage(child, source, restricted, here, out);
    }
}
