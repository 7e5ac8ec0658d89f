package net.lannefen.liberanimalium.anim.molang;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.ToDoubleFunction;

import mod.azure.azurelib.core.molang.MolangParser;

/**
 * One Molang namespace - a prefix and the variables published under it - bound, for the
 * duration of a sample, to the values that were sampled.
 *
 * <p>The registered getters read the bound values when an expression is evaluated, not when it
 * is parsed, so binding a snapshot before evaluation is enough.
 */
public final class Namespace {

    /**
     * A shared empty array, so an unbound getter reads 0 without a null check.
     */
    private static final double[] NONE = new double[0];
    private static final ToDoubleFunction<String> NOTHING = name -> 0.0;

    public final String prefix;

    /** The keys already registered, so one is never registered twice. */
    private final Set<String> installed =
            ConcurrentHashMap.newKeySet();

    /** The sampled values, indexed by ordinal. Replaced wholesale per sample. */
    private volatile double[] values = NONE;
    /** Name lookups, for namespaces whose names are discovered rather than an enum's. */
    private volatile ToDoubleFunction<String> named = NOTHING;

    public Namespace(String prefix, Enum<?>... vars) {
        this.prefix = prefix;
        for (Enum<?> v : vars) {
            // The ordinal indexes the bound array, so callers must fill it in enum order. An
            // ordinal past the array's end reads 0.
            int i = v.ordinal();
            String key = prefix + v.name().toLowerCase(Locale.ROOT);
            // Recorded here too, so a later installName of the same name does not replace the
            // enum's getter.
            installed.add(key);
            MolangParser.INSTANCE.setValue(key, () -> {
                // Read the volatile field once, so the bounds check and the read use the same
                // array.
                double[] vals = values;
                return i < vals.length ? vals[i] : 0.0;
            });
        }
    }

    /**
     * Registers {@code prefix.<name>} reading a value by name, for names discovered from an
     * asset rather than fixed in an enum. A name already registered is skipped.
     */
    public void installName(String name) {
        // Only the name is lower-cased; the prefix is used as given.
        String key = name.toLowerCase(Locale.ROOT);
        // add returns false for a key already present. The concurrent set lets only one caller
        // register a given key.
        if (installed.add(prefix + key)) {
            // The lookup receives the lower-cased name, whatever case the caller used.
            MolangParser.INSTANCE.setValue(prefix + key, () -> named.applyAsDouble(key));
        }
    }

    /** Binds the values to read for the next evaluation(s). */
    public void bind(double[] current) {
        // Binding values leaves the name lookup as it was, and the other overload does the same in
        // reverse. Only unbind clears both.
        values = current != null ? current : NONE;
    }

    /** Binds a name lookup instead of positional values. */
    public void bind(ToDoubleFunction<String> current) {
        named = current != null ? current : NOTHING;
    }

    /** Clears both bindings, so every read returns 0. */
    public void unbind() {
        values = NONE;
        named = NOTHING;
    }
}
