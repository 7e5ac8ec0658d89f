package net.lannefen.liberanimalium.fauna.debug;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.MoveMode;
import net.lannefen.liberanimalium.fauna.api.SoundKind;
import net.minecraft.core.BlockPos;

/**
 * Everything one animal's mind is doing right now, as plain data for the debug panel.
 */
public record FaunaSnapshot(
	// --- identity ---------------------------------------------------------------------------------------
	UUID animalId,
	String speciesName,
	long age,
	boolean farThink,
	String mode,
	float health, float maxHealth,

	// --- navigation -------------------------------------------------------------------------------------
	/** The route's goal, null when none. */
	@Nullable BlockPos goal,
	List<BlockPos> nodes,
	/** Packed node modes ({@link MoveMode#ordinal}), parallel to {@link #nodes}. */
	List<Byte> nodeModes,
	int nodeIndex,
	/** Route progress, or the wander wait when the route is idle. */
	String routeState,
	@Nullable String routeFailure,

	// --- drive competition, parallel lists --------------------------------------------------------------
	List<String> driveNames,
	List<Float> driveScores,
	int holderIndex,

	// --- reservoirs -------------------------------------------------------------------------------------
	float hunger,
	float releaseLevel,
	float energy,
	float annoyance,

	// --- bond -------------------------------------------------------------------------------------------
	/** The obedience compliance. */
	float compliance,
	/** The compliance equilibrium. */
	float complianceEq,
	String orderWord,
	float away,
	float demandStay,
	float demandFollow,

	// --- movement -----------------------------------------------------------------------------------------
	/** The active targeted maneuver as "name/phase", "" when none. */
	String beat,
	/** The ladder rung name. */
	String rung,
	int beatTicks,
	/** The runner-up style's name, "" when none. */
	String beatRunnerUp,
	float beatMargin,
	/** Standing posture {radial, tangential, covert, grip}. */
	float[] posture,

	// --- fight read-out -------------------------------------------------------------------------------------
	/** The engagement's weapon, with its quiet ticks when any, "" when none. */
	String weapon,
	boolean firing,
	boolean outrun,
	boolean tankSpent,
	boolean breakingOff,

	// --- novelty --------------------------------------------------------------------------------------------
	/** The count of the mind's noises. */
	float mysteries,
	/** The ambient freshness reading. */
	float freshGround,

	// --- territory ------------------------------------------------------------------------------------------
	/** The territory's home centre, null when none. */
	@Nullable BlockPos territoryCenter, float territoryRadius,

	/** The territory's roost anchor. */
	@Nullable BlockPos roostAnchor,

	/** The avoided ground's centre ({@link net.lannefen.liberanimalium.fauna.know.Territory#avoidedCenter}),
	 *  null when none. */
	@Nullable BlockPos avoidedCenter, float avoidedRadius, long exileRemainingTicks,

	// --- knowledge --------------------------------------------------------------------------------------------
	List<Known> known,

	List<net.lannefen.liberanimalium.fauna.know.Company.Source> company,
	/** Recent stimuli. */
	List<Ping> pings,

	// --- the context ring -------------------------------------------------------------------------------------
	/** One value per ring slot. */
	float[] interest,
	float[] danger,
	/** Direction (x, y, z) and speed, null when there is no intent. */
	@Nullable float[] intent,

	// --- senses, flat ---------------------------------------------------------------------------------------------
	/** Sight direction (x, y, z). */
	float[] facing,
	/** Eye offset from the body position. */
	float[] eyeOffset,
	float ownSpeed,
	float sightRadius,
	float perfectVisionDeg,
	float peripheralDeg,
	float blindSpotDeg,
	boolean nightVision,
	float hearingSkill,

	// --- experience + instinct ------------------------------------------------------------------------------------
	int markCount,
	float stuckPressure,
	/** The temper readings. */
	float[] temper,

	// --- telemetry -------------------------------------------------------------------------------------
	/** Run counts of the sense, drive and steer phases. */
	int senseRuns,
	int thinkRuns,
	int steerRuns,

	// --- sleep ----------------------------------------------------------------------------------------
	float sleepDebt,
	float sleepPhase,
	/** The sleep threshold between the active and inactive ones, by the sleep phase. */
	float sleepTheta,
	boolean asleep,
	/** The known bed, null when none. */
	@Nullable BlockPos bed,
	float bedScore,
	/** The name of the bed's source, "" when none. */
	String bedSource
) {

	/** One remembered entity. */
	public record Known(
		UUID targetId,
		String typeKey,
		/** {@link net.lannefen.liberanimalium.fauna.api.Relation} rendering ("-" when nothing about it matters). */
		String relation,
		boolean visible,
		float find,
		/** The last sight score. */
		float sightScore,
		long age,
		/** Where it was sighted last. */
		BlockPos lastKnown,
		/** The knowledge's estimate of where it is now. */
		BlockPos estimate,
		/** The scanned light level, -1 when not on this tick's scan. */
		int lightLevel,
		boolean sneaking,
		boolean inWater,
		float manner,
		float attribution,
		float crowding
	) {}

	/** One recent stimulus. */
	public record Ping(
		boolean sound,
		/** {@link SoundKind} ordinal when a sound. */
		int kind,
		float x, float y, float z,
		float strength,
		int age
	) {
		/**
		 * This is null for a light ping, or when kind is outside the SoundKind ordinals.
		 */
		@Nullable
		public SoundKind soundKind() {
			SoundKind[] values = SoundKind.values();
			return sound && kind >= 0 && kind < values.length ? values[kind] : null;
		}
	}

	// The mode of node i. i must be a valid index into nodeModes, otherwise List.get throws.
	public MoveMode modeAt(int i) {
		int ordinal = nodeModes.get(i);
		MoveMode[] values = MoveMode.values();
		// Any ordinal outside MoveMode, including a negative one from a wrapped byte, reads as
		// GROUND rather than throwing.
		return ordinal >= 0 && ordinal < values.length ? values[ordinal] : MoveMode.GROUND;
	}

}
