package net.lannefen.bookofdragons.sound;

/**
 * The attenuation radius (in blocks) for each custom sound, chosen from the event name.
 */
public final class SoundRanges {

    private SoundRanges() {
    }

    /** Default creature voice radius — 16 blocks plus a quarter. */
    private static final int VOICE = quarterFarther(16); // 20

    /** Roars, calls and dives — 32 blocks plus a half. */
    private static final int WARNING = halfFarther(32); // 48

    /** The Night Fury's dive sounds. */
    private static final int FURY_SEEN = 80;

    /** Attenuation radius for an event, by category keyed off the event name. */
    public static int of(String event) {
        final String e = event;
        // This check must stay first, because Night Fury dive names also contain "dive_" and would
        // otherwise get 48.
        if (e.startsWith("nightfury_dive_")) {
            return FURY_SEEN;
        }
        // These are substring matches anywhere in the name, so they also catch words that merely
        // contain these letters.
        if (e.contains("roar") || e.contains("call") || e.contains("dive_")) {
            return WARNING;
        }
        if (e.equals("large_flap")) {
            return halfFarther(halfFarther(16)); // 36
        }
        if (e.equals("medium_flap")) {
            return halfFarther(quarterFarther(16)); // 30
        }
        if (e.equals("small_flap")) {
            return halfFarther(16); // 24
        }
        if (e.equals("dragon_whistle")) {
            return 64;
        }
        return VOICE;
    }

    private static int quarterFarther(int blocks) {
        // Multiplying before dividing keeps precision, but the division still truncates, e.g. 18 *
        // 5 / 4 = 22.
        return blocks * 5 / 4;
    }

    private static int halfFarther(int blocks) {
        return blocks * 3 / 2;
    }
}
