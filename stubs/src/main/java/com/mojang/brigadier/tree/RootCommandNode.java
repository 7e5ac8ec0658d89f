// Stand-in for Brigadier's com.mojang.brigadier.tree.RootCommandNode: only what this project calls.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.ParsedArgument;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() { super(null, s -> true); }

    @Override
    public String getName() { return ""; }

    @Override
    public ParsedArgument<S, ?> parse(StringReader reader) { return null; }

    @Override
    public void listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {}

    @Override
    public String getUsageText() { return ""; }
}
