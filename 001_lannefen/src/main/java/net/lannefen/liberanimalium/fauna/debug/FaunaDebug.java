/*
 * Keeps the set of player ids that have the inspector on, plus a pause flag, and turns one
 * animal's live mind into a FaunaSnapshot record. toggle and setEnabled change the set, and
 * whenever a removal leaves it empty the StimulusLog buffers are cleared; DriveAutopsy reads
 * anyoneWatching to drop its own history. snapshot reads navigation, drive scores, knowledge,
 * territory, the context ring, senses, sleep and fight state from the mind and handle, copying
 * them into fresh lists and arrays and flattening vectors into float arrays. Absent parts become
 * null, zero, -1 or empty strings.
 */
package net.lannefen.liberanimalium.fauna.debug;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.Halter;
import net.lannefen.liberanimalium.fauna.api.Order;
import net.lannefen.liberanimalium.fauna.api.Relation;
import net.lannefen.liberanimalium.fauna.api.SensedBody;
import net.lannefen.liberanimalium.fauna.api.SpeciesProfile;
import net.lannefen.liberanimalium.fauna.arbiter.Arbiter;
import net.lannefen.liberanimalium.fauna.core.FaunaMind;
import net.lannefen.liberanimalium.fauna.know.Bend;
import net.lannefen.liberanimalium.fauna.know.Knowledge;
import net.lannefen.liberanimalium.fauna.know.Representation;
import net.lannefen.liberanimalium.fauna.know.Territory;
import net.lannefen.liberanimalium.fauna.move.NavPath;
import net.lannefen.liberanimalium.fauna.sense.Perception;
import net.lannefen.liberanimalium.fauna.steer.ContextRing;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * The playtest inspector: who is watching, plus the builder that packages one animal's mind into a
 * {@link FaunaSnapshot}.
 */
public final class FaunaDebug {

	/** Debug reveal radius, in blocks. */
	private static final double RANGE = 96.0;

	/**
	 * Player ids with the inspector on, held in a ConcurrentHashMap key set.
	 */
	private static final Set<UUID> ENABLED = ConcurrentHashMap.newKeySet();

	/** Whether debug reporting is paused. */
	private static volatile boolean paused;

	private FaunaDebug() {}

	public static boolean toggle(UUID playerId) {
		// remove reports whether the id was present, so one call both tests and turns the watch
		// off; only an absent id is added, and true then means now watching.
		if (!ENABLED.remove(playerId)) {
			ENABLED.add(playerId);
			return true;
		}
		// A removal may leave the set empty, which is the case forgetIfUnwatched acts on.
		forgetIfUnwatched();
		return false;
	}

	/** Set the watch explicitly rather than toggling it. */
	public static void setEnabled(UUID playerId, boolean on) {
		if (on) {
			ENABLED.add(playerId);
		} else {
			// Adding never clears anything; only this removal path checks whether the set became
			// empty.
			ENABLED.remove(playerId);
			forgetIfUnwatched();
		}
	}

	public static boolean paused() {
		return paused;
	}

	public static void pause(boolean on) {
		paused = on;
	}

	/**
	 * The stimulus buffers exist only to feed someone watching, so they are dropped once the last watcher leaves.
	 */
	private static void forgetIfUnwatched() {
		if (ENABLED.isEmpty()) {
			StimulusLog.clearAll();
		}
	}

	public static boolean anyoneWatching() {
		return !ENABLED.isEmpty();
	}

	public static boolean isWatching(UUID playerId) {
		return ENABLED.contains(playerId);
	}

	public static double range() {
		return RANGE;
	}

	public static FaunaSnapshot snapshot(AnimalHandle handle, FaunaMind mind) {
		// --- navigation ---------------------------------------------------------------------------------
		List<NavPath.Step> steps = mind.route().debugSteps();
		// Nodes and their move-mode ordinals go into two lists of equal length, matched by index;
		// the ordinal is narrowed to a byte, and FaunaSnapshot.modeAt maps it back, falling back
		// to GROUND when out of range.
		List<BlockPos> nodes = new ArrayList<>(steps.size());
		List<Byte> modes = new ArrayList<>(steps.size());
		for (NavPath.Step step : steps) {
			nodes.add(step.node().pos());
			modes.add((byte) step.node().mode().ordinal());
		}

		// --- drive competition --------------------------------------------------------------------------
		Arbiter arbiter = mind.arbiter();
		List<String> names = new ArrayList<>(arbiter.drives().size());
		List<Float> scores = new ArrayList<>(arbiter.drives().size());
		// Stays -1 when no drive is the holder; the match is by identity against arbiter.holder(),
		// and names and scores stay parallel by index.
		int holder = -1;
		for (int i = 0; i < arbiter.drives().size(); i++) {
			names.add(arbiter.drives().get(i).id());
			scores.add(arbiter.scoreOf(i));
			if (arbiter.drives().get(i) == arbiter.holder()) {
				holder = i;
			}
		}

		// --- knowledge, by find ---------------------------------------------------------------------------
		List<FaunaSnapshot.Known> known = new ArrayList<>();
		// Reps come in the order knowledge.byFind returns for the current age.
		for (Representation rep : mind.knowledge().byFind(mind.age())) {
			// This tick's live scan datum when still glimpsed: the raw light, the stealth read.
			SensedBody scanned = null;
			// Linear search of this tick's visible list for the same id; with no match scanned
			// stays null and the entry gets light -1, not sneaking and not in water.
			for (Perception.Seen seen : mind.perception().visible()) {
				if (seen.body().id().equals(rep.id())) {
					scanned = seen.body();
					break;
				}
			}
			// The relation text comes from standing; the estimate is recomputed from knowledge for
			// this age and species, and both positions are snapped with BlockPos.containing.
			known.add(new FaunaSnapshot.Known(rep.id(), rep.typeKey(), standing(mind, handle, rep), rep.visible(),
				rep.find(mind.age()), rep.lastSightScore(), rep.age(mind.age()), BlockPos.containing(rep.lastKnownPos()),
				BlockPos.containing(mind.knowledge().estimate(rep, mind.age(), handle.species())), scanned == null ? -1 : scanned.lightLevel(),
				scanned != null && scanned.sneaking(), scanned != null && scanned.inWater(),
				rep.manner(), rep.attribution(), rep.crowding()
			));
		}

		// --- whereabouts ----------------------------------------------------------------------------------
		Territory terr = mind.knowledge().faculty(Territory.class).orElse(null);

		// --- the context ring -------------------------------------------------------------------------------
		ContextRing ring = mind.ring();
		// Interest and danger are copied slot by slot into new arrays, so the snapshot keeps this
		// moment's values even as the ring changes later.
		float[] interest = new float[ring.slots()];
		float[] danger = new float[ring.slots()];
		for (int i = 0; i < ring.slots(); i++) {
			interest[i] = ring.interestAt(i);
			danger[i] = ring.dangerAt(i);
		}
		// Stays null when the mind has no intent; otherwise four floats: direction x, y, z
		// followed by speed.
		float[] intent = null;
		if (mind.intent() != null) {
			Vec3 dir = mind.intent().direction();
			intent = new float[] { (float) dir.x, (float) dir.y, (float) dir.z, mind.intent().speed() };
		}

		// --- senses -----------------------------------------------------------------------------------------
		SpeciesProfile.Senses senses = handle.species().senses();
		Vec3 facing = handle.sightDirection();
		// Offset from body position to eye, not an absolute eye position.
		Vec3 eyeOffset = handle.eyePosition().subtract(handle.bodyPosition());

		// Argument order must match the FaunaSnapshot components exactly; many neighbours share a
		// type, so a swap would still compile. A missing territory yields null centres and zero
		// radii and exile, a missing noise tracker or places record gives zero, and no bed gives
		// null, 0 and an empty source name.
		return new FaunaSnapshot(handle.faunaId(), handle.entity().getType().getDescription().getString(), mind.age(),
			mind.farThink(), handle.currentMode().name(), handle.health(), handle.maxHealth(),

			// navigation
			mind.route().debugGoal(), nodes, modes, mind.route().debugIndex(), routeState(mind),
			mind.route().lastFailure(),

			// drives
			names, scores, holder,

			// reservoirs
			mind.reservoirs().level("hunger"), mind.arbiter().releaseLevel(), mind.reservoirs().level("energy"),
			mind.reservoirs().level("annoyance"),

			// bond
			mind.knowledge().obedience().compliance(), mind.knowledge().obedience().equilibrium(), Halter.of(handle).order().name(),
			mind.knowledge().obedience().away(), mind.knowledge().obedience().demand(Order.STAY),
			mind.knowledge().obedience().demand(Order.FOLLOW),

			// movement
			beatOf(mind), mind.rungName(), beatTicksOf(mind),
			runnerUpOf(mind), marginOf(mind), postureOf(mind),

			// fight read-out
			weaponOf(mind), firingOf(mind), outrunOf(mind), tankSpentOf(mind), breakingOffOf(mind),

			// novelty
			mind.noises() == null ? 0.0F : mind.noises().count(), mind.context().freshGround(),

			// territory
			terr != null && terr.homeCenter() != null ? BlockPos.containing(terr.homeCenter()) : null,
			terr == null ? 0.0F : terr.radius(),

			// roost anchor
			terr == null ? null : terr.roostAnchor(),

			// avoided ground
			terr != null && terr.avoidedCenter() != null ? BlockPos.containing(terr.avoidedCenter()) : null,
			terr == null ? 0.0F : terr.avoidedRadius(), terr == null ? 0L : terr.exileRemaining(mind.age()),

			// knowledge
			known, mind.company(), StimulusLog.pings(handle.faunaId(), mind.age()),

			// the ring + intent
			interest, danger, intent,

			// senses flat
			new float[] { (float) facing.x, (float) facing.y, (float) facing.z },
			new float[] { (float) eyeOffset.x, (float) eyeOffset.y, (float) eyeOffset.z },
			(float) handle.velocity().length(), senses.sightRadius(), senses.perfectVisionDeg(), senses.peripheralDeg(),
			senses.blindSpotDeg(), senses.nightVision(), senses.hearingSkill(),

			// experience + instinct
			mind.places() == null ? 0 : mind.places().markCount(), mind.stuckPressure(), mind.temper().readings(),

			// phase run counts
			mind.runsOf(net.lannefen.liberanimalium.fauna.core.Phase.SENSE),
			mind.runsOf(net.lannefen.liberanimalium.fauna.core.Phase.DRIVE),
			mind.runsOf(net.lannefen.liberanimalium.fauna.core.Phase.STEER),

			// sleep architecture
			mind.reservoirs().sleepDebt(), mind.sleepPhase(), sleepThetaOf(mind),
			mind.handle().asleep(),

			// the known bed (null when none)
			mind.knowledge().bed() == null ? null : mind.knowledge().bed().at(),
			mind.knowledge().bed() == null ? 0.0F : mind.knowledge().bed().score(),
			mind.knowledge().bed() == null ? "" : mind.knowledge().bed().source().name());
	}

	private static float sleepThetaOf(FaunaMind mind) {
		// Languor is one minus the ENERGY trait; it picks an active and an inactive threshold
		// through BidShape.threshold, and sleepPhase blends them linearly, phase 0 giving the
		// active one and 1 the inactive. E.g. active 0.4, inactive 0.8, phase 0.25 gives 0.4 +
		// 0.25 × 0.4 = 0.5.
		float languor = 1.0F - mind.temper().get(net.lannefen.liberanimalium.fauna.identity.Trait.ENERGY);
		float active = net.lannefen.liberanimalium.fauna.drive.BidShape.threshold(languor,
				net.lannefen.liberanimalium.fauna.drive.ComfortTuning.REST_THETA_ACTIVE_LANGUID, net.lannefen.liberanimalium.fauna.drive.ComfortTuning.REST_THETA_ACTIVE_TIRELESS);
		float inactive = net.lannefen.liberanimalium.fauna.drive.BidShape.threshold(languor,
				net.lannefen.liberanimalium.fauna.drive.ComfortTuning.REST_THETA_INACTIVE_LANGUID, net.lannefen.liberanimalium.fauna.drive.ComfortTuning.REST_THETA_INACTIVE_TIRELESS);
		return net.minecraft.util.Mth.lerp(mind.sleepPhase(), active, inactive);
	}

	private static String beatOf(FaunaMind mind) {
		// Empty when no maneuver is active; the phase is appended after a slash only when
		// non-empty, so a maneuver without a phase shows its bare name.
		net.lannefen.liberanimalium.fauna.maneuver.pattern.TargetedManeuver beat = mind.maneuvers().active();
		if (beat == null) {
			return "";
		}
		return beat.phase().isEmpty() ? beat.name() : beat.name() + "/" + beat.phase();
	}

	private static int beatTicksOf(FaunaMind mind) {
		net.lannefen.liberanimalium.fauna.maneuver.pattern.TargetedManeuver beat = mind.maneuvers().active();
		// 0 with no active maneuver, matching the empty beat string.
		return beat == null ? 0 : beat.ticksRun();
	}

	private static String runnerUpOf(FaunaMind mind) {
		net.lannefen.liberanimalium.fauna.maneuver.MoveStyles.Choice choice = mind.maneuvers().choice();
		// Empty both when there is no choice and when the choice has no runner-up.
		return choice == null || choice.runnerUp() == null ? "" : choice.runnerUp().name();
	}

	private static float marginOf(FaunaMind mind) {
		net.lannefen.liberanimalium.fauna.maneuver.MoveStyles.Choice choice = mind.maneuvers().choice();
		return choice == null ? 0.0F : choice.margin();
	}

	private static float[] postureOf(FaunaMind mind) {
		net.lannefen.liberanimalium.fauna.maneuver.Posture posture = mind.maneuvers().posture();
		// Packed as radial, tangential, covert, grip, the order the snapshot's posture field
		// documents.
		return new float[] { posture.radial(), posture.tangential(), posture.covert(), posture.grip() };
	}

	private static String weaponOf(FaunaMind mind) {
		net.lannefen.liberanimalium.fauna.behavior.Engage fight = mind.engagement();
		if (fight == null) {
			return "";
		}
		// Quiet ticks are appended only when positive, e.g. "NAME quiet 12t"; otherwise just the
		// weapon name.
		int quiet = fight.quietTicks(mind.age());
		return quiet > 0 ? fight.weapon().name() + " quiet " + quiet + "t" : fight.weapon().name();
	}

	private static boolean firingOf(FaunaMind mind) {
		net.lannefen.liberanimalium.fauna.behavior.Engage fight = mind.engagement();
		// These fight flags read false with no engagement, so no fight and a fight that is not
		// firing look the same on the panel.
		return fight != null && fight.firing();
	}

	private static boolean outrunOf(FaunaMind mind) {
		net.lannefen.liberanimalium.fauna.behavior.Engage fight = mind.engagement();
		return fight != null && fight.beingOutrun();
	}

	private static boolean tankSpentOf(FaunaMind mind) {
		net.lannefen.liberanimalium.fauna.behavior.Engage fight = mind.engagement();
		return fight != null && fight.tankSpent();
	}

	private static boolean breakingOffOf(FaunaMind mind) {
		net.lannefen.liberanimalium.fauna.behavior.Engage fight = mind.engagement();
		return fight != null && fight.breakingOff();
	}

	// -------------------------------------------------------------------------------------------------------
	// Small formatters for the panel.
	// -------------------------------------------------------------------------------------------------------

	private static String routeState(FaunaMind mind) {
		// An active route shows its own progress; only an idle route consults the wanderer.
		if (!mind.route().idle()) {
			return mind.route().progress();
		}
		long wait = mind.wander().waitRemaining(mind.age());
		// A positive wait prints as e.g. "next leg 40t"; zero or negative is shown as "ready".
		return wait > 0 ? "next leg " + wait + "t" : "ready";
	}

	private static String standing(FaunaMind mind, AnimalHandle handle, Representation rep) {
		Relation live = rep.relation();
		// rep.relation() is shown as the live relation and knowledge.standing as the underlying
		// one; when their types differ the line gains an "over" suffix.
		Relation underlying = mind.knowledge().standing(rep);
		net.lannefen.liberanimalium.fauna.know.SocialBook.Opinion row = mind.knowledge().social().of(rep.id());
		// A rep gets details when its live relation matters, its underlying type is negative under
		// Bend, or the social book knows it; otherwise the cell is just "-".
		boolean tracked = live.matters() || Bend.isNegative(underlying.type()) || mind.knowledge().social().knows(rep.id());
		if (!tracked) {
			return "-";
		}
		// The like column pairs the social-book like with line, packed by Bend from the underlying
		// relation and the reserve Knowledge computes for this handle, temper and rep.
		float line = Bend.packLine(underlying, Knowledge.reserve(handle, mind.temper(), rep));
		// Trailing parts appear only when they apply: "r" after anger for a ritual row, then any
		// over, vouched, word, close, in and line markers.
		return String.format("%s %.2f like %.2f/%.2f fear %.2f anger %.2f%s fam %.2f bond %.0f L%d%s",
			live.type(), live.intensity(), row.like(), line, row.fear(), row.anger(), row.ritual() ? "r" : "",
			row.familiarity(), row.bond(), net.lannefen.liberanimalium.fauna.know.SocialBookTuning.bondLevel(row.bond()),
			(live.type() != underlying.type() ? String.format(" over %s %.2f", underlying.type(), underlying.intensity()) : "")
				+ (rep.vouched() > 0.0F ? String.format(" vouched %.2f", rep.vouched()) : "")
				+ (rep.word() > 0.0F ? String.format(" word %.2f", rep.word()) : "")
				+ (rep.tooClose() ? " close" : "") + (rep.pressedIn() ? " in" : "") + (rep.atLine() ? " line" : ""));
	}

}
