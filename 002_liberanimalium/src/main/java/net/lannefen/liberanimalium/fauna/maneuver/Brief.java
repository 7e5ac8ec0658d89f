package net.lannefen.liberanimalium.fauna.maneuver;

/**
 * What the maneuver layer reads each tick. The runner compares {@link #goal()} between
 * ticks to decide on re-selection.
 *
 * @param subject    the target
 * @param situation  the situation being handled
 * @param min        approach band nearest, blocks
 * @param max        approach band farthest, blocks
 * @param urgency    the drive, 0-1
 * @param health     health fraction
 * @param strain     strain read passed to the posture
 * @param hand       passed to the maneuver being built
 * @param quiet      quiet ticks; a flyer's success after 160 of them counts as a failure
 */
public record Brief(Subject subject, Situation situation, double min, double max,
                    float urgency, float health, float strain, int hand, int quiet) {

    /** Convenience for callers without a quiet read: {@code quiet} is 0. */
    public Brief(Subject subject, Situation situation, double min, double max,
                 float urgency, float health, float strain, int hand) {
        // With quiet at 0, the 160-quiet rule in ManeuverRunner never turns such a brief's success
        // into a failure.
        this(subject, situation, min, max, urgency, health, strain, hand, 0);
    }

    /**
     * The key of this brief's goal: situation, subject and the band rounded to whole
     * blocks. A change in any of them ends the active maneuver.
     */
    public String goal() {
        // A band of 2.4 to 5.6 keys as "2-6", so band changes smaller than the rounding leave the
        // active maneuver running.
        return situation.id() + ":" + subject.id() + ":" + Math.round(min) + "-" + Math.round(max);
    }
}
