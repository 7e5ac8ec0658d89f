package net.lannefen.liberanimalium.fauna.debug;

import java.util.UUID;

import net.lannefen.liberanimalium.platform.Logs;

import org.slf4j.Logger;

/**
 * A trace of taming: how an animal's standings toward a courter move.
 * <p>
 * The gate is {@link Logs#dev()}; {@link #on} tells callers whether the trace is on, so a value need not be built for a line that will not be written.
 */
public final class TameLog {

    private static final Logger LOG = Logs.get("TAMELOG");
    /**
     * Read once at class load, so a later change to dev mode does not switch the trace.
     */
    private static final boolean ON = Logs.dev();

    private TameLog() {
    }

    /**
     * Package-private. It lets callers in this package skip building an argument for a line that
     * would be dropped.
     */
    static boolean on() {
        return ON;
    }

    /**
     * One courting act, with the animal's standings toward the courter.
     *
     * @param gameTime the game time, so lines of one encounter line up
     * @param act      the act, by name
     * @param like     how much the animal likes the courter
     * @param fear     how much the animal fears the courter
     */
    public static void paid(String species, UUID animal, UUID courter, String act,
                            float like, float familiarity, float fear, float anger, long gameTime) {
        // Every String.format below runs only past this check; each standing is written to three
        // decimals.
        if (!ON) return;
        LOG.info("{} {} {} t={} {} like={} fam={} fear={} anger={}",
                species, animal, courter, gameTime, act,
                String.format("%.3f", like), String.format("%.3f", familiarity),
                String.format("%.3f", fear), String.format("%.3f", anger));
    }

    /**
     * The animal surprised by a courter, with how well it knew them and how close they were.
     */
    public static void surprised(String species, UUID animal, UUID courter,
                                 float knew, float closeness, float fear, float anger, long gameTime) {
        if (!ON) return;
        LOG.info("{} {} {} t={} SURPRISED knew={} close={} fear={} anger={}",
                species, animal, courter, gameTime,
                String.format("%.3f", knew), String.format("%.3f", closeness),
                String.format("%.3f", fear), String.format("%.3f", anger));
    }

    /**
     * A change of state toward a courter, with the standings at the time.
     */
    public static void turned(String species, UUID animal, UUID courter, String from, String to,
                               float like, float fear, float anger, float manner, long gameTime) {
        // from and to are written as given, joined by an arrow, ahead of the standings at that
        // moment.
        if (!ON) return;
        LOG.info("{} {} {} t={} {} -> {} like={} fear={} anger={} manner={}",
                species, animal, courter, gameTime, from, to,
                String.format("%.3f", like), String.format("%.3f", fear),
                String.format("%.3f", anger), String.format("%.3f", manner));
    }

}
