package net.lannefen.liberanimalium.anim.molang;

import java.util.List;
import java.util.Locale;

import mod.azure.azurelib.core.molang.MolangParser;

import net.lannefen.liberanimalium.anim.api.SignalView;

/**
 * Binds the {@code query.*} MoLang namespace to a {@link SignalView}, so expressions can read
 * live signals through {@code query.<signal>}.
 *
 * <p>The parser's variables are a static global, so this class owns the one binding: call
 * {@link #bind} before evaluating and bind {@code null} to release it.
 */
public final class AnimQueries {

    public static final String PREFIX = "query.";

    /**
     * Volatile, so a bind on one thread is seen by getters evaluated on another.
     */
    private static volatile SignalView current;

    private AnimQueries() {}

    /** The signal names registered at the last {@link #install}. */
    private static volatile List<String> installed = List.of();

    /**
     * Registers {@code query.<name>} for every given signal. Does nothing when the list equals
     * the one installed last.
     *
     * <p>The getter reads {@link #current} when the expression is <em>evaluated</em>, not when
     * it is parsed.
     */
    public static synchronized void install(List<String> signalNames) {
        // List equality is order-sensitive, so the same names in another order register again.
        // Names from an earlier install are never removed from the parser here.
        if (signalNames.equals(installed)) return;
        MolangParser parser = MolangParser.INSTANCE;
        for (String name : signalNames) {
            String key = PREFIX + name.toLowerCase(Locale.ROOT);
            // The key is lower-cased, but the view is asked with the name as given.
            parser.setValue(key, () -> {
                SignalView view = current;
                if (view == null) return 0d;
                // an absent signal reads 0, not a throw
                Float value = view.scalarValue(name);
                return value == null ? 0d : value.doubleValue();
            });
        }
        // Recorded only after every key is registered. isInstalled and installed() reflect this
        // latest list alone.
        installed = List.copyOf(signalNames);
    }

    /** Points {@code query.*} at a view's signals; {@code null} makes every query read 0. */
    public static void bind(SignalView view) {
        current = view;
    }

    /** The view reads are currently bound to. */
    public static SignalView bound() {
        return current;
    }

    /** Whether {@code query.<name>} is among the installed signals, ignoring case. */
    public static boolean isInstalled(String queryName) {
        // The prefix is stripped only when written in lower case; the name comparison after it
        // ignores case.
        String bare = queryName.startsWith(PREFIX)
                ? queryName.substring(PREFIX.length()) : queryName;
        for (String name : installed) {
            if (name.equalsIgnoreCase(bare)) return true;
        }
        return false;
    }

    /** Every signal name currently installed. */
    public static List<String> installed() {
        return installed;
    }
}
