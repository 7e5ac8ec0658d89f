package net.lannefen.liberanimalium.anim.molang;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The {@code springs} and {@code channels} sections of an animation controller, parsed and
 * validated against the model's vocabularies, so a bad reference is reported at load rather
 * than read as {@code 0} in play.
 * <h3>{@code springs}</h3>
 * A spring is a damped oscillator following a Molang target:
 *
 * <pre>{@code
 * "springs": {
 *   "yaw_lag": {
 *     "target": "-query.body_y_rotation",
 *     "frequency": 2.0,
 *     "damping": 0.5,
 *     "limit": 0.6
 *   }
 * }
 * }</pre>
 *
 * From a Molang expression a spring is read as {@code spring.<name>}.
 * <h3>{@code channels}</h3>
 * Expressions keyed {@code <bone>.<dof>}, each driving one degree of freedom of a bone:
 *
 * <pre>{@code
 * "channels": {
 *   "right_arm.z": "-spring.yaw_lag"
 * }
 * }</pre>
 */
public final class SpringChannelSpec {

    /** The namespace springs are read from: {@code spring.<name>}. */
    public static final Namespace SPRINGS = new Namespace("spring.");

    /** The highest frequency a spring is clamped to. */
    public static final float MAX_FREQUENCY_HZ = 10f;

    /** The highest damping a spring is clamped to. */
    public static final float MAX_DAMPING = 4f;

    /** Writes a value as a JSON string, quotes and all. */
    private static final Gson STRINGS = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * Lower case only, so "Yaw_Lag" is rejected rather than folded.
     */
    private static final Pattern NAME = Pattern.compile("[a-z_][a-z0-9_]*");
    /** {@code <name>.<name>} with nothing before it to make it something else. */
    private static final Pattern DOTTED =
            Pattern.compile("(?<![\\w.])([a-z_][a-z0-9_]*)\\.([a-z_][a-z0-9_]*)");
    /** The short form {@code q.} of {@code query.}. */
    private static final Pattern SHORT_QUERY = Pattern.compile("\\bq\\.");

    /** The keys a spring may carry, for the typo check. */
    private static final Set<String> SPRING_KEYS = Set.of("target", "frequency", "damping", "limit");

    /**
     * A named spring: a Molang target pulled along by a damped oscillator, so it arrives rather
     * than appears. {@code target} may read other springs through {@code spring.*}.
     */
    public static final class Spring {
        public final String name;
        /** Replaced on edit, so do not cache it. */
        private Expression target;
        /** Oscillation frequency, in Hz. */
        public float frequency;
        /** 1 critical, below overshoots, at/above 1 settles without swinging past. */
        public float damping;
        /** The largest magnitude the value may reach; 0 for no bound. */
        public float limit;

        public Spring(String name, String target, float frequency, float damping, float limit) {
            this.name = name;
            this.target = Expression.parse(target);
            this.frequency = frequency;
            this.damping = damping;
            this.limit = limit;
        }

        /** The compiled target. */
        public Expression target() {
            return target;
        }

        /** The target's source, for the GUI and for saving. */
        public String targetSource() {
            return target.source() == null ? "" : target.source();
        }

        /** Replaces the target, recompiling it. */
        public void setTarget(String source) {
            this.target = Expression.parse(source);
        }
    }

    /**
     * One degree of freedom being driven - the bone it lands on and the Molang expression that
     * drives it.
     */
    public static final class Channel {
        public final String bone;
        public final String dof;
        /** Replaced on edit, so do not cache it. */
        private Expression expression;

        public Channel(String bone, String dof, String source) {
            this.bone = bone;
            this.dof = dof;
            this.expression = Expression.parse(source);
        }

        /** The {@code <bone>.<dof>} key this channel answers to. */
        public String key() {
            return key(bone, dof);
        }

        public static String key(String bone, String dof) {
            return bone + "." + dof;
        }

        /** The compiled expression. */
        public Expression expression() {
            return expression;
        }

        /** The expression's source, for the GUI and for saving. */
        public String source() {
            return expression.source() == null ? "" : expression.source();
        }

        /** Replaces the expression, recompiling it. */
        public void setSource(String source) {
            this.expression = Expression.parse(source);
        }
    }

    /**
     * A variables namespace handed in so that references under {@code prefix} can be checked
     * against the names it knows, rather than silently reading 0 for a typo.
     */
    public record Vars(String prefix, Predicate<String> known, String hint) {
        public static Vars of(String prefix, Enum<?>[] values) {
            List<String> keys = new ArrayList<>();
            for (Enum<?> v : values) keys.add(v.name().toLowerCase(Locale.ROOT));
            return new Vars(prefix, keys::contains, String.join(" ", keys));
        }
    }

    /**
     * Everything a channel key and an expression are checked against, bundled so adding a
     * namespace does not change every call site.
     */
    public record Names(
            Predicate<String> bone, String boneHint,
            Predicate<String> dof, String dofHint,
            List<Vars> vars,
            /** {@code query.*} - the signals the body publishes. */
            Predicate<String> query
    ) {}

    /** No springs, no channels. */
    public static final SpringChannelSpec EMPTY = new SpringChannelSpec();

    /** The springs, by name, in declaration order. */
    public final LinkedHashMap<String, Spring> springs = new LinkedHashMap<>();
    /** The channels, by {@code <bone>.<dof>}. */
    public final LinkedHashMap<String, Channel> channels = new LinkedHashMap<>();

    /** Problems found while parsing, kept so {@link #validate} can put them first. */
    private final List<String> structural = new ArrayList<>();
    private final List<String> report = new ArrayList<>();
    /**
     * The defaults accept every bone, dof and query. With no Vars, any other prefix is reported as
     * unbound.
     */
    private Names names = new Names(b -> true, "", d -> true, "", List.of(), q -> true);

    public boolean isEmpty() {
        return springs.isEmpty() && channels.isEmpty();
    }

    /**
     * Parses the two sections. {@code names} is everything keys and references are checked
     * against - the caller holds the vocabularies, since they belong to the model.
     */
    public static SpringChannelSpec parse(JsonObject json, Names names) {
        SpringChannelSpec spec = new SpringChannelSpec();
        spec.names = names;
        if (json == null) return spec;

        if (json.has("springs") && json.get("springs").isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("springs").entrySet()) {
                String name = e.getKey();
                // the name becomes a Molang variable, so it has to be a valid one
                if (!NAME.matcher(name).matches()) {
                    spec.structural.add("springs: '" + name + "' is not a valid name (lower case, digits, _)");
                    continue;
                }
                if (!e.getValue().isJsonObject()) {
                    spec.structural.add("springs." + name + ": not an object");
                    continue;
                }
                JsonObject s = e.getValue().getAsJsonObject();
                for (String k : s.keySet()) {
                    if (!SPRING_KEYS.contains(k)) {
                        spec.structural.add("springs." + name + ": unknown key '" + k + "'");
                    }
                }
                if (s.has("target") && !s.get("target").isJsonPrimitive()) {
                    spec.structural.add("springs." + name + ".target: not a string");
                    continue;
                }
                // A spring without a target follows 0.
                String target = s.has("target") ? s.get("target").getAsString() : "0";
                // clamped rather than rejected, and reported
                float frequency = spec.clamp("springs." + name + ".frequency",
                        spec.number(s, "frequency", 2f), 0.05f, MAX_FREQUENCY_HZ);
                float damping = spec.clamp("springs." + name + ".damping",
                        spec.number(s, "damping", 0.5f), 0f, MAX_DAMPING);
                // A negative limit becomes 0, which means no bound. This is not reported.
                float limit = Math.max(0f, spec.number(s, "limit", 0f));

                spec.springs.put(name, new Spring(name, target, frequency, damping, limit));
                // SPRINGS is static and shared by every controller. Each parsed name stays
                // registered, including names from other specs, and registration happens before
                // validate runs.
                SPRINGS.installName(name);
            }
        }

        if (json.has("channels") && json.get("channels").isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("channels").entrySet()) {
                String key = e.getKey();
                // The last dot splits the key, so a bone name may itself contain dots. For
                // example, "a.b.z" gives bone "a.b" and dof "z".
                int dot = key.lastIndexOf('.');
                String bone = dot < 0 ? null : key.substring(0, dot);
                String dof = dot < 0 ? null : key.substring(dot + 1);
                // A key with no dot fails on the null bone, before the dof test is reached.
                if (bone == null || bone.isEmpty() || !names.bone().test(bone)
                        || !names.dof().test(dof)) {
                    spec.structural.add("channels: '" + key + "' is not <bone>.<dof> "
                            + "(bones: " + names.boneHint() + "; dofs: " + names.dofHint() + ")");
                    continue;
                }
                if (!e.getValue().isJsonPrimitive()) {
                    spec.structural.add("channels." + key + ": not a string");
                    continue;
                }
                // Each value is read as a string.
                spec.channels.put(key, new Channel(bone, dof, e.getValue().getAsString()));
            }
        }

        spec.validate();
        return spec;
    }

    /** Reads a number, reporting a non-number and using the fallback instead of throwing. */
    private float number(JsonObject o, String key, float fallback) {
        if (!o.has(key)) return fallback;
        try {
            return o.get(key).getAsFloat();
        } catch (RuntimeException ex) {
            // The message names only the key, not the spring it belongs to.
            structural.add("'" + key + "' is not a number");
            return fallback;
        }
    }

    /**
     * Brings {@code v} into {@code [lo, hi]}, and reports it when it had to; a non-finite value
     * becomes {@code lo}.
     */
    private float clamp(String what, float v, float lo, float hi) {
        // NaN fails both comparisons, so it always goes on to the clamp.
        if (v >= lo && v <= hi && Float.isFinite(v)) return v;
        // Any non-finite value becomes lo, including +Infinity, which becomes lo rather than hi.
        float c = Float.isFinite(v) ? Math.max(lo, Math.min(hi, v)) : lo;
        structural.add(what + " " + v + " is outside [" + lo + ", " + hi + "] - using " + c);
        return c;
    }

    /** What is wrong - structural problems first, the rest in the order they were found. */
    public List<String> report() {
        return report;
    }

    /**
     * Rebuilds the report: the structural problems, then every expression scanned for parse
     * errors and references to names that would read 0.
     */
    public void validate() {
        // Cleared first, so running validate again after edits does not repeat entries. The
        // structural list is fixed at parse and is not rebuilt by edits.
        report.clear();
        report.addAll(structural);
        for (Spring s : springs.values()) {
            check("springs." + s.name + ".target", s.target(), false);
        }
        for (Channel c : channels.values()) {
            check("channels." + c.key(), c.expression(), true);
        }
    }

    private void check(String where, Expression e, boolean isChannel) {
        // A blank expression has nothing to check and no error to report.
        if (!e.present()) return;
        if (!e.valid()) {
            report.add(where + ": " + e.error());
            return;
        }
        // rewrite the short form first, so q.<name> is checked like query.<name>
        String text = SHORT_QUERY.matcher(e.source().toLowerCase(Locale.ROOT)).replaceAll("query.");
        Matcher m = DOTTED.matcher(text);
        while (m.find()) {
            String prefix = m.group(1);
            String name = m.group(2);

            // 'math.sin(x)' is the function form; math.pi is a variable and takes no parentheses
            if (prefix.equals("math")) {
                int after = m.end();
                while (after < text.length() && text.charAt(after) == ' ') after++;
                // This reads as (followed by '(') or pi, so math.pi passes even when followed by
                // parentheses.
                if (after < text.length() && text.charAt(after) == '(' || name.equals("pi")) {
                    continue;
                }
                report.add(where + ": math." + name + " is not a function call or math.pi - this "
                        + "parser reads it as 0; write the number");
                continue;
            }

            if (prefix.equals("spring")) {
                // Only this spec's own springs count, which includes the spring being checked.
                if (!springs.containsKey(name)) {
                    report.add(where + ": spring." + name + " is not declared in springs (reads 0)");
                }
                continue;
            }

            // a known query is fine in a spring's target, but read directly by a channel it steps
            if (prefix.equals("query")) {
                if (!names.query().test(name)) {
                    report.add(where + ": query." + name
                            + " is not a signal the body publishes (reads 0)");
                } else if (isChannel) {
                    // This is reported even though the reference resolves, so the report can
                    // contain entries for a working channel.
                    report.add(where + ": reads query." + name + " directly - signals change twenty"
                                    + " times a second, so the bone will step; make it a spring's"
                                    + " target and read the spring");
                }
                continue;
            }

            // The first Vars with this prefix wins. Vars prefixes are compared without the
            // trailing dot, unlike Namespace prefixes.
            Vars vars = vars(prefix);
            if (vars == null) {
                report.add(where + ": '" + prefix + "." + name
                        + "' is not a name this engine binds (" + prefixes() + ") and reads 0");
                continue;
            }
            // The names tested here are already lower case, which matches the keys Vars.of builds.
            if (!vars.known().test(name)) {
                report.add(where + ": " + prefix + "." + name + " does not exist (reads 0); "
                        + prefix + ". names: " + vars.hint());
            }
        }
    }

    private Vars vars(String prefix) {
        for (Vars v : names.vars()) {
            if (v.prefix().equals(prefix)) return v;
        }
        return null;
    }

    private String prefixes() {
        // This list is only for the message. It mirrors the prefixes check treats as bound.
        StringBuilder sb = new StringBuilder("query., ");
        for (Vars v : names.vars()) sb.append(v.prefix()).append(".").append(", ");
        return sb.append("spring., math.").toString();
    }

    /** The springs serialised back out, the closing brace aligned to {@code indent}. */
    public String springsJson(String indent) {
        StringBuilder sb = new StringBuilder("{");
        int n = 0;
        for (Spring s : springs.values()) {
            // The first entry gets no comma, and the later ones each start with ",\n".
            sb.append(n++ == 0 ? "\n" : ",\n");
            // Names from parse need no escaping, since NAME admits only lower-case letters, digits
            // and _.
            sb.append(indent).append("  \"").append(s.name).append("\": { \"target\": ")
                    .append(STRINGS.toJson(s.targetSource()))
                    .append(", \"frequency\": ").append(num(s.frequency))
                    .append(", \"damping\": ").append(num(s.damping))
                    .append(", \"limit\": ").append(num(s.limit)).append(" }");
        }
        // An empty map writes "{}" on one line.
        return sb.append(n == 0 ? "}" : "\n" + indent + "}").toString();
    }

    /** The channels serialised back out, in insertion order. */
    public String channelsJson(String indent) {
        StringBuilder sb = new StringBuilder("{");
        int n = 0;
        for (Channel c : channels.values()) {
            sb.append(n++ == 0 ? "\n" : ",\n");
            sb.append(indent).append("  \"").append(c.key()).append("\": ").append(STRINGS.toJson(c.source()));
        }
        return sb.append(n == 0 ? "}" : "\n" + indent + "}").toString();
    }

    public static String num(float v) {
        // round to three decimals, then let BigDecimal print it without trailing zeros or exponent
        double r = Math.round(v * 1000.0) / 1000.0;
        // -0.0 == 0.0 holds, so this also catches the negative zero.
        if (r == 0.0) r = 0.0; // fold -0.0 to 0.0 so no spring saves as a negative zero
        // stripTrailingZeros turns 10 into 1E+1, and toPlainString prints it back as "10".
        String s = BigDecimal.valueOf(r).stripTrailingZeros().toPlainString();
        // always write a decimal point
        return s.contains(".") ? s : s + ".0";
    }
}
