package net.lannefen.liberanimalium.fauna.behavior;

/**
 * The climate a mated pair's bout runs in this tick.
 *
 * @param annoyance the escalation factor in {@code [0, 1]}
 * @param hurtRecently true when the animal was hurt recently
 * @param observed how strongly the pair is being watched, in {@code [0, 1]}
 * @param girth size factor in {@code [0, 1]} (0 the smallest stature, 1 the largest)
 */
public record Bout(float annoyance, boolean hurtRecently, float observed, float girth) {

    /** A calm pair with nothing to feed it - the neutral climate. */
    public static final Bout NONE = new Bout(0F, false, 0F, 0F);
}
