package net.lannefen.liberanimalium.ride.render;

import java.util.HashMap;
import java.util.Map;

/**
 * Live, reloadable read access to the per-species rider pose profiles.
 *
 * <p>Each update publishes a fresh immutable snapshot with one volatile store.
 */
public final class RiderPoses {

    private RiderPoses() {}

    /**
     * Always an unmodifiable map. Readers get either the old map or the new one, never a partly
     * written one.
     */
    private static volatile Map<String, RiderPoseProfile> bySpecies = Map.of();

    /** The species' profile, or {@code null} if none was loaded. */
    public static RiderPoseProfile get(String species) {
        // Species is the file path the loader keyed the profile by.
        return bySpecies.get(species);
    }

    /** The species' seat, or the default seat when it has no profile. */
    public static RiderPoseProfile.Seat seat(String species) {
        RiderPoseProfile p = bySpecies.get(species);
        return p == null ? RiderPoseProfile.Seat.DEFAULT : p.seat;
    }

    /** Every loaded profile, by species. */
    public static Map<String, RiderPoseProfile> all() {
        // The returned map is unmodifiable; changes go through set or putLive.
        return bySpecies;
    }

    static void set(Map<String, RiderPoseProfile> loaded) {
        bySpecies = Map.copyOf(loaded);
    }

    /** Publishes one profile at once; the next reload replaces the whole set. */
    public static void putLive(String species, RiderPoseProfile profile) {
        // Copy, add, then republish as a new unmodifiable map; the current map is never changed in
        // place.
        Map<String, RiderPoseProfile> next = new java.util.HashMap<>(bySpecies);
        next.put(species, profile);
        bySpecies = Map.copyOf(next);
    }
}
