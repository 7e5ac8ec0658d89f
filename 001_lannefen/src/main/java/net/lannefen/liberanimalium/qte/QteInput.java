package net.lannefen.liberanimalium.qte;

/**
 * One tick of player input for a QTE: two stick axes, two buttons, and the
 * direction key pressed this tick together with how often it was pressed.
 */
public record QteInput(float axisX, float axisY, boolean primary, boolean secondary, int pressed, int presses) {

    /**
     * Ordinals double as skew key indices, so reordering these constants changes which key each
     * skew asks for.
     */
    public enum Dir { LEFT, RIGHT, UP, DOWN }

    /** Idle input: centred axes, no buttons, nothing pressed. */
    public static final QteInput NONE = new QteInput(0f, 0f, false, false, -1, 0);

    /** Frame without key presses. Keeps {@code pressed} at -1 so it can never match a skew key by accident. */
    public QteInput(float axisX, float axisY, boolean primary, boolean secondary) {
        this(axisX, axisY, primary, secondary, -1, 0);
    }

    /**
     * Dominant direction of the stick, or null when it sits inside the dead zone.
     *
     * <p>Diagonals are claimed by whichever axis is stronger rather than rejected;
     * on a tie the X axis wins.
     */
    public Dir direction(float deadZone) {
        float ax = Math.abs(axisX);
        float ay = Math.abs(axisY);
        // Both axes must be strictly below the dead zone to give null; an axis exactly at it
        // already counts.
        if (ax < deadZone && ay < deadZone) return null;
        if (ax >= ay) return axisX > 0 ? Dir.LEFT : Dir.RIGHT;
        return axisY > 0 ? Dir.UP : Dir.DOWN;
    }
}
