package net.lannefen.liberanimalium.fauna.drive;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.know.Representation;
import net.lannefen.liberanimalium.fauna.know.Wants;

/**
 * One urge: how much it wants to act right now, and what acting does.
 * <p>
 * A drive reads the {@link DriveContext} and reports a bid.
 */
public interface Drive {

    String id();

    /**
     * The urge right now.
     */
    float score(DriveContext context);

    /**
     * Called when the drive takes over.
     */
    default void onStart(DriveContext context) {
    }

    /**
     * Called while the drive runs.
     */
    default void onTick(DriveContext context) {
    }

    default void onStop(DriveContext context) {
    }

    /**
     * Whether the act completes at once.
     */
    default boolean instant() {
        return false;
    }

    /**
     * Whether the drive needs a specific subject to act on.
     */
    default boolean needsASubject() {
        return false;
    }

    /**
     * Scales how much of the need is spent when the drive runs.
     */
    default float settles(DriveContext context) {
        // 1 spends the full share; lower values spend proportionally less.
        return 1f;
    }

    /**
     * Whether the drive holds the body while running.
     */
    default boolean occupies(DriveContext context) {
        return false;
    }

    /**
     * The reservoir this act discharges, or {@code null} when nothing is spent.
     */
    default String store() {
        // Null by default, which also makes the default satiates() false.
        return null;
    }

    /**
     * Whether acting satisfies a need; by default whenever there is a reservoir to discharge.
     */
    default boolean satiates() {
        // Derived from store(), so overriding store() changes this unless satiates() is overridden
        // too.
        return store() != null;
    }

    /**
     * What this urge shows it wants.
     */
    default Wants.Want shows() {
        return Wants.Want.NONE;
    }

    /**
     * The subject this drive warns about, or null when there is none.
     */
    @Nullable
    default Representation warns(DriveContext context) {
        return null;
    }
}
