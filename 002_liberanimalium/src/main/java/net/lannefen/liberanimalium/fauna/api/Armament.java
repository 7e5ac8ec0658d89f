package net.lannefen.liberanimalium.fauna.api;

/**
 * reach may be infinite. NONE is built through the five-argument constructor, so even NONE reports
 * infinite reach.
 */
public record Armament(boolean present, boolean ready, int fuelTicks, boolean stream, int chargeTicks,
        double reach) {

    /// The armament of a body with no weapon.
    public static final Armament NONE = new Armament(false, false, 0, false, 0);

    /// An armament with unlimited reach.
    public Armament(boolean present, boolean ready, int fuelTicks, boolean stream, int chargeTicks) {
        this(present, ready, fuelTicks, stream, chargeTicks, Double.POSITIVE_INFINITY);
    }
}
