package net.lannefen.liberanimalium.platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.NOPLogger;

/**
 * Debug-gated logging. When the debug class is absent, every logger handed out is SLF4J's shared
 * {@code NOP_LOGGER}, so no call site needs editing.
 *
 * <p>The probe checks for the debug class by <em>name</em> without initialising it, so a missing
 * class never surfaces as a {@code NoClassDefFoundError}.
 */
public final class Logs {

    /** Whether the debug command class can be found on the classpath. */
    private static final boolean DEV =
            present("net.lannefen.liberanimalium.fauna.debug.FaunaCommand");

    /** Keeps class references so {@link #get()} can name the class that called it. */
    private static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    private Logs() {}

    private static boolean present(String name) {
        try {
            // Passing false locates the class without running its static initialiser. Using this
            // class's loader searches the same classpath the library was loaded from.
            Class.forName(name, false, Logs.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException absent) {
            return false;
        }
    }

    /** {@code true} when the debug class is present. */
    public static boolean dev() {
        return DEV;
    }

    /**
     * A logger named for the calling class (dev) or the shared no-op logger (release). For {@code
     * static final X LOGGER = Logs.get();} the caller resolves to {@code X} itself.
     */
    public static Logger get() {
        // In release every call returns the same no-op logger, and the stack walker is never
        // consulted.
        if (!DEV) return NOPLogger.NOP_LOGGER;
        // getCallerClass is the class whose code called get(). From a static initialiser, that is
        // the class being initialised.
        return LoggerFactory.getLogger(WALKER.getCallerClass());
    }

    /** A logger for an explicit owner (dev) or the shared no-op logger (release). */
    public static Logger get(Class<?> owner) {
        return DEV ? LoggerFactory.getLogger(owner) : NOPLogger.NOP_LOGGER;
    }

    /** A logger for a literal name (dev) or the shared no-op logger (release). */
    public static Logger get(String name) {
        return DEV ? LoggerFactory.getLogger(name) : NOPLogger.NOP_LOGGER;
    }
}
