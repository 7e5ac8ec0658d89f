package net.lannefen.liberanimalium.sound;

import java.util.Locale;

/**
 * Voices with a fixed key. Their {@link #voiceName()} is the key in the voice table.
 */
public enum SoundEventKey {
    HURT,
    DEATH,
    FLAP,
    BITE,
    CHARGE,
    SHOOT,
    BLAST,
    ROAR;

    /** The lowercase name this key is played under, also its voice table key. */
    public String voiceName() {
        // ROAR gives "roar", the key in the voice table.
        return name().toLowerCase(Locale.ROOT);
    }
}
