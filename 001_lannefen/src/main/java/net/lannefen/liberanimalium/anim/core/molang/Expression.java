package net.lannefen.liberanimalium.anim.core.molang;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One parsed Molang expression: the source text, the compiled value (if it parsed), the
 * {@code query.} names it reads and the parse error, if any.
 */
public final class Expression {

	/** {@code query.name} (the Molang query namespace). */
	private static final Pattern QUERY = Pattern.compile("\\bquery\\.([a-zA-Z_][a-zA-Z0-9_]*)");
	/** The {@code q.} shorthand for {@code query.} (Molang accepts both — resolve to one query space). */
	private static final Pattern SHORT_PREFIX = Pattern.compile("\\bq\\.");

	private final String source;
	private final Molang.Value value;
	private final List<String> queries;
	private final String error;

	private Expression(String source, Molang.Value value, List<String> queries, String error) {
		this.source = source;
		this.value = value;
		this.queries = queries;
		this.error = error;
	}

	/** Parse {@code source}; a blank/missing expression is absent without an error, a parse failure records {@link #error()}. */
	public static Expression parse(String source) {
		// The raw source, null or blank, is kept so present() reports false and error() stays
		// null.
		if (source == null || source.isBlank()) return new Expression(source, null, List.of(), null);
		// Replace q. before lower-casing so identifiers match the lower-case keys AnimQueries
		// installs; \b leaves "seq.x" alone.
		String normalised = SHORT_PREFIX.matcher(source).replaceAll("query.").toLowerCase(Locale.ROOT);
		List<String> queries = new ArrayList<>();
		Matcher m = QUERY.matcher(normalised);
		while (m.find()) queries.add(m.group(1));
		try {
			Molang.Value value = Molang.parseExpression(normalised);
			// Keeps the caller's text, not the normalised form, for source().
			return new Expression(source, value, List.copyOf(queries), null);
		} catch (RuntimeException e) {
			// Some exceptions carry no message; the class name keeps the error readable.
			String why = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
			return new Expression(source, null, List.copyOf(queries), "could not parse (" + why + ")");
		}
	}

	/** True when there is expression text to evaluate. */
	public boolean present() {
		return source != null && !source.isBlank();
	}

	/** True when there is expression text that parsed. */
	public boolean valid() {
		return value != null;
	}

	/** The parse error, or null when absent or valid. */
	public String error() {
		return error;
	}

	/** The raw source text (or null when absent). */
	public String source() {
		return source;
	}

	/** The {@code query.} names this expression reads (lower-cased). */
	public List<String> queries() {
		return queries;
	}

	/** Evaluate, defaulting to 0 when absent or the source didn't parse. */
	public double eval() {
		return eval(0D);
	}

	/** Evaluate, returning {@code fallback} when absent, unparseable or when evaluation throws. */
	public double eval(double fallback) {
		if (value == null) return fallback;
		try {
			// Value is re-read on every call, so query-backed and random parts can differ between
			// evaluations.
			return value.get();
		} catch (RuntimeException e) {
			return fallback;
		}
	}
}
