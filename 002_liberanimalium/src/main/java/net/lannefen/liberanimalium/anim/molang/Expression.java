package net.lannefen.liberanimalium.anim.molang;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mod.azure.azurelib.core.molang.MolangParser;
import mod.azure.azurelib.core.molang.expressions.MolangCompoundValue;
import mod.azure.azurelib.core.molang.expressions.MolangValue;

/**
 * A Molang expression compiled once, with the {@code query.*} references it makes found by
 * scanning the source.
 *
 * <p>{@code parseExpression} can return {@code ZERO} instead of throwing when it fails, so a
 * broken expression would look like a legitimate 0. {@link #parse} spots that exact instance and
 * records an error instead, leaving the expression invalid.
 */
public final class Expression {

    /** {@code query.<name>} - names are alphanumeric plus {@code _}. */
    private static final Pattern QUERY = Pattern.compile("\\bquery\\.([a-zA-Z_][a-zA-Z0-9_]*)");

    /** The short form {@code q.}, rewritten to {@code query.} before parsing and scanning. */
    private static final Pattern SHORT_PREFIX = Pattern.compile("\\bq\\.");

    private final String source;
    /** {@code null} when the source is blank (absent) or failed to parse. */
    private final MolangValue value;
    private final List<String> queries;
    /** Why this expression is invalid, for the report; {@code null} when it parsed cleanly or is absent. */
    private final String error;

    private Expression(String source, MolangValue value, List<String> queries, String error) {
        this.source = source;
        this.value = value;
        this.queries = queries;
        this.error = error;
    }

    /** Parses an expression. A blank source is absent and evaluates to the fallback. */
    public static Expression parse(String source) {
        if (source == null || source.isBlank()) {
            // A blank or null source is kept as given. present() is then false and eval returns
            // the fallback.
            return new Expression(source, null, List.of(), null);
        }
        // the short form is rewritten first; the original source is kept as written
        String normalised = SHORT_PREFIX.matcher(source).replaceAll("query.");
        // Parsing and scanning both use the lower-cased text, so the recorded query names are
        // always lower case.
        String lower = normalised.toLowerCase(Locale.ROOT);
        List<String> queries = new ArrayList<>();
        Matcher m = QUERY.matcher(lower);
        while (m.find()) queries.add(m.group(1));
        try {
            MolangValue value = MolangParser.parseExpression(lower);
            // a failure can come back as the parser's ZERO instance rather than a throw
            if (defaulted(value)) {
                // The query names are kept even though the expression is invalid.
                return new Expression(source, null, List.copyOf(queries),
                        "could not parse (the parser logged it and defaulted it to 0)");
            }
            return new Expression(source, value, List.copyOf(queries), null);
        } catch (RuntimeException e) {
            // Some exceptions carry no message, so the class name stands in for it.
            String why = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            return new Expression(source, null, List.copyOf(queries), "could not parse (" + why + ")");
        }
    }

    /**
     * Whether the parser returned its default rather than parsing anything - either directly or
     * as one of the statements of a compound value.
     */
    private static boolean defaulted(MolangValue value) {
        // This is an identity test against the parser's shared ZERO instance.
        if (value == MolangParser.ZERO) return true;
        if (value instanceof MolangCompoundValue compound) {
            // Only the top-level statements of a compound are checked.
            for (MolangValue statement : compound.values) {
                if (statement == MolangParser.ZERO) return true;
            }
        }
        return false;
    }

    /** True when this expression has a non-blank source. */
    public boolean present() {
        return source != null && !source.isBlank();
    }

    public boolean valid() {
        return value != null;
    }

    /** Why it failed to parse, or {@code null}. */
    public String error() {
        return error;
    }

    public String source() {
        return source;
    }

    public List<String> queries() {
        return queries;
    }

    public double eval() {
        return eval(0);
    }

    /** Evaluates against the currently bound variables, or returns {@code fallback} if invalid or it throws. */
    public double eval(double fallback) {
        // Absent and invalid expressions both return the fallback.
        if (value == null) return fallback;
        try {
            // Reads whatever the namespaces are bound to at this moment, so bind before calling.
            return value.get();
        } catch (RuntimeException e) {
            return fallback;
        }
    }

}
