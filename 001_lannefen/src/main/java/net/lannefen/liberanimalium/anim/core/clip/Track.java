package net.lannefen.liberanimalium.anim.core.clip;

/**
 * Every animated axis of one bone: rotation, position and scale, each as x, y and z,
 * starting at {@link #ROTATION}, {@link #POSITION} and {@link #SCALE}.
 * An axis that is not animated holds {@link Channel#EMPTY}.
 */
public record Track(String bone, Channel[] channels) {

    /**
     * An axis sits at its aspect's offset plus 0, 1 or 2, so POSITION + 1 is position y.
     */
    public static final int ROTATION = 0;
    public static final int POSITION = 3;
    public static final int SCALE = 6;

    public Channel channel(int index) {
        return channels[index];
    }

    /**
     * Whether anything of the matching aspect is animated
     */
    public boolean rotates() {
        // Only the x slot is checked; stack fills all three axes of an aspect or none of them.
        return !channels[ROTATION].isEmpty();
    }

    public boolean moves() {
        return !channels[POSITION].isEmpty();
    }

    public boolean scales() {
        return !channels[SCALE].isEmpty();
    }

    /**
     * The length of the longest channel, in ticks.
     */
    public double length() {
        double length = 0;
        // With every channel empty this is 0, which build counts as nothing animated.
        for (Channel c : channels) length = Math.max(length, c.totalLength());

        return length;
    }
}
