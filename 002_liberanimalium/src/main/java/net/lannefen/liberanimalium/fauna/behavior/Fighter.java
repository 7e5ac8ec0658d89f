/*
 * Carries the temperament values Engage's callers pass in, with NONE setting all four to 0.5.
 */
package net.lannefen.liberanimalium.fauna.behavior;

public record Fighter(
        float bravery,
        float aggression,
        float nervousness,
        float energy
) {
    public static final Fighter NONE = new Fighter(0.5f, 0.5f, 0.5f, 0.5f);
}
