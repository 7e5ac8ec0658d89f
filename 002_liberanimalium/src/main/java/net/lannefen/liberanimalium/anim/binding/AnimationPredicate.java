package net.lannefen.liberanimalium.anim.binding;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.lannefen.liberanimalium.anim.api.SignalView;

/**
 * One segment's context, from a state's {@code when} block. An enum key matches
 * a value or a list of values, a boolean key a required value, and a scalar key
 * an operator object or a bare number (read as {@code >=}), e.g.
 * {@code {"angular_speed": {">=": 0.1}}}. A nested {@code not} block must not
 * match. A signal the body doesn't report fails the constraint that names it.
 */
public final class AnimationPredicate {

    /** The predicate that matches every body. */
    public static final AnimationPredicate ALWAYS =
            new AnimationPredicate(List.of(), List.of(), List.of(), null);

    private final List<EnumEntry> enumEntries;
    private final List<BoolEntry> boolEntries;
    private final List<ScalarEntry> scalarEntries;
    /** Nested predicate that must NOT match; null when absent. */
    private final AnimationPredicate notPredicate;

    private AnimationPredicate(List<EnumEntry> enumEntries, List<BoolEntry> boolEntries,
                               List<ScalarEntry> scalarEntries, AnimationPredicate notPredicate) {
        this.enumEntries = enumEntries;
        this.boolEntries = boolEntries;
        this.scalarEntries = scalarEntries;
        this.notPredicate = notPredicate;
    }

    /**
     * @param json        segment's {@code when} block, or null/empty
     * @param isScalarKey true for keys that are scalar conditions, allowing a bare number or
     *                    operator object under the bare key; other values of such a key, and
     *                    keys it rejects, are read as enum or boolean constraints.
     */
    public static AnimationPredicate parse(JsonObject json, Predicate<String> isScalarKey) {
        // A null or empty block returns the shared ALWAYS instance instead of building a new
        // predicate.
        if (json == null || json.size() == 0) return ALWAYS;

        List<EnumEntry>   enumEntries   = new ArrayList<>();
        List<BoolEntry>   boolEntries   = new ArrayList<>();
        List<ScalarEntry> scalarEntries = new ArrayList<>();
        AnimationPredicate notPredicate = null;

        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            String rawKey = entry.getKey();
            JsonElement value = entry.getValue();

            // "not" is reserved: the value is a nested AnimationPredicate that must NOT match.
            if (rawKey.equals("not") && value.isJsonObject()) {
                // Recursive, so a "not" may hold its own "not". A "not" whose value isn't an
                // object falls through and is read like any other key.
                notPredicate = parse(value.getAsJsonObject(), isScalarKey);
                continue;
            }

            // "scalar" block — keys are scalar signal names; values are bare numbers or operator objects.
            if (rawKey.equals("scalar") && value.isJsonObject()) {
                // Keys here skip both the isScalarKey test and the "In" stripping. Entries that
                // are neither an object nor a number are dropped without error.
                for (Map.Entry<String, JsonElement> s : value.getAsJsonObject().entrySet()) {
                    if (s.getValue().isJsonObject()) {
                        scalarEntries.add(ScalarEntry.parse(s.getKey(), s.getValue().getAsJsonObject()));
                    } else if (s.getValue().isJsonPrimitive() && s.getValue().getAsJsonPrimitive().isNumber()) {
                        // bare number inside scalar block defaults to >=
                        scalarEntries.add(new ScalarEntry(s.getKey(), Op.GTE, s.getValue().getAsFloat(), 0f));
                    }
                }
                continue;
            }

            // Scalar signal: declared scalar key — bare number or operator object.
            if (isScalarKey.test(rawKey)) {
                // A declared scalar key whose value is a string, boolean or array is not dropped
                // here; it falls through to the enum and boolean handling below.
                if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
                    scalarEntries.add(new ScalarEntry(rawKey, Op.GTE, value.getAsFloat(), 0f));
                    continue;
                } else if (value.isJsonObject()) {
                    scalarEntries.add(ScalarEntry.parse(rawKey, value.getAsJsonObject()));
                    continue;
                }
            }

            // A trailing "In" is stripped, so "biomeIn" and "biome" constrain the same signal. If
            // both appear, both entries are kept and both must match.
            String key = rawKey.endsWith("In") ? rawKey.substring(0, rawKey.length() - 2) : rawKey;

            if (value.isJsonPrimitive()) {
                if (value.getAsJsonPrimitive().isBoolean()) {
                    boolEntries.add(new BoolEntry(key, value.getAsBoolean()));
                } else {
                    // Numbers become one-value enum sets via their string form, so 3 must match
                    // the enum value "3". A JSON null matches no branch and is ignored.
                    enumEntries.add(new EnumEntry(key, Set.of(value.getAsString())));
                }
            } else if (value.isJsonArray()) {
                JsonArray arr = value.getAsJsonArray();
                Set<String> s = new LinkedHashSet<>();
                // An empty array gives an empty set, which no value can match. Duplicate values
                // collapse. A nested array or object element makes getAsString throw.
                for (JsonElement el : arr) s.add(el.getAsString());
                enumEntries.add(new EnumEntry(key, Set.copyOf(s)));
            } else if (value.isJsonObject()) {
                // an operator object under any other key is read as a scalar condition
                scalarEntries.add(ScalarEntry.parse(key, value.getAsJsonObject()));
            }
        }

        // Immutable copies let one parsed predicate be shared and tested from anywhere.
        return new AnimationPredicate(List.copyOf(enumEntries), List.copyOf(boolEntries),
                List.copyOf(scalarEntries), notPredicate);
    }

    /**
     * The set of values this predicate allows for the given enum key, or null
     * when the key isn't part of it.
     */
    public Set<String> enumChoices(String key) {
        // Returns the first entry for the key only, although test() checks every entry that names
        // it.
        for (EnumEntry e : enumEntries) if (e.key().equals(key)) return e.allowedValues();
        return null;
    }

    /** True if the body's current context matches every constraint in this segment. */
    public boolean test(SignalView signals) {
        // Every constraint must hold, and a signal reported as null fails. Inside the nested
        // "not", that same rule makes the nested test fail, so the outer predicate can pass.
        for (EnumEntry e : enumEntries) {
            String val = signals.enumValue(e.key());
            if (val == null || !e.allowedValues().contains(val)) return false;
        }
        for (BoolEntry b : boolEntries) {
            Boolean val = signals.boolValue(b.key());
            if (val == null || val != b.required()) return false;
        }
        for (ScalarEntry s : scalarEntries) {
            Float val = signals.scalarValue(s.key());
            if (val == null || !s.test(val)) return false;
        }
        // The negation is checked last, so it can only veto a body that already matches everything
        // else.
        if (notPredicate != null && notPredicate.test(signals)) return false;
        return true;
    }

    // -------------------------------------------------------------------------
    // Inner types
    // -------------------------------------------------------------------------

    private enum Op { GT, GTE, LT, LTE, EQ, BETWEEN }

    /**
     * A scalar condition: key op value (or key between a and b).
     *
     * <p>Parses self-describing JSON objects. Supported shapes:
     * <ul>
     *   <li>{@code {"between": [a, b]}} or {@code {"min": a, "max": b}} → inclusive range</li>
     *   <li>{@code {"min": a}} → >= a</li>
     *   <li>{@code {"max": a}} → <= a</li>
     *   <li>{@code {">=": a}} / {@code {"gte": a}} → >= a</li>
     *   <li>{@code {">": a}} / {@code {"gt": a}} → > a</li>
     *   <li>{@code {"<=": a}} / {@code {"lte": a}} → <= a</li>
     *   <li>{@code {"<": a}} / {@code {"lt": a}} → < a</li>
     *   <li>{@code {"==": a}} / {@code {"eq": a}} → == a (epsilon 1e-4)</li>
     * </ul>
     *
     * <p>Bare-number values default to {@code >=} and are handled in
     * {@link AnimationPredicate#parse} before reaching this method.</p>
     */
    private record ScalarEntry(String key, Op op, float a, float b) {
        static ScalarEntry parse(String key, JsonObject o) {
            // The array needs at least two elements, and elements past the second are ignored.
            if (o.has("between") && o.get("between").isJsonArray()) {
                JsonArray arr = o.getAsJsonArray("between");
                return new ScalarEntry(key, Op.BETWEEN, arr.get(0).getAsFloat(), arr.get(1).getAsFloat());
            }
            // Keys are checked in this fixed order and the first recognised one wins. For example,
            // {"min": 1, "<": 5} reads only min, as >= 1.
            if (o.has("min") && o.has("max")) {
                return new ScalarEntry(key, Op.BETWEEN, o.get("min").getAsFloat(), o.get("max").getAsFloat());
            }
            if (o.has("min")) return new ScalarEntry(key, Op.GTE, o.get("min").getAsFloat(), 0f);
            if (o.has("max")) return new ScalarEntry(key, Op.LTE, o.get("max").getAsFloat(), 0f);
            if (o.has(">="))  return new ScalarEntry(key, Op.GTE, o.get(">=").getAsFloat(), 0f);
            if (o.has("gte")) return new ScalarEntry(key, Op.GTE, o.get("gte").getAsFloat(), 0f);
            if (o.has(">"))   return new ScalarEntry(key, Op.GT,  o.get(">").getAsFloat(),  0f);
            if (o.has("gt"))  return new ScalarEntry(key, Op.GT,  o.get("gt").getAsFloat(),  0f);
            if (o.has("<="))  return new ScalarEntry(key, Op.LTE, o.get("<=").getAsFloat(), 0f);
            if (o.has("lte")) return new ScalarEntry(key, Op.LTE, o.get("lte").getAsFloat(), 0f);
            if (o.has("<"))   return new ScalarEntry(key, Op.LT,  o.get("<").getAsFloat(),  0f);
            if (o.has("lt"))  return new ScalarEntry(key, Op.LT,  o.get("lt").getAsFloat(), 0f);
            if (o.has("=="))  return new ScalarEntry(key, Op.EQ,  o.get("==").getAsFloat(), 0f);
            if (o.has("eq"))  return new ScalarEntry(key, Op.EQ,  o.get("eq").getAsFloat(), 0f);
            // fallback: >= negative infinity, i.e. only requires the signal to be present
            return new ScalarEntry(key, Op.GTE, Float.NEGATIVE_INFINITY, 0f);
        }

        boolean test(float x) {
            return switch (op) {
                case GT      -> x >  a;
                // A NaN signal fails every operator, since all comparisons with NaN are false.
                case GTE     -> x >= a;
                case LT      -> x <  a;
                case LTE     -> x <= a;
                // Tolerance is absolute, e.g. 0.10005 matches {"==": 0.1}, but 0.1002 does not.
                case EQ      -> Math.abs(x - a) < 1e-4f;
                // Inclusive on both ends. If a > b, no value can match.
                case BETWEEN -> x >= a && x <= b;
            };
        }
    }

    /** An enum key with the set of values that activate this segment. */
    private record EnumEntry(String key, Set<String> allowedValues) {}

    /** A boolean key with the required value (true or false). */
    private record BoolEntry(String key, boolean required) {}
}
