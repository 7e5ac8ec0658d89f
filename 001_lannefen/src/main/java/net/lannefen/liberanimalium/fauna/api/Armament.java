/*
 * A record of one animal's weapon. The shorter constructors chain down to the full one, which sets
 * reach to unlimited when it is not given and sets blast and path to zero.
 */
package net.lannefen.liberanimalium.fauna.api;

/**
 * The weapon an animal carries, if any.
 */
public record Armament(boolean present, boolean ready, int fuelTicks, boolean stream, int chargeTicks,
        double reach, double blast, double path) {

    /**
     * NONE has no weapon, is not ready, has no fuel or charge, and has unlimited reach.
     */
    public static final Armament NONE = new Armament(false, false, 0, false, 0);

    /** Unlimited reach. */
    public Armament(boolean present, boolean ready, int fuelTicks, boolean stream, int chargeTicks) {
        this(present, ready, fuelTicks, stream, chargeTicks, Double.POSITIVE_INFINITY);
    }

    public Armament(boolean present, boolean ready, int fuelTicks, boolean stream, int chargeTicks, double reach) {
        this(present, ready, fuelTicks, stream, chargeTicks, reach, 0.0, 0.0);
    }
}
