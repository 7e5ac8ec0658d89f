package net.lannefen.liberanimalium.anim.rig;

import com.google.gson.JsonObject;

import net.lannefen.liberanimalium.util.SpecReader;

/**
 * The tunables of the standard quadruped gait.
 */
public record GaitSpec(
	double reverseFrom,
	double zone,
	double strideShare, double strideFloor, int strideTicks, int stepTicks,
	double stepSpeed, double liftShare, int leadTicks, double leashShare,
	double leadShare,
	double paceShare, int triggerTicks, int releaseTicks,
	double landingRate) {

	/** The standard quadruped's numbers, and the fallback when no data was
	 *  found. */
	public static final GaitSpec DEFAULT = new GaitSpec(
		60.0,
		0.6, 0.85, 0.4, 16, 8, 0.075, 0.25, 4, 2.0,
		1.0, 4.0, 6, 6, 0.5);

	/** Parses a gait document. Missing keys keep their defaults.
	 *
	 * @param json the parsed document, or {@code null} for defaults
	 * @return the gait the document declares, every key filled in
	 */
	public static GaitSpec parse(JsonObject json) {
		// A null document gives back the DEFAULT instance itself.
		GaitSpec d = DEFAULT;
		if (json == null) return d;
		// Arguments are positional and must follow the record's order. The int fields truncate, so
		// stride_ticks 16.7 becomes 16.
		return new GaitSpec(
			SpecReader.num(json, "reverse_from", d.reverseFrom),
			SpecReader.num(json, "zone", d.zone),
			SpecReader.num(json, "stride_share", d.strideShare),
			SpecReader.num(json, "stride_floor", d.strideFloor),
			(int) SpecReader.num(json, "stride_ticks", d.strideTicks),
			(int) SpecReader.num(json, "step_ticks", d.stepTicks),
			SpecReader.num(json, "step_speed", d.stepSpeed),
			SpecReader.num(json, "lift_share", d.liftShare),
			(int) SpecReader.num(json, "lead_ticks", d.leadTicks),
			SpecReader.num(json, "leash_share", d.leashShare),
			SpecReader.num(json, "lead_share", d.leadShare),
			SpecReader.num(json, "pace_share", d.paceShare),
			(int) SpecReader.num(json, "trigger_ticks", d.triggerTicks),
			(int) SpecReader.num(json, "release_ticks", d.releaseTicks),
			SpecReader.num(json, "landing_rate", d.landingRate));
	}
}
