package net.lannefen.liberanimalium.anim.core.axial;

import java.util.Arrays;

/**
 * <h2>The bends that turning makes.</h2>
 *
 * <p>One row per member, each holding a three-axis bend for this tick and the one before, so a frame
 * can interpolate between them.
 */
public final class Drives {

    public record Row(double strength, double decay, double max, boolean lead) {}

    private final Row[] rows;
    private final double[] now;
    private final double[] before;

    public Drives(Row[] rows) {
        // The rows are cloned, so the caller cannot change the members later. now and before hold
        // three axes per row, starting at i * 3.
        this.rows = rows.clone();
        this.now = new double[rows.length * 3];
        this.before = new double[rows.length * 3];
    }

    public int size() {return rows.length;}

    /** One tick of the body's root turning: every body swings against it (deviation), every lead with it (alignment). */
    public void step(double omegaX, double omegaY, double omegaZ) {
        // Keep the last tick first, so bend() interpolates across exactly one tick.
        System.arraycopy(now, 0, before, 0, now.length);
        for (int i = 0; i < rows.length; i++) {
            Row row = rows[i];
            // A null row does not turn.
            if (row == null) continue;
            // A lead adds the turning and every other row opposes it.
            double sign = row.lead() ? 1.0 : -1.0;
            int k = i * 3;
            // Each tick scales the old bend by decay and then adds the new turning. With decay 0.5
            // and strength 1, a turn of 0.2 gives -0.2 on a non-lead, then -0.1 on the next tick
            // with no turn.
            now[k] = clamp(now[k] * row.decay() + omegaX * row.strength() * sign, row.max());
            now[k + 1] = clamp(now[k + 1] * row.decay() + omegaY * row.strength() * sign, row.max());
            now[k + 2] = clamp(now[k + 2] * row.decay() + omegaZ * row.strength() * sign, row.max());
        }
    }

    private static double clamp(double value, double limit) {
        // A non-positive max pins the bend to zero.
        return limit > 0 ? Math.max(-limit, Math.min(limit, value)) : 0.0;
    }

    /** Zeroes every bend, current and previous. */
    public void clear() {
        Arrays.fill(now, 0.0);
        Arrays.fill(before, 0.0);
    }

    /** Row {@code i}'s bend, interpolated into {@code out}. */
    public double[] bend(int i, float partialTick, double[] out) {
        // A null row is never stepped, so it always reads zeros. partialTick 0 gives the previous
        // bend and 1 the current one.
        int k = i * 3;
        for (int a = 0; a < 3; a++) {
            out[a] = before[k + a] + (now[k + a] - before[k + a]) * partialTick;
        }
        return out;
    }
}
