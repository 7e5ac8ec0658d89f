/*
 * Per-tick minigame input: a stick axis pair, two buttons, and an optional letter press, where -1
 * means no letter.
 */
package net.lannefen.liberanimalium.qte;

public record QteInput(float axisX, float axisY, boolean primary, boolean secondary, int letter, int letterPresses) {

    public static final String LETTERS = "FGHJKL";

    public static final QteInput NONE = new QteInput(0f, 0f, false, false, -1, 0);

    public QteInput(float axisX, float axisY, boolean primary, boolean secondary) {
        this(axisX, axisY, primary, secondary, -1, 0);
    }

    public Dir direction(float deadZone) {
        float ax = Math.abs(axisX), ay = Math.abs(axisY);
        if (ax < deadZone && ay < deadZone) return null;
        // Ties favour horizontal. With deadZone 0.2, the axes (0.5, -0.5) give ax >= ay, so the
        // sign of axisX alone picks the direction.
        if (ax >= ay) return axisX > 0 ? Dir.LEFT : Dir.RIGHT;
        return axisY > 0 ? Dir.UP : Dir.DOWN;
    }

    public enum Dir {LEFT, RIGHT, UP, DOWN}
}
