package net.lannefen.liberanimalium.fauna.api;

/**
 * What this fauna currently shows to a handler.
 *
 * @param stance        the observable standing order
 * @param wariness      how apprehensive this fauna is of what it perceives
 * @param activity      a short label for what the fauna is doing
 * @param traits        the trait readouts, one per trait
 * @param begging       whether the fauna wants what the player is carrying
 * @param regard        how much this beast watches the player
 */
public record Signals(Stance stance, float wariness, String activity, float[] traits, boolean begging,
                      float regard) {
}
