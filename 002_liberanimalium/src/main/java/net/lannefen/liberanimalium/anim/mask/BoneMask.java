package net.lannefen.liberanimalium.anim.mask;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A set of bones an animation may touch, given as glob patterns with optional excludes.
 * <h3>Patterns</h3>
 * <ul>
 *   <li>{@code "right_arm"} - that bone alone.</li>
 *   <li>{@code "right_*"} - every bone whose name starts {@code right_}.</li>
 *   <li>{@code "*_wing"}, {@code "*spine*"}, {@code "*"} - the obvious others.</li>
 * </ul>
 *
 * <p>The bone name is lower-cased before matching, and patterns read by {@link #parseGroups}
 * are lower-cased too.
 *
 * @param name     the group's key
 * @param patterns globs a bone must match to be allowed; empty allows everything not excluded
 * @param excludes globs that drop a bone even when a pattern allows it
 */
public record BoneMask(String name, List<String> patterns, List<String> excludes) {

    /** No mask: every bone passes. */
    public static final BoneMask ALL = new BoneMask("*", List.of(), List.of());

    public BoneMask(String name, List<String> patterns) {
        this(name, patterns, List.of());
    }

    public boolean allows(String boneName) {
        // Only the bone name is lower-cased here. Patterns given straight to the constructor are
        // compared exactly as written, so only their lower-case ones can match.
        String lower = boneName.toLowerCase(Locale.ROOT);
        // an exclude wins over an allow, so a mask can be "all of the right arm but not its tip"
        for (String pattern : excludes) {
            if (matches(lower, pattern)) return false;
        }
        // Excludes have already been checked, so an empty pattern list lets every remaining bone
        // through. ALL relies on this.
        if (patterns.isEmpty()) return true;
        for (String pattern : patterns) {
            if (matches(lower, pattern)) return true;
        }
        return false;
    }

    /** Whether this mask actually filters anything, so a layer can skip the pass entirely. */
    public boolean filters() {
        return !patterns.isEmpty() || !excludes.isEmpty();
    }

    // Glob - only '*' is a wildcard.
    private static boolean matches(String name, String pattern) {
        int star = pattern.indexOf('*');
        if (star < 0) {
            // With no '*' the pattern is a literal, matched as a whole name.
            return name.equals(pattern);
        }
        if (pattern.equals("*")) {
            return true;
        }
        // anchor the literal pieces in order
        String[] parts = pattern.split("\\*", -1);
        int at = 0;
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            if (part.isEmpty()) continue;
            // The first part must sit at the start of the name. An empty first part means the
            // pattern began with '*', so any start is allowed.
            if (i == 0) {
                if (!name.startsWith(part)) return false;
                at = part.length();
            } else {
                // Each later part is searched from where the previous one ended, so the parts must
                // appear in order and cannot overlap. For example, "*spine*" on "upper_spine_2"
                // finds "spine" at 6, leaving at = 11.
                int found = name.indexOf(part, at);
                if (found < 0) return false;
                at = found + part.length();
            }
        }
        // a trailing literal must be the end of the name, not merely somewhere inside it
        String last = parts[parts.length - 1];
        // For example, "*_wing" on "left_wing_tip" finds "_wing" in the loop but fails here,
        // because the name does not end with it.
        return last.isEmpty() || name.endsWith(last);
    }

    /**
     * The {@code boneGroups} object: each named group is either a bare list of patterns or an
     * object with an {@code allow} and/or {@code exclude} list.
     */
    public static Map<String, BoneMask> parseGroups(JsonObject json) {
        if (json == null) return Map.of();
        Map<String, BoneMask> out = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            // A bare array is the allow list, with no excludes. Entries that are neither an array
            // nor an object are skipped without a report.
            if (entry.getValue().isJsonArray()) {
                out.put(entry.getKey(), new BoneMask(entry.getKey(), globs(entry.getValue().getAsJsonArray()), List.of()));
            } else if (entry.getValue().isJsonObject()) {
                JsonObject body = entry.getValue().getAsJsonObject();
                out.put(entry.getKey(), new BoneMask(entry.getKey(),
                        body.has("allow") ? globs(body.getAsJsonArray("allow")) : List.of(),
                        body.has("exclude") ? globs(body.getAsJsonArray("exclude")) : List.of()));
            }
        }
        // The result is unmodifiable.
        return Map.copyOf(out);
    }

    private static List<String> globs(JsonArray array) {
        List<String> out = new ArrayList<>(array.size());
        // Patterns are lower-cased so they agree with the lower-cased bone name in allows.
        for (JsonElement el : array) out.add(el.getAsString().toLowerCase(Locale.ROOT));
        return List.copyOf(out);
    }
}
