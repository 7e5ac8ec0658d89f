/*
 * Runs an arrow-sequence minigame: start fills the row with random directions and resets progress,
 * then each tick reads at most one direction from the input. A matching direction advances through
 * the row; any other direction restarts from the first arrow and resets the mistake counter.
 * renderState packs length, progress, mistake age and the direction ordinals into a float array in
 * that order, which the client overlay reads by index.
 */
package net.lannefen.liberanimalium.qte.games;

import net.lannefen.liberanimalium.qte.QteInput;
import net.lannefen.liberanimalium.qte.QteMinigame;
import net.lannefen.liberanimalium.qte.QteOutcome;
import net.lannefen.liberanimalium.qte.QteRenderState;
import net.lannefen.liberanimalium.qte.QteType;
import net.minecraft.util.RandomSource;

/**
 * ARROW_SEQUENCE: egy veletlen nyilsorozatot kell sorban lenyomni.
 * Hibas nyomasra a sorozat elolrol kezdodik.
 */
public final class ArrowSequenceQte implements QteMinigame {

    /** A nyomas kuszobe irany-tengelyen. */
    private static final float PRESS = 0.5F;
    /** A {@code sinceMistake} felso hatara: eddig szamol, ez a "nem volt hiba" ertek. */
    private static final int NO_MISTAKE = 1000;

    private final int length;
    private final QteInput.Dir[] row;
    private int pressed; // How many arrows in sequence are solved already.
    private int sinceMistake = NO_MISTAKE;
    private boolean won;

    public ArrowSequenceQte(int length) {
        // A length of at least 1 keeps score from dividing by zero and gives renderState at least
        // one arrow.
        this.length = Math.max(1, length);
        this.row = new QteInput.Dir[this.length];
    }

    @Override
    public QteType type() {
        return QteType.ARROW_SEQUENCE;
    }

    @Override
    public void start(RandomSource rng) {
        QteInput.Dir[] all = QteInput.Dir.values();
        for (int k = 0; k < length; k++) row[k] = all[rng.nextInt(all.length)];
        pressed = 0;
        sinceMistake = NO_MISTAKE;
        won = false;
    }

    @Override
    public QteOutcome tick(QteInput input) {
        if (won) return QteOutcome.WON;
        // The count stops at NO_MISTAKE. The overlay flashes red while it is below 10, so a
        // mistake shows for about ten ticks.
        if (sinceMistake < NO_MISTAKE) sinceMistake++;
        QteInput.Dir d = input.direction(PRESS);
        if (d == null) return QteOutcome.RUNNING;
        // row[pressed] stays in range because pressed reaches length only on the winning press,
        // and after that the won check returns before this line.
        if (d == row[pressed]) {
            if (++pressed == length) {
                won = true;
                return QteOutcome.WON;
            }
        } else {
            pressed = 0;
            sinceMistake = 0;
        }
        return QteOutcome.RUNNING;
    }

    @Override
    public float score() {
        // For example, length 4 with 3 pressed scores 0.75, and a mistake drops the score back to
        // 0.
        return won ? 1f : pressed / (float) length;
    }

    /*
     * 0: length
     * 1: pressed
     * 2: sinceMistake
     * 3..: arrow directions (Dir ordinal)
     */
    @Override
    public QteRenderState renderState() {
        float[] data = new float[3 + length];
        data[0] = length;
        data[1] = pressed;
        data[2] = sinceMistake;
        for (int k = 0; k < length; k++) data[3 + k] = row[k].ordinal();
        return new QteRenderState(QteType.ARROW_SEQUENCE, data);
    }

    QteInput.Dir arrow(int i) { return row[i]; }

    /** Builds the input that presses the given direction. */
    public static QteInput press(QteInput.Dir dir) {
        return switch (dir) {
            case UP -> new QteInput(0f, 1f, false, false);
            case DOWN -> new QteInput(0f, -1f, false, false);
            case LEFT -> new QteInput(1f, 0f, false, false);
            case RIGHT -> new QteInput(-1f, 0f, false, false);
        };
    }

}
