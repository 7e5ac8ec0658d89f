package net.lannefen.liberanimalium.fauna.core;

import java.util.function.DoubleSupplier;

/**
 * One decision constant, a named key in the mind sheet. Declare with
 * {@code static final MindValue X = MindValue.of("path.name", fallback)}
 * or {@code of("path.name", () -> FORMULA)}. Where the sheet does not set the
 * key, the supplier answers.
 */
public final class MindValue {

    /** Null for an anonymous formula that owns no sheet line. */
    final String key;
    /**
     * Position in the registration list and in every resolved array; -1 for a derived value.
     */
    final int index;
    private final DoubleSupplier supplier;
    /** Lazily filled from the supplier unless a line was declared. */
    private volatile MindSheet.Entry fallback;
    /** The central sheet's entry for this key, set when the sheet installs. */
    volatile MindSheet.Entry central;

    MindValue(String key, int index, DoubleSupplier fallback) {
        this(key, index, fallback, null);
    }

    MindValue(String key, int index, DoubleSupplier fallback, MindSheet.Entry preset) {
        this.key = key;
        this.index = index;
        this.supplier = fallback;
        this.fallback = preset;
    }

    /** Constant default for {@code key}. */
    public static MindValue of(String key, double fallback) {
        // A second call with the same key returns the first value and ignores this fallback.
        return MindSheet.register(key, () -> fallback);
    }

    /** Formula default, evaluated where the sheet is unset. */
    public static MindValue of(String key, DoubleSupplier fallback) {
        return MindSheet.register(key, fallback);
    }

    /**
     * A line from {@code lo} to {@code hi} placed by the named temper trait or
     * by {@code stat:NAME} for a stat. Low input stands at {@code lo}, high
     * input at {@code hi}. An input the sheet does not know is read at the
     * line's centre. Read at a given input with {@link #at(float)}.
     */
    public static MindValue line(String key, String by, double lo, double hi) {
        return MindSheet.line(key, by, lo, hi);
    }

    /** This line at a supplied input in 0..1 rather than the entity's own. */
    public float at(float input) {
        return (float) MindSheet.readAt(this, input);
    }

    /** A line's ends: the value at input 0 and at input 1. */
    public float lo() {
        return (float) MindSheet.end(this, false);
    }

    public float hi() {
        return (float) MindSheet.end(this, true);
    }

    /** An unstored formula, never in the sheet. */
    public static MindValue derived(DoubleSupplier formula) {
        // Not registered, so it has no sheet entry and every read evaluates the formula anew.
        return new MindValue(null, -1, formula);
    }

    boolean isDerived() {
        return key == null;
    }

    double formula() {
        return supplier.getAsDouble();
    }

    /**
     * The supplier runs once, on first need, and its answer is kept. A formula default is
     * therefore frozen at that first reading.
     */
    MindSheet.Entry fallback() {
        MindSheet.Entry e = fallback;
        if (e == null) {
            e = MindSheet.Entry.of(supplier.getAsDouble());
            fallback = e;
        }
        return e;
    }

    MindSheet.Entry current() {
        // A central sheet entry always wins over the default.
        MindSheet.Entry c = central;
        return c != null ? c : fallback();
    }

    // ---- reading the number ----

    /**
     * The number, resolved by the current scope (the entity's profile and
     * inputs) or, outside a scope, by the central sheet at input 0.5.
     */
    public float f() {
        return (float) MindSheet.read(this);
    }

    public double d() {
        return MindSheet.read(this);
    }

    public int i() {
        // Math.round rounds halves upward: 2.5 gives 3 and -2.5 gives -2.
        return (int) Math.round(MindSheet.read(this));
    }

    public long l() {
        return Math.round(MindSheet.read(this));
    }

    public String key() {
        return key;
    }

    @Override
    public String toString() {
        // Reads through f(), so the text depends on the scope active on the calling thread.
        return (key == null ? "derived" : key) + "=" + f();
    }
}
