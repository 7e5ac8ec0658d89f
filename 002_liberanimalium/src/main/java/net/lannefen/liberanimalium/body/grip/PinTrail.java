package net.lannefen.liberanimalium.body.grip;

/**
 * The latest pin positions of a held entity, a fixed number of them: once full, each new point
 * replaces the oldest. Tells how far a position has strayed from the trail.
 */
public final class PinTrail {

    private final double[] xs;
    private final double[] ys;
    private final double[] zs;
    /** The slot the next point goes into. */
    private int next;
    private int size;

    /** A trail keeping the last {@code capacity} points. */
    public PinTrail(int capacity) {
        this.xs = new double[capacity];
        this.ys = new double[capacity];
        this.zs = new double[capacity];
    }

    /** Records a point, dropping the oldest when the trail is full. */
    public void add(double x, double y, double z) {
        xs[next] = x;
        ys[next] = y;
        zs[next] = z;
        next = (next + 1) % xs.length;
        if (size < xs.length) size++;
    }

    /** Forgets every point. */
    public void clear() {
        next = 0;
        size = 0;
    }

    /** Distance from the point to the nearest recorded one; infinite when the trail is empty. */
    public double nearest(double x, double y, double z) {
        double best = Double.POSITIVE_INFINITY;
        for (int i = 0; i < size; i++) {
            double dx = xs[i] - x;
            double dy = ys[i] - y;
            double dz = zs[i] - z;
            best = Math.min(best, dx * dx + dy * dy + dz * dz);
        }
        return Math.sqrt(best);
    }
}
