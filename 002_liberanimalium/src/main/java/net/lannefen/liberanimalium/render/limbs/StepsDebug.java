/*
 * Holds global debug switches for foot stepping. Each is volatile, so a change made on one thread
 * is seen by readers on another. reset restores every default and also turns Smoothing back on.
 */
package net.lannefen.liberanimalium.render.limbs;

import java.util.Locale;

import net.lannefen.liberanimalium.anim.rig.Smoothing;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class StepsDebug {

    private StepsDebug() {}

    static final Logger LOGGER = LoggerFactory.getLogger("STEPS");

    public static volatile boolean log = false;
    public static volatile float forceDelta = 0f;
    public static volatile boolean noWrite = false;
    public static volatile float poseShare = Float.NaN;
    public static volatile boolean shift = true;

    public enum Plant { OFF, TERRAIN, ALWAYS }
    public static volatile Plant plant = Plant.TERRAIN;

    public static void reset() {
        log = false;
        forceDelta = 0f;
        noWrite = false;
        poseShare = Float.NaN;
        shift = true;
        plant = Plant.TERRAIN;
        Smoothing.on = true;
    }

    static void say(String format, Object... args) {
        // Any %n is stripped before formatting so a message stays on one log line; the formatting
        // runs even when debug logging is off.
        LOGGER.debug(String.format(java.util.Locale.ROOT, format.replace("%n", ""), args));
    }
}
