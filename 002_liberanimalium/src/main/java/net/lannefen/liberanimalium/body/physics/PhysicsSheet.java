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
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every tuned number the flight, ride and rider systems read, parsed from a host's
 * {@code data/<host>/fauna/physics.json}.
 *
 * Required keys that are missing and keys that nothing reads both fail the parse; only the
 * keys read through {@code numOr}/{@code objectOr} are optional.
 */
public record PhysicsSheet(
        Flight flight,
        Ride ride,
        Attitude attitude,
        Throttle throttle,
        Chase chase,
        AiBank aiBank,
        Rider2d rider2d,
        Landing landing,
        Takeoff takeoff,
        DiveBreak diveBreak,
        Ground ground,
        Water water,
        Medium underwater,
        Map<FaunaWeightClass, Weight> weights,
        Map<FaunaBodyPlan, Plan> plans,
        StatDerivationTable stats,
        @Nullable Climb climb,
        Grip grip) {

    /** Each host's own sheet, published by {@link #installAll}. */
    private static volatile Map<String, PhysicsSheet> byHost = Map.of();

    /** The sheet read by hosts without their own; non-null once any sheet is installed. */
    private static volatile PhysicsSheet fallback;

    /**
     * Hosts already warned about once by {@link #forHost}. Cleared by {@link #installAll},
     * so a reload reports its own problems again.
     */
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();

    private static final Logger LOGGER = LoggerFactory.getLogger("PhysicsSheet");

    /** The flight numbers for the medium the creature is in: underwater or not. */
    public Flight flightIn(boolean water) {
        return water ? underwater.flight() : flight;
    }

    /** {@link #flightIn}'s twin for the angular sheet. */
    public Attitude attitudeIn(boolean water) {
        return water ? underwater.attitude() : attitude;
    }

    /** {@link #flightIn}'s twin for the rate sheet. */
    public Throttle throttleIn(boolean water) {
        return water ? underwater.throttle() : throttle;
    }

    /** One weight class's row. */
    public Weight weight(FaunaWeightClass weightClass) {
        return weights.get(weightClass);
    }

    /** One plan's row - every {@link FaunaBodyPlan} has one (the file must state them all). */
    public Plan plan(FaunaBodyPlan plan) {
        return plans.get(plan);
    }

    /** The sheet for a creature's host; a null creature reads the fallback sheet. */
    public static PhysicsSheet of(@Nullable Entity creature) {
        return forHost(creature == null ? null : SpeciesAssets.hostOf(creature));
    }

    /**
     * A host's own sheet; a host without one reads the fallback sheet, warned once per host.
     * Throws only when no sheet has been loaded at all.
     */
    public static PhysicsSheet forHost(@Nullable String host) {
        // A null host skips the lookup and the warning, and goes straight to the fallback.
        PhysicsSheet own = host == null ? null : byHost.get(host);
        if (own != null) {
            return own;
        }
        // The volatile field is read once into a local, so the null check and the return use the
        // same sheet.
        PhysicsSheet any = fallback;
        if (any == null) {
            // Reached only before the first install or installAll, since neither of them ever
            // stores null.
            throw new IllegalStateException(
                "physics sheet not loaded - no host's data/<host>/fauna/physics.json loaded, see the log");
        }
        // Warns only after installAll has published per-host sheets. After install() the map is
        // empty, so every host reads the one sheet without a warning. WARNED.add is true only the
        // first time, which keeps it to one warning per host until the next installAll.
        if (host != null && !byHost.isEmpty() && WARNED.add(host)) {
            LOGGER.warn("[Physics] {} ships no fauna/physics.json; its creatures read another host's sheet", host);
        }
        return any;
    }

    /** The sheet a host ships, or null when it has none. */
    @Nullable
    public static PhysicsSheet installed(String host) {
        return byHost.get(host);
    }

    /** True once any sheet has been installed. */
    public static boolean loaded() {
        return fallback != null;
    }

    /** Install one sheet as the fallback for every host, dropping the per-host sheets. */
    public static void install(PhysicsSheet sheet) {
        // With the per-host map empty, forHost always returns this sheet and never warns.
        byHost = Map.of();
        fallback = sheet;
    }

    /**
     * Publish every host's sheet at once. The first one in the map becomes the fallback.
     * An empty map leaves the current sheets in place.
     */
    public static void installAll(Map<String, PhysicsSheet> sheets) {
        if (sheets.isEmpty()) {
            return;
        }
        // The copy keeps the caller's iteration order, and later changes to the caller's map do
        // not reach the published map.
        byHost = Collections.unmodifiableMap(new LinkedHashMap<>(sheets));
        // "First" means the first in the passed map's iteration order. With an unordered map the
        // fallback host is arbitrary.
        fallback = sheets.values().iterator().next();
        // Cleared only after the new sheets are published, so a host that lacks a sheet after the
        // reload is warned about again.
        WARNED.clear();
    }

    /**
     * Parse the whole file: any missing required key or section, mistyped value or unread
     * key throws.
     */
    public static PhysicsSheet parse(JsonObject root) {
        Keys top = new Keys(root, "");
        Flight flight = readFlight(top);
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
        // Only the key "stats" is checked against this file's key set. This Keys wrapper's done()
        // is never called, so the stats object's own keys are left to StatDerivationTable.parse.
        StatDerivationTable stats = StatDerivationTable.parse(top.object("stats").json);
        Climb climb = readClimb(top);
        Grip grip = readGrip(top);
        // Must run after every section has been read. Any section read after this call would be
        // reported as read by nothing.
        top.done();
        // The underwater sheets are derived from the land sheets and the water section.
        return new PhysicsSheet(flight, ride, attitude, throttle, chase, aiBank,
            rider2d, landing, takeoff, diveBreak, ground, water,
            Medium.underwater(flight, attitude, throttle, water),
            weights, plans, stats, climb, grip);
    }

    /** Airborne flight feel. */
    private static Flight readFlight(Keys top) {
        Keys f = top.object("flight");
        // The arguments are positional and must match Flight's component order exactly. Every one
        // is a float, so a swap compiles and silently mixes up two values.
        Flight flight = new Flight(f.num("turn_rate"), f.num("turn_speed_penalty"), f.num("pitch_rate"),
            f.num("yaw_rate"), f.num("roll_rate"), f.num("bank_rate"),
            f.num("banking"), f.num("roll_reference_speed"), f.num("bank_yaw_low"), f.num("bank_yaw_high"),
            f.num("auto_level_pitch"), f.num("auto_level_roll"),
            f.num("response"), f.num("vertical_drag"), f.num("dive_overdrive_cap"),
            f.num("forward_overdrive_cap"), f.num("overdrive_bleed"), f.num("glide_bleed"),
            f.num("climb_bleed"), f.num("dive_gain"),
            f.num("stall_angle"), f.num("stall_recover_angle"), f.num("spin_drag"),
            f.num("vane"), f.num("vane_speed"), f.num("hover_pitch_limit"), f.num("hover_box_rate"),
            f.num("strafe_speed"), f.num("strafe_lean"), f.num("strafe_lean_rate"),
            f.numOr("pitch_pull", 0F));
        f.done();
        return flight;
    }

    /** Grounded riding and double-tap dodge feel. */
    private static Ride readRide(Keys top) {
        Keys r = top.object("ride");
        // The int casts truncate toward zero, so a non-integer value is accepted: 14.9 ticks reads
        // as 14.
        Ride ride = new Ride(r.num("launch_throttle"), r.num("launch_angle"),
            (int) r.num("push_off_ticks"), (int) r.num("double_tap_ticks"),
            r.numOr("dodge_distance", 6F), (int) r.numOr("dodge_ticks", 14F),
            r.numOr("dodge_stamina", 12F), (int) r.numOr("dodge_wait_ticks", 10F),
            r.numOr("dodge_min_speed", 0.5F), r.numOr("dodge_roll_rate", 4500F),
            r.numOr("dodge_roll_gain", 0.35F), r.numOr("dodge_overshoot", 40F),
            r.numOr("dodge_bounce", 0.3F), r.numOr("dodge_drift", 0.5F));
        r.done();
        return ride;
    }

    /** Angular response, hover authority and free look. */
    private static Attitude readAttitude(Keys top) {
        Keys at = top.object("attitude");
        Attitude attitude = new Attitude(at.num("envelope_low"), at.num("envelope_high"), at.num("smoothing"),
            at.num("pitch_authority_hover"), at.num("yaw_authority_hover"), at.num("roll_authority_hover"),
            at.num("rotation_penalty_scale"), at.num("bank_yaw_gain"), at.num("bank_pitch_drop"),
            at.num("level_aero"), at.num("level_aero_floor"), at.num("level_aero_fade"),
            at.num("level_hover_roll"), at.num("level_hover_pitch"), at.num("level_hover_fade"),
            at.num("free_look_level"), at.num("free_look_snap"), (int) at.num("free_look_exit_ticks"),
            at.num("free_look_exit_lerp"), at.num("roll_deadzone"), at.num("roll_deadzone_full"),
            at.num("roll_deadzone_time"), at.num("roll_agility"), at.num("roll_inertia"));
        at.done();
        return attitude;
    }

    /** Throttle ramp, AI tracking band and the overdrive window. */
    private static Throttle readThrottle(Keys top) {
        Keys th = top.object("throttle");
        Throttle throttle = new Throttle(th.num("step"), th.num("boost"), th.num("brake"),
            (int) th.num("power_ramp_ticks"), (int) th.num("boost_ramp_ticks"),
            (int) th.num("cruise_hold_ticks"), th.num("cruise_throttle"),
            th.num("overdrive_gate"), th.num("overdrive_pitch_start"), th.num("overdrive_pitch_full"),
            th.num("roll_bleed"), th.num("ai_tracking_band"), th.num("response_penalty"));
        th.done();
        return throttle;
    }

    /** Chase pitch scaling. */
    private static Chase readChase(Keys top) {
        Keys ch = top.object("chase");
        Chase chase = new Chase(ch.num("pitch_scale"), ch.num("climb_factor"), ch.num("dive_factor"));
        ch.done();
        return chase;
    }

    /** AI banking. */
    private static AiBank readAiBank(Keys top) {
        Keys ab = top.object("ai_bank");
        AiBank aiBank = new AiBank(ab.num("per_degree"), ab.num("max"), ab.num("rate_min"),
            ab.num("rate_max"), ab.num("rate_scale"));
        ab.done();
        return aiBank;
    }

    /** Rider deadzones and banking. */
    private static Rider2d readRider2d(Keys top) {
        Keys r2 = top.object("rider_2d");
        Rider2d rider2d = new Rider2d(r2.num("deadzone_air"), r2.num("deadzone_ground"),
            (int) r2.num("deadzone_delay_air"), (int) r2.num("deadzone_delay_ground"),
            r2.num("bank_saturation"), r2.num("bank_max"), r2.num("bank_ease"),
            r2.num("roll_speed"), r2.num("roll_throttle_scale"), r2.num("roll_auto_center"));
        r2.done();
        return rider2d;
    }

    /** Landing terminal speed and flare. */
    private static Landing readLanding(Keys top) {
        Keys la = top.object("landing");
        Landing landing = new Landing(la.num("terminal_base"), la.num("terminal_per_height"),
            la.num("flare_decay"), la.num("flare_entry"), (int) la.num("window_ticks"));
        la.done();
        return landing;
    }

    /** Take-off clearance, cruise seed and leap. */
    private static Takeoff readTakeoff(Keys top) {
        Keys to = top.object("takeoff");
        Takeoff takeoff = new Takeoff((int) to.num("headroom"), (int) to.num("launch_window_ticks"),
            to.num("cruise_seed"), to.num("leap_height"), to.num("leap_speed"),
            (int) to.num("leap_ticks"));
        to.done();
        return takeoff;
    }

    /** Dive-break range and raycast. */
    private static DiveBreak readDiveBreak(Keys top) {
        Keys db = top.object("dive_break");
        DiveBreak diveBreak = new DiveBreak(db.num("range"), db.num("min_speed"), db.num("curve"),
            db.num("raycast_range"), db.num("raycast_step"));
        db.done();
        return diveBreak;
    }

    /** Ground acceleration, response and turn coupling. */
    private static Ground readGround(Keys top) {
        Keys g = top.object("ground");
        Ground ground = new Ground(g.num("accel_time"), g.num("response"),
            g.num("turn_speed_coupling"));
        g.done();
        return ground;
    }

    /** In-water swim and the surface/air crossing. */
    private static Water readWater(Keys top) {
        Keys wa = top.object("water");
        Water water = new Water(wa.num("sensitivity"), wa.num("turn"), wa.num("turn_penalty"),
            wa.num("roll"), wa.num("banking"),
            wa.num("smoothing"), wa.num("rest_authority"), wa.num("righting"), wa.num("pitch_righting"),
            wa.num("surface_roll"), wa.num("surface_pitch"),
            wa.num("lift"), wa.num("diver_lift"), wa.num("damping"), wa.num("axial"),
            wa.num("cross"), wa.num("stroke"), wa.num("glide_bleed"), wa.num("sprint"),
            wa.num("strafe"), wa.num("sink"), (int) wa.num("duck_ticks"),
            wa.num("breach_speed"), wa.num("leap_height"), (int) wa.num("porpoise_ticks"),
            (int) wa.num("breath_ticks"), wa.num("air_low"), wa.num("surface_margin"),
            wa.num("enter_share"), wa.num("exit_share"),
            wa.numOr("skim_speed", 0.5F), wa.numOr("skim_drag", 0.05F),
            wa.numOr("skim_bounce", 0.3F), wa.numOr("plunge_drag", 0.05F),
            wa.numOr("plunge_lift", 0.04F), (int) wa.numOr("plunge_ticks", 30F));
        wa.done();
        return water;
    }

    /** Per-class tuning - one sub-object per {@link FaunaWeightClass}, keyed by its name. */
    private static Map<FaunaWeightClass, Weight> readWeights(Keys top) {
        Keys w = top.object("weight_classes");
        Map<FaunaWeightClass, Weight> weights = new EnumMap<>(FaunaWeightClass.class);
        // Every FaunaWeightClass constant must have a sub-object, keyed by its exact,
        // case-sensitive name(). Any extra key under weight_classes then fails at w.done().
        for (FaunaWeightClass c : FaunaWeightClass.values()) {
            Keys k = w.object(c.name());
            weights.put(c, new Weight(k.num("gravity"), k.num("inertia"),
                k.num("health"), k.num("armor"), k.num("speed"),
                k.num("camera_distance"), k.num("camera_shake"), k.num("float_line"),
                k.numOr("mass", 0F), k.numOr("lift", 0F), k.numOr("load_drag", 1F)));
            k.done();
        }
        w.done();
        return weights;
    }

    /** Per-plan tuning - one sub-object per {@link FaunaBodyPlan}, keyed by its name. */
    private static Map<FaunaBodyPlan, Plan> readPlans(Keys top) {
        Keys p = top.object("body_plans");
        Map<FaunaBodyPlan, Plan> plans = new EnumMap<>(FaunaBodyPlan.class);
        // Like the weight classes, every FaunaBodyPlan constant is required, so plan() never
        // returns null on a parsed sheet.
        for (FaunaBodyPlan plan : FaunaBodyPlan.values()) {
            Keys k = p.object(plan.name());
            plans.put(plan, new Plan(k.num("top_speed"), k.num("agility"),
                k.num("stall_speed"), k.num("climb_bleed"), k.num("dive_gain"),
                k.num("auto_level"), k.num("bank_yaw"), k.numOr("dive_cap", 0F)));
            k.done();
        }
        p.done();
        return plans;
    }

    /** Optional surface-climb section; null when absent. */
    private static Climb readClimb(Keys top) {
        Climb climb = null;
        // An absent section gives null. A present one must carry all seven keys and nothing else.
        Keys cl = top.objectOr("climb");
        if (cl != null) {
            climb = new Climb(cl.num("reach"), cl.num("stick"),
                cl.num("frame_rate"), cl.num("speed"), cl.num("ceiling_speed"),
                cl.num("push_off"), cl.num("exit_angle"));
            cl.done();
        }
        return climb;
    }

    /** Optional grip section; absent reads {@link Grip#DEFAULT}. */
    private static Grip readGrip(Keys top) {
        Grip grip = Grip.DEFAULT;
        Keys gr = top.objectOr("grip");
        if (gr != null) {
            // Once grip is present, both swing and beat become required sub-objects. Only the
            // whole grip section is optional.
            Keys swing = gr.object("swing");
            Keys beat = gr.object("beat");
            grip = new Grip(
                swing.num("rate"), swing.num("damping"),
                beat.num("rate"), beat.num("damping"),
                gr.num("hang"), gr.num("sweep"), gr.num("trail"), gr.num("tuck"),
                gr.num("pull"), gr.num("bite"), gr.num("curl_max"),
                gr.num("fling"), gr.num("thrown_drag"));
            swing.done();
            beat.done();
            gr.done();
        }
        return grip;
    }

    /** The climb section, or null when the file has none. */
    @Nullable
    public Climb climb() {
        return climb;
    }

    public record Flight(
        float turnRate, float turnSpeedPenalty, float pitchRate, float yawRate, float rollRate,
        float bankRate, float banking, float rollReferenceSpeed, float bankYawLow, float bankYawHigh,
        float autoLevelPitch, float autoLevelRoll,
        float response, float verticalDrag, float diveOverdriveCap, float forwardOverdriveCap,
        float overdriveBleed, float glideBleed, float climbBleed, float diveGain,
        float stallAngle, float stallRecoverAngle, float spinDrag,
        float vane, float vaneSpeed, float hoverPitchLimit, float hoverBoxRate,
        float strafeSpeed, float strafeLean, float strafeLeanRate, float pitchPull) {}

    /** Grounded riding and the double-tap dodge. */
    public record Ride(float launchThrottle, float launchAngle, int pushOffTicks, int doubleTapTicks,
                       float dodgeDistance, int dodgeTicks, float dodgeStamina, int dodgeWaitTicks,
                       float dodgeMinSpeed, float dodgeRollRate, float dodgeRollGain,
                       float dodgeOvershoot, float dodgeBounce, float dodgeDrift) {}

    /** The angular response, hover authority, auto-levelling and free look. */
    public record Attitude(
        float envelopeLow, float envelopeHigh, float smoothing,
        float pitchAuthorityHover, float yawAuthorityHover, float rollAuthorityHover,
        float rotationPenaltyScale, float bankYawGain, float bankPitchDrop,
        float levelAero, float levelAeroFloor, float levelAeroFade,
        float levelHoverRoll, float levelHoverPitch, float levelHoverFade,
        float freeLookLevel, float freeLookSnap, int freeLookExitTicks, float freeLookExitLerp,
        float rollDeadzone, float rollDeadzoneFull, float rollDeadzoneTime,
        float rollAgility, float rollInertia) {}

    public record Throttle(float step, float boost, float brake, int powerRampTicks,
                           int boostRampTicks, int cruiseHoldTicks, float cruiseThrottle,
                           float overdriveGate, float overdrivePitchStart, float overdrivePitchFull,
                           float rollBleed, float aiTrackingBand, float responsePenalty) {}

    public record Chase(float pitchScale, float climbFactor, float diveFactor) {}

    public record AiBank(float perDegree, float max, float rateMin, float rateMax, float rateScale) {}

    public record Rider2d(float deadzoneAir, float deadzoneGround, int deadzoneDelayAir,
                          int deadzoneDelayGround, float bankSaturation, float bankMax,
                          float bankEase, float rollSpeed, float rollThrottleScale,
                          float rollAutoCenter) {}

    public record Landing(float terminalBase, float terminalPerHeight, float flareDecay,
                          float flareEntry, int windowTicks) {}

    public record Takeoff(int headroom, int launchWindowTicks, float cruiseSeed,
                          float leapHeight, float leapSpeed, int leapTicks) {}

    public record DiveBreak(float range, float minSpeed, float curve, float raycastRange,
                            float raycastStep) {}

    public record Ground(float accelTime, float response, float turnSpeedCoupling) {}

    /** The whole in-water envelope. */
    public record Water(float sensitivity, float turn, float turnPenalty, float roll,
                        float banking, float smoothing, float restAuthority, float righting,
                        float pitchRighting, float surfaceRoll, float surfacePitch, float lift,
                        float diverLift, float damping, float axial, float cross, float stroke,
                        float glideBleed, float sprint, float strafe, float sink, int duckTicks,
                        float breachSpeed, float leapHeight, int porpoiseTicks, int breathTicks,
                        float airLow, float surfaceMargin, float enterShare, float exitShare,
                        float skimSpeed, float skimDrag, float skimBounce,
                        float plungeDrag, float plungeLift, int plungeTicks) {}

    /**
     * Flight, attitude and throttle for the underwater medium, derived from the land sheets
     * scaled by the {@link Water} section.
     */
    public record Medium(Flight flight, Attitude attitude, Throttle throttle) {
        /**
         * Positional like the readers. Most land values carry over, some are scaled by the Water
         * section, and some are pinned. For example, turnRate 90 with water turn 0.5 gives 45.
         * pitchRate and yawRate use the same turn factor, while rollRate uses roll.
         */
        public static Medium underwater(Flight a, Attitude at, Throttle th, Water w) {
            Flight flight = new Flight(
                a.turnRate() * w.turn(), a.turnSpeedPenalty() * w.turnPenalty(),
                a.pitchRate() * w.turn(), a.yawRate() * w.turn(),
                a.rollRate() * w.roll(), a.bankRate(),
                a.banking() * w.banking(), a.rollReferenceSpeed(),
                a.bankYawHigh() * w.restAuthority(), a.bankYawHigh(),
                0F, 0F,
                a.response(), 1F, w.sprint(), w.sprint(),
                a.overdriveBleed(), w.glideBleed(), 0F, 0F,
                a.stallAngle(), a.stallRecoverAngle(), a.spinDrag(),
                a.vane(), a.vaneSpeed(), 90F, a.hoverBoxRate(),
                w.strafe(), a.strafeLean(), a.strafeLeanRate(), 0F);
            // All three hover authorities take restAuthority, bankPitchDrop and rollAgility are 0,
            // and smoothing and rollInertia both take water smoothing.
            Attitude attitude = new Attitude(
                at.envelopeLow(), at.envelopeHigh(), w.smoothing(),
                w.restAuthority(), w.restAuthority(), w.restAuthority(),
                at.rotationPenaltyScale(), at.bankYawGain(), 0F,
                at.levelAero(), at.levelAeroFloor(), at.levelAeroFade(),
                at.levelHoverRoll(), at.levelHoverPitch(), at.levelHoverFade(),
                at.freeLookLevel(), at.freeLookSnap(), at.freeLookExitTicks(), at.freeLookExitLerp(),
                at.rollDeadzone(), at.rollDeadzoneFull(), at.rollDeadzoneTime(),
                0F, w.smoothing());
            // Only step, boost and brake are scaled. A step of 0.05 with stroke 2 gives 0.1, and
            // the ramp ticks and gates carry over unchanged.
            Throttle throttle = new Throttle(
                th.step() * w.stroke(), th.boost() * w.stroke(), th.brake() * w.stroke(),
                th.powerRampTicks(), th.boostRampTicks(), th.cruiseHoldTicks(),
                th.cruiseThrottle(),
                th.overdriveGate(), th.overdrivePitchStart(), th.overdrivePitchFull(),
                th.rollBleed(), th.aiTrackingBand(), th.responsePenalty());
            return new Medium(flight, attitude, throttle);
        }
    }

    /** Surface-climb tuning. */
    public record Climb(float reach, float stick, float frameRate, float speed, float ceilingSpeed,
                        float pushOff, float exitAngle) {}

    /** Grip swing and beat tuning. */
    public record Grip(float swingRate, float swingDamping, float beatRate, float beatDamping,
                       float hang, float sweep, float trail, float tuck, float pull,
                       float bite, float curlMax,
                       float fling, float thrownDrag) {

        /** Used when the file has no grip section. */
        public static final Grip DEFAULT = new Grip(0.26F, 0.75F, 2.8F, 0.3F,
            60F, 70F, 30F, 0.20F, 0.30F, 1.0F, 100F,
            2.0F, 0.99F);

        /**
         * The same grip with a load on its end: swing and beat rates are scaled by
         * {@code 1 / sqrt(1 + load)}. A load that is not positive returns this grip.
         */
        public Grip laden(double load) {
            // Written as !(load > 0) so a NaN load also returns this grip unchanged.
            if (!(load > 0)) {
                return this;
            }
            // For example, a load of 3 gives 1 / sqrt(4) = 0.5, so a swingRate of 0.26 becomes
            // 0.13. Damping and the other values are left as they are.
            float slower = (float) (1 / Math.sqrt(1 + load));
            return new Grip(swingRate * slower, swingDamping, beatRate * slower, beatDamping,
                hang, sweep, trail, tuck, pull, bite, curlMax, fling, thrownDrag);
        }
    }

    /** One weight class's physics. */
    public record Weight(float gravity, float inertia, float health, float armor, float speed,
                         float cameraDistance, float cameraShake, float floatLine,
                         float mass, float lift, float loadDrag) {}

    /** One body plan's flight multipliers. */
    public record Plan(float topSpeed, float agility, float stallSpeed,
                       float climbBleed, float diveGain, float autoLevel, float bankYaw,
                       float diveCap) {

        /**
         * This is not read from the file: it has every multiplier at 1, stall speed at 0 and no
         * dive cap.
         */
        public static final Plan GROUND = new Plan(1.0F, 1.0F, 0.0F, 1.0F, 1.0F, 1.0F, 1.0F, 0.0F);
    }

    /**
     * One JSON object being read, with the path to it for error messages. Every key read is
     * recorded; {@link #done()} throws on any key present but not read.
     */
    private static final class Keys {
        private final JsonObject json;
        private final String path;
        /**
         * Holds the keys seen in this one object only. A nested object has its own Keys and its
         * own done().
         */
        private final Set<String> read = new HashSet<>();

        Keys(JsonObject json, String path) {
            this.json = json;
            this.path = path;
        }

        /** Read one required key, or name the path that is missing. */
        private JsonElement require(String key) {
            JsonElement e = json.get(key);
            if (e == null) {
                // The path ends in a dot, so a missing turn_rate inside flight is reported as
                // "flight.turn_rate".
                throw new JsonSyntaxException("physics: missing " + path + key);
            }
            // A key is marked as read only once it is found. A missing key throws before it gets
            // here.
            read.add(key);
            return e;
        }

        /** Read one required number, or name the path the JSON got wrong. */
        float num(String key) {
            JsonElement e = require(key);
            // A numeric string such as "1.5" is rejected here rather than converted.
            if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) {
                return e.getAsFloat();
            }
            throw new JsonSyntaxException("physics: " + path + key + " must be a number");
        }

        /** An optional number; an absent key reads the given value. */
        float numOr(String key, float absent) {
            // has() is true for an explicit JSON null, so "key": null is not treated as absent. It
            // fails as "must be a number".
            return json.has(key) ? num(key) : absent;
        }

        /** Read one required sub-object, or name the path the JSON got wrong. */
        Keys object(String key) {
            JsonElement e = require(key);
            if (!e.isJsonObject()) {
                throw new JsonSyntaxException("physics: " + path + key + " must be an object");
            }
            // The child path extends the parent's, so errors name the full dotted path down from
            // the root.
            return new Keys(e.getAsJsonObject(), path + key + ".");
        }

        /** An optional sub-object; null when absent. */
        @Nullable
        Keys objectOr(String key) {
            // An explicit null here fails as "must be an object" rather than counting as an absent
            // section.
            return json.has(key) ? object(key) : null;
        }

        /** Throw on any key present but read by nothing; {@code __}-prefixed keys are skipped. */
        void done() {
            for (String key : json.keySet()) {
                // Keys starting with "__" are skipped so the file can carry notes. Every other
                // unread key fails the parse, which catches typos in optional key names that would
                // otherwise quietly fall back to their defaults.
                if (!read.contains(key) && !key.startsWith("__")) {
                    throw new JsonSyntaxException("physics: " + path + key + " is read by nothing");
                }
            }
        }
    }
}
