// Stand-in for Brigadier's com.mojang.brigadier.tree.ArgumentCommandNode: only what this project calls.
package com.mojang.brigadier.tree;

import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.ParsedArgument;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

public class ArgumentCommandNode<S, T> extends CommandNode<S> {
    private final String name;
    private final ArgumentType<T> type;
    private final SuggestionProvider<S> customSuggestions;

    public ArgumentCommandNode(String name, ArgumentType<T> type, Command<S> command, Predicate<S> requirement,
                               SuggestionProvider<S> customSuggestions) {
        super(command, requirement);
        this.name = name;
        this.type = type;
        this.customSuggestions = customSuggestions;
    }

    public ArgumentType<T> getType() { return type; }

    public SuggestionProvider<S> getCustomSuggestions() { return customSuggestions; }

    @Override
    public String getName() { return name; }

    @Override
    public ParsedArgument<S, ?> parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        T result = type.parse(reader);
        return new ParsedArgument<S, T>(start, reader.getCursor(), result);
    }

    @Override
    public void listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) throws CommandSyntaxException {
        // Brigadier returns the provider's future directly. This stub instead blocks on join() and
        // re-adds each text at the caller's start, so any offset the provider chose is lost.
        SuggestionsBuilder own = new SuggestionsBuilder(builder.getInput(), builder.getStart());
        Suggestions found = customSuggestions != null
                ? customSuggestions.getSuggestions(context, own).join()
                : type.listSuggestions(context, own).join();
        for (Suggestion s : found.getList()) builder.suggest(s.getText());
    }

    @Override
    public String getUsageText() { return "<" + name + ">"; }
}
