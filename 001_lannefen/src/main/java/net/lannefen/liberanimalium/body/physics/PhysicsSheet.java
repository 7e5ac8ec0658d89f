package net.lannefen.liberanimalium.body.physics;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.lannefen.liberanimalium.body.SpeciesAssets;
import net.lannefen.liberanimalium.body.data.FaunaBodyPlan;
import net.lannefen.liberanimalium.body.data.FaunaWeightClass;
import net.lannefen.liberanimalium.body.stats.derivation.StatDerivationTable;
import net.lannefen.liberanimalium.platform.Logs;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * One host's flight physics, read from {@code data/<host>/fauna/physics.json}.
 *
 * <p>The sheets are held <em>per host</em>: {@link SpeciesAssets#hostOf} of a creature names which one
 * it reads. {@link #installAll} files each host's own {@code physics.json} under its namespace,
 * {@link #forHost} hands back the one a creature names, and a host shipping none takes the first sheet
 * installed, warned once per host.
 *
 * <p>The sheet is a tree of immutable records plus the {@code stats} derivation table. Required leaves
 * that are missing, and keys that nothing reads, fail the parse.
 *
 * @param flight
 *            the aerial set: turn and dive response, the stall, the overdrive.
 * @param ride
 *            the ride commands this creature's kind answers to.
 * @param attitude
 *            how the body settles onto its heading.
 * @param throttle
 *            the throttle ramps and the overdrive gate.
 * @param chase
 *            the pitch scaling when chasing.
 * @param aiBank
 *            the AI body's banked turns.
 * @param rider2d
 *            the rider's deadzones, bank saturation and roll.
 * @param landing
 *            the touchdown: the flare and the landing window.
 * @param takeoff
 *            the takeoff headroom, launch window and leap.
 * @param diveBreak
 *            the dive brake and its raycast.
 * @param ground
 *            the ground handling.
 * @param water
 *            the swim coefficients.
 * @param underwater
 *            the medium derived from {@link Flight}, {@link Attitude}, {@link Throttle} and {@link Water}
 *            for a submerged body. {@link #flightIn}, {@link #attitudeIn}, {@link #throttleIn} pick the
 *            element.
 * @param weights
 *            the weight classes, every one present.
 * @param plans
 *            the body-plan profiles, every one present.
 * @param stats
 *            the stat derivation curves.
 * @param wind
 *            the wind's hold on the drawn chains and the crab line; {@link Wind#DEFAULT} without a block.
 */
public record PhysicsSheet(Flight flight, Ride ride, Attitude attitude, Throttle throttle, Chase chase, AiBank aiBank,
		Rider2d rider2d, Landing landing, Takeoff takeoff, DiveBreak diveBreak, Ground ground, Water water,
		Medium underwater, Map<FaunaWeightClass, Weight> weights, Map<FaunaBodyPlan, Plan> plans, StatDerivationTable stats,
		@Nullable Climb climb, Grip grip, Fins fins, Wind wind) {

	/**
	 * The given flight set with its roll rate and bank-yaw scaled by this sheet's fin-mode multipliers;
	 * every other value is copied unchanged.
	 */
	public Flight finned(Flight base) {
		// Positional copy, so the argument order must track Flight's components. bankYaw scales
		// both bankYawLow and bankYawHigh. For example, rollRate 10 with fins.rollRate 1.5 gives
		// 15. Fins.speed is not applied here.
		return new Flight(base.turnRate(), base.turnSpeedPenalty(), base.pitchRate(), base.yawRate(),
				base.rollRate() * fins.rollRate(), base.bankRate(), base.banking(), base.rollReferenceSpeed(),
				base.bankYawLow() * fins.bankYaw(), base.bankYawHigh() * fins.bankYaw(), base.autoLevelPitch(),
				base.autoLevelRoll(), base.response(), base.verticalDrag(), base.diveOverdriveCap(),
				base.forwardOverdriveCap(), base.overdriveBleed(), base.glideBleed(), base.climbBleed(),
				base.diveGain(), base.stallAngle(), base.stallRecoverAngle(), base.spinDrag(), base.vane(),
				base.vaneSpeed(), base.hoverPitchLimit(), base.hoverBoxRate(), base.strafeSpeed(), base.strafeLean(),
				base.strafeLeanRate(), base.pitchPull(), base.wind(), base.windHold(), base.windStamina(),
				base.windBleed(), base.windTakeoff(), base.ridgeLift());
	}

	/** The aerial set the rider flies by, in the element the body is in. */
	public Flight flightIn(boolean water) {
		// The underwater set is derived from the unfinned air set. finned is never applied by this
		// choice.
		return water ? underwater.flight() : flight;
	}

	/** The body's trim, the air pose or its swim pose, by element. */
	public Attitude attitudeIn(boolean water) {
		return water ? underwater.attitude() : attitude;
	}

	/** The throttle ramps, in the element the body is in. */
	public Throttle throttleIn(boolean water) {
		return water ? underwater.throttle() : throttle;
	}

	/** The profile one weight class carries. */
	public Weight weight(FaunaWeightClass weightClass) {
		// parse fills every weight class, so a parsed sheet never returns null here.
		return weights.get(weightClass);
	}

	/** The profile one body plan carries. */
	public Plan plan(FaunaBodyPlan plan) {
		// parse fills every body plan, so a parsed sheet never returns null here.
		return plans.get(plan);
	}

	/** The installed sheets, keyed by host. */
	private static volatile Map<String, PhysicsSheet> byHost = Map.of();

	/** The one sheet a host that shipped no physics.json of its own reads from, the first installed. */
	private static volatile PhysicsSheet fallback;

	private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();

	private static final Logger LOGGER = Logs.get("PhysicsSheet");

	/** The sheet that flies this creature: the one its own host shipped, by {@link SpeciesAssets#hostOf}. */
	public static PhysicsSheet of(@Nullable Entity creature) {
		// A null creature falls through to the fallback sheet.
		return forHost(creature == null ? null : SpeciesAssets.hostOf(creature));
	}

	/**
	 * The sheet that flies this host's creatures. A host that shipped no {@code fauna/physics.json} of its
	 * own flies on the first sheet installed; that borrowing is warned once per host.
	 */
	public static PhysicsSheet forHost(@Nullable String host) {
		// A null host skips the per-host lookup and goes straight to the fallback without a
		// warning.
		PhysicsSheet own = host == null ? null : byHost.get(host);
		if (own != null) {
			return own;
		}
		PhysicsSheet any = fallback;
		if (any == null) {
			// Reached only before any install or non-empty installAll.
			throw new IllegalStateException("physics sheet not loaded - no host's data/<host>/fauna/physics.json loaded, see the log");
		}
		// A warning needs an actual per-host table. After install(sheet) byHost is empty, so
		// borrowing the shared sheet is silent. WARNED.add on a concurrent set returns true only
		// once per host, so racing threads log it once.
		if (host != null && !byHost.isEmpty() && WARNED.add(host)) {
			LOGGER.warn("[Physics] {} ships no fauna/physics.json; its creatures read another host's sheet", host);
		}
		return any;
	}

	/** The host's own sheet, or {@code null} when that host shipped none: for host-qualified reads that name their owner. */
	@Nullable
	public static PhysicsSheet installed(String host) {
		// Never falls back; a host without its own sheet gets null.
		return byHost.get(host);
	}

	/** True once a sheet is installed. */
	public static boolean loaded() {
		// Becomes true after install or a non-empty installAll.
		return fallback != null;
	}

	/** Install a sheet under no host: every host then flies on it. */
	public static void install(PhysicsSheet sheet) {
		// Emptying byHost routes every host, named or not, to this one sheet.
		byHost = Map.of();
		fallback = sheet;
	}

	/** Install the per-host sheets: each host's creatures read their own, and the first is every other host's fallback. */
	public static void installAll(Map<String, PhysicsSheet> sheets) {
		// An empty map is a no-op: the sheets and fallback installed earlier stay in place.
		if (sheets.isEmpty()) {
			return;
		}
		// Copied into insertion order, so the map is fixed against later changes by the caller,
		// and its first entry is the first in the caller's iteration order.
		byHost = Collections.unmodifiableMap(new LinkedHashMap<>(sheets));
		// The fallback is whichever sheet the given map yields first, so its iteration order
		// decides which host lends its sheet.
		fallback = sheets.values().iterator().next();
		// Cleared so each host still borrowing is warned once again under the new set of sheets.
		WARNED.clear();
	}

	/** Parse {@code data/<host>/fauna/physics.json} into the immutable sheet, refusing any required leaf it omits. */
	public static PhysicsSheet parse(JsonObject root) {
		Keys top = new Keys(root, "");
		Keys air = top.object("flight");
		Flight flight = readFlight(air);
		Fins fins = readFins(air);
		// Closed only after both readFlight and readFins have run, because fin_mode sits inside
		// the flight object. Closing it earlier would reject fin_mode as read by nothing.
		air.done();
		Ride ride = readRide(top);
		Attitude attitude = readAttitude(top);
		Throttle throttle = readThrottle(top);
		Chase chase = readChase(top);
		AiBank aiBank = readAiBank(top);
		Rider2d rider2d = readRider2d(top);
		Landing landing = readLanding(top);
		Takeoff takeoff = readTakeoff(top);
		DiveBreak diveBreak = readDiveBreak(top);
		Ground ground = readGround(top);
		Water water = readWater(top);
		Map<FaunaWeightClass, Weight> weights = readWeights(top);
		Map<FaunaBodyPlan, Plan> plans = readPlans(top);
		// Only the key stats is marked here. Its inner keys get no unread-key check from Keys and
		// are left to StatDerivationTable.
		StatDerivationTable stats = StatDerivationTable.parse(top.object("stats").json);
		Climb climb = readClimb(top);
		Grip grip = readGrip(top);
		Wind wind = readWind(top);
		// The top level is checked last, once every reader has marked its keys. Running it earlier
		// would reject blocks that are read later.
		top.done();
		// The submerged medium is derived from the unfinned flight set, so fin-mode multipliers
		// never reach underwater().flight().
		return new PhysicsSheet(flight, ride, attitude, throttle, chase, aiBank, rider2d, landing, takeoff,
				diveBreak, ground, water, Medium.underwater(flight, attitude, throttle, water), weights, plans, stats,
				climb, grip, fins, wind);
	}

	/**
	 * The optional {@code fin_mode} block inside {@code flight}; when absent the fins are {@link Fins#NONE}.
	 * Inside the block every knob is required.
	 */
	private static Fins readFins(Keys flight) {
		// The block is optional. Once present, speed, bank_yaw and roll_rate are all required and
		// no other key is allowed.
		Keys finMode = flight.objectOr("fin_mode");
		if (finMode == null) {
			return Fins.NONE;
		}
		Fins fins = new Fins(finMode.num("speed"), finMode.num("bank_yaw"), finMode.num("roll_rate"));
		finMode.done();
		return fins;
	}

/**
 * Every flight knob is required except pitch_pull, which defaults to 0, and the wind knobs: wind and
 * ridge_lift default to 1, wind_hold, wind_stamina, wind_bleed and wind_takeoff to 0.
 */
private static Flight readFlight(Keys air) {
		return new Flight(air.num("turn_rate"), air.num("turn_speed_penalty"), air.num("pitch_rate"),
				air.num("yaw_rate"), air.num("roll_rate"), air.num("bank_rate"), air.num("banking"),
				air.num("roll_reference_speed"), air.num("bank_yaw_low"), air.num("bank_yaw_high"), air.num("auto_level_pitch"),
				air.num("auto_level_roll"), air.num("response"), air.num("vertical_drag"), air.num("dive_overdrive_cap"),
				air.num("forward_overdrive_cap"), air.num("overdrive_bleed"), air.num("glide_bleed"), air.num("climb_bleed"),
				air.num("dive_gain"), air.num("stall_angle"), air.num("stall_recover_angle"), air.num("spin_drag"),
				air.num("vane"), air.num("vane_speed"), air.num("hover_pitch_limit"), air.num("hover_box_rate"),
				air.num("strafe_speed"), air.num("strafe_lean"), air.num("strafe_lean_rate"), air.numOr("pitch_pull", 0),
				air.numOr("wind", 1), air.numOr("wind_hold", 0), air.numOr("wind_stamina", 0), air.numOr("wind_bleed", 0),
				air.numOr("wind_takeoff", 0), air.numOr("ridge_lift", 1));
	}

	private static Ride readRide(Keys top) {
		Keys ride0 = top.object("ride");
		// The tick fields are truncated by the int casts, so 14.7 becomes 14. Launch and push-off
		// knobs are required; every dodge knob has a default.
		Ride ride = new Ride(ride0.num("launch_throttle"), ride0.num("launch_angle"), (int) ride0.num("push_off_ticks"),
				(int) ride0.num("double_tap_ticks"), ride0.numOr("dodge_distance", 6), (int) ride0.numOr("dodge_ticks", 14),
				ride0.numOr("dodge_stamina", 12), (int) ride0.numOr("dodge_wait_ticks", 10), ride0.numOr("dodge_min_speed", 0.5F),
				ride0.numOr("dodge_roll_rate", 4500), ride0.numOr("dodge_roll_gain", 0.35F), ride0.numOr("dodge_overshoot", 40),
				ride0.numOr("dodge_bounce", 0.3F), ride0.numOr("dodge_drift", 0.5F));
		ride0.done();
		return ride;
	}

	private static Attitude readAttitude(Keys top) {
		Keys att = top.object("attitude");
		Attitude attitude = new Attitude(att.num("envelope_low"), att.num("envelope_high"), att.num("smoothing"),
				att.num("pitch_authority_hover"), att.num("yaw_authority_hover"), att.num("roll_authority_hover"),
				att.num("rotation_penalty_scale"), att.num("bank_yaw_gain"), att.num("bank_pitch_drop"),
				att.num("level_aero"), att.num("level_aero_floor"), att.num("level_aero_fade"), att.num("level_hover_roll"),
				att.num("level_hover_pitch"), att.num("level_hover_fade"), att.num("roll_deadzone"),
				att.num("roll_deadzone_full"), att.num("roll_deadzone_time"), att.num("roll_agility"),
				att.num("roll_inertia"), att.numOr("free_look_level", 0), att.numOr("free_look_snap", 0),
				(int) att.numOr("free_look_exit_ticks", 0), att.numOr("free_look_exit_lerp", 0));
		att.done();
		return attitude;
	}

	private static Throttle readThrottle(Keys top) {
		Keys thr = top.object("throttle");
		Throttle throttle = new Throttle(thr.num("step"), thr.num("boost"), thr.num("brake"),
				(int) thr.num("power_ramp_ticks"), (int) thr.num("boost_ramp_ticks"), (int) thr.num("cruise_hold_ticks"),
				thr.num("cruise_throttle"), thr.num("overdrive_gate"), thr.num("overdrive_pitch_start"),
				thr.num("overdrive_pitch_full"), thr.num("roll_bleed"), thr.num("ai_tracking_band"),
				thr.num("response_penalty"));
		thr.done();
		return throttle;
	}

	private static Chase readChase(Keys top) {
		Keys cha = top.object("chase");
		Chase chase = new Chase(cha.num("pitch_scale"), cha.num("climb_factor"), cha.num("dive_factor"));
		cha.done();
		return chase;
	}

	private static AiBank readAiBank(Keys top) {
		Keys bank = top.object("ai_bank");
		AiBank aiBank = new AiBank(bank.num("per_degree"), bank.num("max"), bank.num("rate_min"), bank.num("rate_max"),
				bank.num("rate_scale"));
		bank.done();
		return aiBank;
	}

	private static Rider2d readRider2d(Keys top) {
		Keys rider = top.object("rider_2d");
		Rider2d rider2d = new Rider2d(rider.num("deadzone_air"), rider.num("deadzone_ground"),
				(int) rider.num("deadzone_delay_air"), (int) rider.num("deadzone_delay_ground"), rider.num("bank_saturation"),
				rider.num("bank_max"), rider.num("bank_ease"), rider.num("roll_speed"), rider.num("roll_throttle_scale"),
				rider.num("roll_auto_center"));
		rider.done();
		return rider2d;
	}

	private static Landing readLanding(Keys top) {
		Keys land = top.object("landing");
		Landing landing = new Landing(land.num("terminal_base"), land.num("terminal_per_height"), land.num("flare_decay"),
				land.num("flare_entry"), (int) land.num("window_ticks"));
		land.done();
		return landing;
	}

	private static Takeoff readTakeoff(Keys top) {
		Keys take = top.object("takeoff");
		Takeoff takeoff = new Takeoff((int) take.num("headroom"), (int) take.num("launch_window_ticks"),
				take.num("cruise_seed"), take.num("leap_height"), take.num("leap_speed"), (int) take.num("leap_ticks"));
		take.done();
		return takeoff;
	}

	private static DiveBreak readDiveBreak(Keys top) {
		Keys brake = top.object("dive_break");
		DiveBreak diveBreak = new DiveBreak(brake.num("range"), brake.num("min_speed"), brake.num("curve"),
				brake.num("raycast_range"), brake.num("raycast_step"));
		brake.done();
		return diveBreak;
	}

	private static Ground readGround(Keys top) {
		Keys ground0 = top.object("ground");
		Ground ground = new Ground(ground0.num("accel_time"), ground0.num("response"), ground0.num("turn_speed_coupling"));
		ground0.done();
		return ground;
	}

/**
	 * The swim coefficients from the {@code water} block. The skim and plunge values are optional and
	 * fall back to defaults; every other coefficient is required.
	 */
	private static Water readWater(Keys top) {
		Keys wa = top.object("water");
		Water water = new Water(wa.num("sensitivity"), wa.num("turn"), wa.num("turn_penalty"), wa.num("roll"),
				wa.num("banking"), wa.num("smoothing"), wa.num("rest_authority"), wa.num("righting"),
				wa.num("pitch_righting"), wa.num("surface_roll"), wa.num("surface_pitch"), wa.num("lift"),
				wa.num("diver_lift"), wa.num("damping"), wa.num("axial"), wa.num("cross"), wa.num("stroke"),
				wa.num("glide_bleed"), wa.num("sprint"), wa.num("strafe"), wa.num("sink"), (int) wa.num("duck_ticks"),
				wa.num("breach_speed"), wa.num("leap_height"), (int) wa.num("porpoise_ticks"),
				(int) wa.num("breath_ticks"), wa.num("air_low"), wa.num("surface_margin"), wa.num("enter_share"),
				wa.num("exit_share"), wa.numOr("skim_speed", 0.5F), wa.numOr("skim_drag", 0.05F),
				wa.numOr("skim_bounce", 0.3F), wa.numOr("plunge_drag", 0.05F), wa.numOr("plunge_lift", 0.04F),
				(int) wa.numOr("plunge_ticks", 30));
		wa.done();
		return water;
	}

	private static Map<FaunaWeightClass, Weight> readWeights(Keys top) {
		Keys weightKeys = top.object("weight_classes");
		Map<FaunaWeightClass, Weight> weights = new EnumMap<>(FaunaWeightClass.class);
		for (FaunaWeightClass wc : FaunaWeightClass.values()) {
			Keys w = weightKeys.object(wc.name());
			// Each weight class is looked up by its exact enum constant name, so every constant
			// needs an entry. Adding a constant fails every sheet that lacks it. mass and lift
			// default to 0, and load_drag and wind default to 1.
			weights.put(wc, new Weight(w.num("gravity"), w.num("inertia"), w.num("health"), w.num("speed"),
					w.num("camera_distance"), w.num("camera_shake"), w.num("float_line"), w.numOr("mass", 0), w.numOr("lift", 0), w.numOr("load_drag", 1),
					w.numOr("wind", 1)));
			w.done();
		}
		weightKeys.done();
		return weights;
	}

	private static Map<FaunaBodyPlan, Plan> readPlans(Keys top) {
		Keys planKeys = top.object("body_plans");
		Map<FaunaBodyPlan, Plan> plans = new EnumMap<>(FaunaBodyPlan.class);
		for (FaunaBodyPlan plan : FaunaBodyPlan.values()) {
			Keys p = planKeys.object(plan.name());
			// As with weights, every body-plan constant needs an entry under its enum name;
			// dive_cap defaults to 0.
			plans.put(plan, new Plan(p.num("top_speed"), p.num("agility"), p.num("stall_speed"), p.num("climb_bleed"),
					p.num("dive_gain"), p.num("auto_level"), p.num("bank_yaw"), p.numOr("dive_cap", 0)));
			p.done();
		}
		planKeys.done();
		return plans;
	}

	/** The optional {@code climb} block; {@code null} when the host wrote none. */
	private static @Nullable Climb readClimb(Keys top) {
		// Stays null only when no climb key exists. A written block must hold all seven knobs.
		Climb climb = null;
		Keys cl = top.objectOr("climb");
		if (cl != null) {
			climb = new Climb(cl.num("reach"), cl.num("stick"), cl.num("frame_rate"), cl.num("speed"),
					cl.num("ceiling_speed"), cl.num("push_off"), cl.num("exit_angle"));
			cl.done();
		}
		return climb;
	}

	/** The optional {@code grip} block; {@link Grip#DEFAULT} when the host wrote none. */
	private static Grip readGrip(Keys top) {
		// Stays DEFAULT only when no grip key exists at all.
		Grip grip = Grip.DEFAULT;
		Keys gr = top.objectOr("grip");
		if (gr != null) {
			// Once grip is written, its swing and beat sub-objects are required, and each is
			// closed against unread keys separately.
			Keys swing = gr.object("swing");
			Keys beat = gr.object("beat");
			grip = new Grip(swing.num("rate"), swing.num("damping"), beat.num("rate"), beat.num("damping"),
					gr.num("hang"), gr.num("sweep"), gr.num("trail"), gr.num("tuck"), gr.num("pull"), gr.num("bite"),
					gr.num("curl_max"), gr.num("fling"), gr.num("thrown_drag"));
			swing.done();
			beat.done();
			gr.done();
		}
		return grip;
	}

	/** The optional {@code wind} block; {@link Wind#DEFAULT} when the host wrote none. */
	private static Wind readWind(Keys top) {
		Wind wind = Wind.DEFAULT;
		Keys wi = top.objectOr("wind");
		if (wi != null) {
			// As with grip, a written block needs both sub-objects and every knob in them.
			Keys chains = wi.object("chains");
			Keys crab = wi.object("crab_line");
			wind = new Wind(new Chains(chains.num("grip"), chains.num("swell"), chains.num("side"), chains.num("up"),
					chains.num("rate"), chains.num("lag")), new CrabLine(crab.num("bow"), crab.num("tail")));
			chains.done();
			crab.done();
			wi.done();
		}
		return wind;
	}

	/** This sheet's climb constants, or {@code null} when the host wrote no climb block. */
	public @Nullable Climb climb() {
		return climb;
	}

	/**
	 * The fin-mode multipliers applied by {@link PhysicsSheet#finned}; {@link #NONE} leaves a flight set
	 * unchanged.
	 */
	public record Fins(float speed, float bankYaw, float rollRate) {
		/**
		 * All multipliers are 1, so finned returns equal values.
		 */
		public static final Fins NONE = new Fins(1, 1, 1);
	}

	/** The climb constants, from the optional climb block. */
	public record Climb(
			float reach, float stick, float frameRate, float speed,
			float ceilingSpeed, float pushOff, float exitAngle) {
	}

	public record Flight(
			float turnRate, float turnSpeedPenalty, float pitchRate, float yawRate, float rollRate, float bankRate, float banking,
			float rollReferenceSpeed, float bankYawLow, float bankYawHigh, float autoLevelPitch, float autoLevelRoll, float response,
			float verticalDrag, float diveOverdriveCap, float forwardOverdriveCap, float overdriveBleed, float glideBleed, float climbBleed,
			float diveGain, float stallAngle, float stallRecoverAngle, float spinDrag, float vane, float vaneSpeed,
			float hoverPitchLimit, float hoverBoxRate, float strafeSpeed, float strafeLean, float strafeLeanRate,
			float pitchPull, float wind, float windHold, float windStamina, float windBleed, float windTakeoff,
			float ridgeLift
	) {
	}

	/** The ride commands this creature's kind answers to. */
	public record Ride(
			float launchThrottle, float launchAngle, int pushOffTicks, int doubleTapTicks,
			float dodgeDistance, int dodgeTicks, float dodgeStamina, int dodgeWaitTicks, float dodgeMinSpeed,
			float dodgeRollRate, float dodgeRollGain, float dodgeOvershoot, float dodgeBounce, float dodgeDrift
	) {
	}

	public record Attitude(
			float envelopeLow, float envelopeHigh, float smoothing,
			float pitchAuthorityHover, float yawAuthorityHover, float rollAuthorityHover,
			float rotationPenaltyScale, float bankYawGain, float bankPitchDrop,
			float levelAero, float levelAeroFloor, float levelAeroFade,
			float levelHoverRoll, float levelHoverPitch, float levelHoverFade,
			float rollDeadzone, float rollDeadzoneFull, float rollDeadzoneTime,
			float rollAgility, float rollInertia,
			float freeLookLevel, float freeLookSnap, int freeLookExitTicks, float freeLookExitLerp
	) {
	}

	public record Throttle(
			float step, float boost, float brake, int powerRampTicks, int boostRampTicks, int cruiseHoldTicks, float cruiseThrottle,
			float overdriveGate, float overdrivePitchStart, float overdrivePitchFull, float rollBleed,
			float aiTrackingBand, float responsePenalty
	) {
	}

	public record Chase(float pitchScale, float climbFactor, float diveFactor) {
	}

	public record AiBank(float perDegree, float max, float rateMin, float rateMax, float rateScale) {
	}

	public record Rider2d(
			float deadzoneAir, float deadzoneGround, int deadzoneDelayAir, int deadzoneDelayGround,
			float bankSaturation, float bankMax, float bankEase, float rollSpeed, float rollThrottleScale, float rollAutoCenter
	) {
	}

	public record Landing(float terminalBase, float terminalPerHeight, float flareDecay, float flareEntry, int windowTicks) {
	}

	public record Takeoff(int headroom, int launchWindowTicks, float cruiseSeed, float leapHeight, float leapSpeed, int leapTicks) {
	}

	public record DiveBreak(float range, float minSpeed, float curve, float raycastRange, float raycastStep) {
	}

	public record Ground(float accelTime, float response, float turnSpeedCoupling) {
	}

	/** The swim coefficients; {@link Medium#underwater} derives the submerged sets from them. */
	public record Water(
			float sensitivity, float turn, float turnPenalty, float roll, float banking, float smoothing,
			float restAuthority, float righting, float pitchRighting, float surfaceRoll, float surfacePitch,
			float lift, float diverLift, float damping, float axial, float cross, float stroke,
			float glideBleed, float sprint, float strafe, float sink,
			int duckTicks, float breachSpeed, float leapHeight, int porpoiseTicks, int breathTicks,
			float airLow, float surfaceMargin, float enterShare, float exitShare,
			float skimSpeed, float skimDrag, float skimBounce, float plungeDrag, float plungeLift,
			int plungeTicks
	) {
	}

	/**
	 * The flight, attitude and throttle a submerged body reads, derived from the air sets and the
	 * {@link Water} coefficients.
	 */
	public record Medium(Flight flight, Attitude attitude, Throttle throttle) {

		/** Flight rates times {@code turn}/{@code roll}/{@code banking}, the rest posture from {@code restAuthority}, overdrive caps from {@code sprint}, throttle steps times {@code stroke}. */
		public static Medium underwater(Flight air, Attitude at, Throttle th, Water water) {
			// Built by position, so the order must match Flight's components exactly. Adding a
			// Flight component means updating readFlight, finned and this call together. The rates
			// scale by the water factors: turn_rate 4 with turn 0.5 gives 2. bankYawLow becomes
			// bankYawHigh times restAuthority, and bankYawHigh carries over unchanged. Auto-level,
			// climbBleed, diveGain and pitchPull are forced to 0, verticalDrag to 1 and
			// hoverPitchLimit to 90. Both overdrive caps come from sprint. The wind knobs carry over.
			Flight flight = new Flight(air.turnRate() * water.turn(), air.turnSpeedPenalty() * water.turnPenalty(),
					air.pitchRate() * water.turn(), air.yawRate() * water.turn(), air.rollRate() * water.roll(),
					air.bankRate(), air.banking() * water.banking(), air.rollReferenceSpeed(),
					air.bankYawHigh() * water.restAuthority(), air.bankYawHigh(), 0, 0,
					air.response(), 1, water.sprint(), water.sprint(), air.overdriveBleed(), water.glideBleed(),
					0, 0, air.stallAngle(), air.stallRecoverAngle(), air.spinDrag(),
					air.vane(), air.vaneSpeed(), 90, air.hoverBoxRate(), water.strafe(),
					air.strafeLean(), air.strafeLeanRate(), 0, air.wind(), air.windHold(), air.windStamina(),
					air.windBleed(), air.windTakeoff(), air.ridgeLift());
			// Smoothing and rollInertia both take water.smoothing, and the three hover authorities
			// all take restAuthority. bankPitchDrop and rollAgility are forced to 0.
			Attitude attitude = new Attitude(at.envelopeLow(), at.envelopeHigh(), water.smoothing(),
					water.restAuthority(), water.restAuthority(), water.restAuthority(),
					at.rotationPenaltyScale(), at.bankYawGain(), 0, at.levelAero(),
					at.levelAeroFloor(), at.levelAeroFade(), at.levelHoverRoll(), at.levelHoverPitch(),
					at.levelHoverFade(), at.rollDeadzone(), at.rollDeadzoneFull(), at.rollDeadzoneTime(),
					0, water.smoothing(), at.freeLookLevel(), at.freeLookSnap(), at.freeLookExitTicks(),
					at.freeLookExitLerp());
			// Only step, boost and brake scale by stroke; for example, step 0.1 with stroke 2
			// gives 0.2. Every ramp, gate and band carries over unchanged.
			Throttle throttle = new Throttle(th.step() * water.stroke(), th.boost() * water.stroke(), th.brake() * water.stroke(),
					th.powerRampTicks(), th.boostRampTicks(), th.cruiseHoldTicks(), th.cruiseThrottle(),
					th.overdriveGate(), th.overdrivePitchStart(), th.overdrivePitchFull(), th.rollBleed(),
					th.aiTrackingBand(), th.responsePenalty());
			return new Medium(flight, attitude, throttle);
		}
	}

	/** The grip's swing and beat constants, from the optional grip block. */
	public record Grip(
			float swingRate, float swingDamping, float beatRate, float beatDamping,
			float hang, float sweep, float trail, float tuck, float pull,
			float bite, float curlMax, float fling, float thrownDrag) {

		/** Used when a host writes no grip block. */
		public static final Grip DEFAULT = new Grip(
				0.26F, 0.75F, 2.8F, 0.3F, 60F, 70F, 30F, 0.2F, 0.3F,
				1F, 100F, 2F, 0.99F);

		/** This grip under a carried load: swing and beat rates slow by {@code 1 / sqrt(1 + load)}; no positive load leaves it unchanged. */
		public Grip laden(double load) {
			// The negated test also catches NaN, so only a load strictly above zero slows the
			// grip. For example, load 3 gives 1 / sqrt(4) = 0.5, and swingRate 0.26 becomes 0.13.
			if (!(load > 0)) return this;
			float slower = (float) (1 / Math.sqrt(1 + load));
			return new Grip(swingRate * slower, swingDamping, beatRate * slower, beatDamping,
					hang, sweep, trail, tuck, pull, bite, curlMax, fling, thrownDrag);
		}
	}

	/** How the wind moves the body's drawn chains and where its crab yaw is shared. */
	public record Wind(Chains chains, CrabLine crabLine) {
		/** Used when a host writes no wind block: the chains take no breeze, the crab shares are the axial defaults. */
		public static final Wind DEFAULT = new Wind(new Chains(0, 0, 0, 0, 0, 0), new CrabLine(0.1F, 0.5F));
	}

	/** The breeze the axial chains feel: its grip, swell, side and up shares, and its rate and lag. */
	public record Chains(float grip, float swell, float side, float up, float rate, float lag) {
	}

	/** A crab bone's bow and tail shares of the crab yaw. */
	public record CrabLine(float bow, float tail) {
	}

	public record Weight(
			float gravity, float inertia, float health, float speed, float cameraDistance, float cameraShake,
			float floatLine,
			float mass, float lift, float loadDrag, float wind
	) {
	}

	/**
	 * The body-plan profile for one FaunaBodyPlan; GROUND is the identity profile.
	 */
	public record Plan(float topSpeed, float agility, float stallSpeed, float climbBleed, float diveGain, float autoLevel, float bankYaw, float diveCap) {
		/** A neutral profile: every multiplier 1, no stall speed, no dive cap. */
		public static final Plan GROUND = new Plan(1, 1, 0, 1, 1, 1, 1, 0);
	}

	// ----- the schema guard -----

	/**
	 * One json object read key by key: a missing required key and a key that nothing read both fail the
	 * parse.
	 */
	private static final class Keys {

		private final JsonObject json;
		private final String path;
		private final Set<String> read = new HashSet<>();

		Keys(JsonObject json, String path) {
			this.json = json;
			this.path = path;
		}

		private JsonElement require(String key) {
			JsonElement element = json.get(key);
			if (element == null) {
				// The path prefix locates the key, for example "physics: missing
				// flight.fin_mode.speed".
				throw new JsonSyntaxException("physics: missing " + path + key);
			}
			// A key is marked read only once it is found, so an absent optional key is never
			// marked and never needs to be.
			read.add(key);
			return element;
		}

		/** One numeric leaf, required. */
		float num(String key) {
			JsonElement element = require(key);
			// An explicit json null arrives as a JsonNull and is refused here as not a number
			// rather than as missing. A quoted "1" is refused too.
			if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
				throw new JsonSyntaxException("physics: " + path + key + " must be a number");
			}
			// A number beyond float range reads as infinity; it is not refused.
			return element.getAsFloat();
		}

		/** One numeric leaf, or {@code absent} when the key is not there. */
		float numOr(String key, float absent) {
			// Presence is tested with has, so a key written as null is not treated as absent. It
			// goes to num and fails.
			return json.has(key) ? num(key) : absent;
		}

		/** One subtree, required. */
		Keys object(String key) {
			JsonElement element = require(key);
			if (!element.isJsonObject()) {
				throw new JsonSyntaxException("physics: " + path + key + " must be an object");
			}
			return new Keys(element.getAsJsonObject(), path + key + ".");
		}

		/** One optional subtree: null when the host never wrote it. */
		@Nullable
		Keys objectOr(String key) {
			// A key that is present but not an object fails in object(...) rather than counting as
			// absent.
			return json.has(key) ? object(key) : null;
		}

		/** Refuse any key no reader reached; keys starting with {@code __} are skipped. */
		void done() {
			// Only this level's keys are checked; each nested Keys needs its own done.
			for (String key : json.keySet()) {
				// Keys starting with __ may hold anything and are never read.
				if (!read.contains(key) && !key.startsWith("__")) {
					throw new JsonSyntaxException("physics: " + path + key + " is read by nothing");
				}
			}
		}
	}
}
