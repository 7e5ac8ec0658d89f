// Stand-in for Brigadier's com.mojang.brigadier.ParseResults: only what this project calls.
package com.mojang.brigadier;

import java.util.List;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

/** The outcome of parsing a command line: the deepest context reached, and the error if it fell short. */
public class ParseResults<S> {
    private final CommandContext<S> context;
    private final StringReader reader;
    private final CommandSyntaxException exception;
    private final List<CommandNode<S>> nodes;

    public ParseResults(CommandContext<S> context, StringReader reader, CommandSyntaxException exception, List<CommandNode<S>> nodes) {
        this.context = context;
        this.reader = reader;
        this.exception = exception;
        this.nodes = nodes;
    }

    public CommandContext<S> getContext() { return context; }

    public StringReader getReader() { return reader; }

    public CommandSyntaxException getException() { return exception; }

    public List<CommandNode<S>> getNodes() { return nodes; }
}
