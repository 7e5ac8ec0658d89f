package net.lannefen.liberanimalium.fauna.behavior;

import java.util.UUID;

import javax.annotation.Nullable;

/**
 * The one published reading of the engagement state, so no ability ever re-derives it.
 */
public final class AbilityElection {

    private AbilityElection() {
        // a reading of the fight, not a mind to build
    }

    /**
     * The living thing the fight is armed against, or {@code null} when there is no fight or it is not armed.
     *
     * @param fight the mind's fight drive
     * @return the engaged target's id, or {@code null}
     */
    @Nullable
    public static UUID armedAgainst(@Nullable Fighting fight) {
        // Returns null both when there is no fight and when the fight is not armed. An armed fight
        // can still pass through whatever engagedWith returns.
        return fight != null && fight.armed() ? fight.engagedWith() : null;
    }

    /**
     * Whether the engagement has been spent - the animal is breaking off.
     *
     * @param fight the mind's fight drive
     * @return true once the engagement is breaking off
     */
    public static boolean spent(@Nullable Fighting fight) {
        // No fight is never reported as spent.
        return fight != null && fight.engagement().breakingOff();
    }

    /**
     * Whether the running behaviour is flight.
     *
     * @param running the behaviour currently running
     * @return true when that behaviour is a flee
     */
    public static boolean fleeing(@Nullable Behavior running) {
        // instanceof is false for null, so an idle animal is never reported as fleeing.
        return running instanceof Flee;
    }

    /**
     * How many ticks the engagement has been committed.
     *
     * @param fight the mind's fight drive
     * @param tick the world time now
     * @return the engagement's committed ticks, or 0 when there is no fight
     */
    public static int commitment(@Nullable Fighting fight, long tick) {
        // No fight reads as zero committed ticks, the same as an engagement that has only just
        // begun.
        return fight == null ? 0 : fight.engagement().committedTicks(tick);
    }
}
