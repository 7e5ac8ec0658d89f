package net.lannefen.liberanimalium.fauna.api;

/**
 * What kind of sound a trigger describes.
 */
public enum SoundKind {
    /** Fighting. */
    COMBAT,
    /** Placing and breaking. */
    CONSTRUCTION,
    /** A vocalization. */
    VOCAL,
    /** A body moving. */
    LOCOMOTION,
    /** Something eating. */
    FORAGING,
    /** A call. */
    CALL,
    /** A roar. */
    ROAR;

    /** Whether the sound is of something happening: combat or construction. */
    public boolean happening() {
        // CALL, ROAR, VOCAL, LOCOMOTION and FORAGING are not happenings.
        return this == COMBAT || this == CONSTRUCTION;
    }

    /** Whether the sound is the noise of eating. */
    public boolean meal() {
        // Only FORAGING counts as a meal; no other kind does.
        return this == FORAGING;
    }
}
