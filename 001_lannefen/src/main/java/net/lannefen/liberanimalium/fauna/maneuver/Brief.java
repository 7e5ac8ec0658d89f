/*
 * Carries one tick's orders for the maneuver runner. The shorter constructors set quiet to 0 and
 * fear to 0.
 */
package net.lannefen.liberanimalium.fauna.maneuver;

public record Brief(Subject subject, Situation situation, double min, double max, float urgency, float health, float strain, int hand, int quiet, float fear) {

    public Brief(Subject subject, Situation situation, double min, double max, float urgency, float health, float strain, int hand) {
	this(subject, situation, min, max, urgency, health, strain, hand, 0, 0f);
    }

    public Brief(Subject subject, Situation situation, double min, double max, float urgency, float health, float strain, int hand, int quiet) {
	this(subject, situation, min, max, urgency, health, strain, hand, quiet, 0f);
    }

    /**
     * The runner compares this key to decide whether the goal has changed. The band is rounded, so
     * min 2.4 and max 6.6 give the suffix 2-7, and small band shifts keep the same key.
     */
    public String goal() {
	return situation.id() + ":" + subject.id() + ":" + Math.round(min) + "-" + Math.round(max);
    }
}
