// Stand-in for Brigadier's com.mojang.brigadier.suggestion.Suggestions: only what this project calls.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
    private static final Suggestions EMPTY = new Suggestions(List.of());

    private final List<Suggestion> suggestions;

    public Suggestions(List<Suggestion> suggestions) { this.suggestions = List.copyOf(suggestions); }

    public List<Suggestion> getList() { return suggestions; }

    public boolean isEmpty() { return suggestions.isEmpty(); }

    /** The suggested texts, in order. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        for (Suggestion s : suggestions) out.add(s.getText());
        return out;
    }

    public static CompletableFuture<Suggestions> empty() { return CompletableFuture.completedFuture(EMPTY); }

    public static Suggestions merge(String command, Collection<Suggestions> input) {
        List<Suggestion> all = new ArrayList<>();
        // Keeps first-seen order and drops repeats by text alone, while Brigadier's merge drops
        // only whole duplicate suggestions and sorts the result.
        for (Suggestions s : input) for (Suggestion one : s.suggestions) if (!all.stream().anyMatch(x -> x.getText().equals(one.getText()))) all.add(one);
        return new Suggestions(all);
    }

    @Override
    public String toString() { return "Suggestions" + texts(); }
}
