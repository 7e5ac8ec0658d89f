package net.lannefen.liberanimalium.config;

/**
 * The wind physics' tuning values, read through one replaceable {@link Source} so they
 * can be supplied from elsewhere without touching the code that reads them.
 */
public final class WindSettings {
    /**
     * Static-only holder for the installed source.
     */
    private WindSettings() {}

    /** The wind's tuning values.
     *
     * <p>{@code fullStrength} is the share-curve's top: at or past it {@code share}
     * returns 1. {@code taper} is the curve's shape — below that top the share rises as
     * {@code (strength/full)^taper}, and the default {@code 2.0} gives a quarter of the
     * share at the midpoint. {@code flight} through {@code attacks} are per-input
     * multipliers (1.0 leaves an input untouched), and {@code enabled} turns the wind off.
     */
    public interface Source {
        /** Whether the wind acts at all. */
        default boolean enabled() { return true; }

        /** The strength at which the share tops out. */
        default double fullStrength() { return 1.15; }

        /** The share-curve's shape before the top: the share is
         * {@code (strength/full)^taper} — {@code 1.0} a straight ramp. */
        default double taper() { return 2.0; }

        /** Multiplier for the flight input. */
        default double flight() { return 1.0; }

        /** Multiplier for the lean input. */
        default double lean() { return 1.0; }

        /** Multiplier for the sway input. */
        default double sway() { return 1.0; }

        /** Multiplier for the membranes input. */
        default double membranes() { return 1.0; }

        /** Multiplier for the attacks input. */
        default double attacks() { return 1.0; }
    }

    /** The built-in defaults. */
    private static final Source DEFAULTS = new Source() {};

    /** The current source; volatile so a swap is seen by every reading thread. */
    private static volatile Source host = DEFAULTS;

    /** Installs a source; {@code null} restores the defaults. */
    public static void install(Source source) { host = source == null ? DEFAULTS : source; }

    /** The current source. */
    public static Source now() { return host; }

    /** The share of a disturbance of the given strength that the wind acts on.
     *
     * <p>0 when the wind is disabled or the strength is not positive; 1 at or past
     * {@link Source#fullStrength() full strength} (or when full strength is not positive);
     * otherwise {@code (strength/full)^taper}, with a negative taper treated as 0. */
    public static double share(double strength) {
        // Reads host once, so an install running on another thread cannot mix two sources within
        // one call.
        Source s = host;
        // Written as !(strength > 0) so NaN also gives 0, as zero and negative strengths do.
        if (!s.enabled() || !(strength > 0.0)) return 0.0;
        double full = s.fullStrength();
        // A zero, negative or NaN full strength returns 1 before it can be used as a divisor.
        if (!(full > 0.0) || strength >= full) return 1.0;

        // With strength 0.575, full 1.15 and taper 2: 0.5^2 = 0.25. A negative taper clamps to 0,
        // and since x^0 = 1, any positive strength then gets the whole share.
        return Math.pow(strength / full, Math.max(0.0, s.taper()));
    }
}
