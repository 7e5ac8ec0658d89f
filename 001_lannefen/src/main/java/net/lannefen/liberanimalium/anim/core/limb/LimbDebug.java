package net.lannefen.liberanimalium.anim.core.limb;

import java.util.Locale;
import java.util.function.Consumer;

/**
 * Process-wide development tunables for the limb solver. {@code info} and
 * {@code warning} are no-op consumers until replaced.
 */
public final class LimbDebug {
    private LimbDebug() {}

    /**
     * volatile makes a write visible to other threads. Each field is independent, so a group of
     * them does not change together atomically.
     */
    public static volatile Consumer<String> info = line -> {};
    public static volatile Consumer<String> warning = line -> {};

    /** Enables solver logging. */
    public static volatile boolean log = false;
    /** Constant added to the distance input. */
    public static volatile float forceDelta = 0f;
    /** Suppress all solve writes. */
    public static volatile boolean noWrite = false;
    /** Body-share override: {@code NaN} = default, else forced. */
    public static volatile float poseShare = Float.NaN;
    /** Footprint repositioning. */
    public static volatile boolean shift = true;

    /** The foot planting mode. */
    public static volatile Plant plant = Plant.TERRAIN;

    /** Foot planting modes for {@link #plant}. */
    public enum Plant {
        OFF, TERRAIN, ALWAYS
    }

    /** Reset every development knob to its default. */
    public static void reset() {
        log = false;
        forceDelta = 0f;
        noWrite = false;
        poseShare = Float.NaN;
        shift = true;
        plant = Plant.TERRAIN;
        // reset also turns Smoothing back on.
        Smoothing.on = true;
    }

    /** Emit a formatted report line through {@link #info} (Locale-safe). */
    static void say(String format, Object... args) {
        // Removing %n keeps each report to one line. Locale.ROOT fixes the decimal separator to
        // '.'.
        info.accept(String.format(Locale.ROOT, format.replace("%n", ""), args));
    }
}
