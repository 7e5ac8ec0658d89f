package net.lannefen.liberanimalium.fauna.drive;

import net.lannefen.liberanimalium.fauna.know.Territory;

/**
 * Discounts a thing by how far it lies from the animal, so that nearer
 * things draw more without far ones dropping to nothing.
 */
public final class Nearness {

    private Nearness() {
    }

    /**
     * @param distance how far the thing stands from the animal now
     * @param span     the range the discount is measured over
     * @param floor    the lowest multiplier
     * @return a multiplier between {@code floor} and 1, the nearer the bigger
     */
    public static float discount(double distance, double span, float floor) {
        float near = Territory.homeAdvantage(distance, (float) span);
        // The home advantage is mapped linearly onto [floor, 1]. For example, near 0.5 with floor
        // 0.25 gives 0.625.
        return net.minecraft.util.Mth.lerp(near, floor, 1f);
    }

}
