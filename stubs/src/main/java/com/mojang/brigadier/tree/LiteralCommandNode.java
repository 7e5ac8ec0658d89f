// Stand-in for Brigadier's com.mojang.brigadier.tree.LiteralCommandNode: only what this project calls.
package com.mojang.brigadier.tree;

import java.util.Locale;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.ParsedArgument;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) {
        super(command, requirement);
        this.literal = literal;
    }

    public String getLiteral() { return literal; }

    @Override
    public String getName() { return literal; }

    @Override
    public ParsedArgument<S, ?> parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead(literal.length())) {
            int end = start + literal.length();
            if (reader.getString().substring(start, end).equals(literal)
                    && (end == reader.getString().length() || reader.getString().charAt(end) == ' ')) {
                reader.setCursor(end);
                // Returns the literal text as a parsed result, whereas Brigadier records only this
                // node's range and no argument for a literal.
                return new ParsedArgument<>(start, end, literal);
            }
        }
        // Brigadier throws its built-in literal-incorrect type here, but this exception has a null
        // type.
        throw CommandSyntaxException.at(reader, "Incorrect argument for command, expected '" + literal + "'");
    }

    @Override
    public void listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        if (literal.toLowerCase(Locale.ROOT).startsWith(builder.getRemainingLowerCase())) builder.suggest(literal);
    }

    @Override
    public String getUsageText() { return literal; }
}
