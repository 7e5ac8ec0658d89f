package net.lannefen.liberanimalium.body.anim.binding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lannefen.liberanimalium.anim.rig.Footing;
import net.lannefen.liberanimalium.body.state.AttackMotion;
import net.lannefen.liberanimalium.body.state.BodyStance;
import net.lannefen.liberanimalium.body.state.FlightTells;
import net.lannefen.liberanimalium.body.state.RiderMotion;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.FaunaFlightRotationComponent;
import net.lannefen.liberanimalium.chassis.component.GripComponent;
import net.lannefen.liberanimalium.chassis.component.RollComponent;
import net.lannefen.liberanimalium.fauna.api.PoseFlag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * The animation signal registry: enum, boolean and scalar keys with their readers,
 * and the per-tick capture of every registered signal from a fauna.
 *
 * <p>The built-in signals are registered in the static initializer; after that the
 * library is sealed and further registrations must carry a namespace
 * ({@code <namespace>:<name>}). A key may be registered only once across all kinds.
 */
public final class AnimSignals {
    private AnimSignals() {}

    // ── Parallel lists: key + its reader, registration order ─
    /** Enum signal keys, readers and key → index lookup. */
    private static final List<String> ENUM_KEYS = new ArrayList<>();
    /**
     * For each kind, the key list, reader list and index map are kept in step. The map's value is
     * the list position, and capture arrays use the same position.
     */
    private static final List<EnumFn> ENUM_FNS = new ArrayList<>();
    private static final Map<String, Integer> ENUM_IDX = new HashMap<>();
    /** Boolean signal keys, readers and key → index lookup. */
    private static final List<String> BOOL_KEYS = new ArrayList<>();
    private static final List<BoolFn> BOOL_FNS = new ArrayList<>();
    private static final Map<String, Integer> BOOL_IDX = new HashMap<>();
    /** Scalar signal keys, readers and key → index lookup. */
    private static final List<String> SCALAR_KEYS = new ArrayList<>();
    private static final List<ScalarFn> SCALAR_FNS = new ArrayList<>();
    private static final Map<String, Integer> SCALAR_IDX = new HashMap<>();

    /** A reader of an enum-valued signal key. */
    @FunctionalInterface public interface EnumFn { String read(FaunaBase fauna); }
    /** A reader of a boolean-valued signal key. */
    @FunctionalInterface public interface BoolFn { boolean read(FaunaBase fauna); }
    /** A reader of a continuous-valued signal key. */
    @FunctionalInterface public interface ScalarFn { float read(FaunaBase fauna); }

    /**
     * isStationary and isMoving use this one threshold with < and >=, so exactly one of them is
     * true for any speed.
     */
    private static final double STATIONARY_EPS = 0.015; // horizontal speed per tick below which the fauna counts as stationary
    private static final float TURN_DIR_EPS = 1.5F; // deg/tick of body rotation below which no turn registers
    /**
     * This is set only at the end of the static initializer. Before that, the built-in keys may
     * omit a namespace.
     */
    private static boolean librarySealed;

    static {
        // Registration order here fixes each built-in signal's index within its kind. Reordering
        // or inserting a line shifts every later index of that kind.
        registerEnum("transport", fauna -> fauna.getStateContext().getTransportMode().name());
        registerBool("is_sitting", BodyStance::sitting);
        registerBool("is_incapacitated", BodyStance::incapacitated);
        registerBool("is_charging_takeoff", BodyStance::chargingTakeoff);
        registerBool("is_hovering", FlightTells::hovering);
        registerBool("is_climbing", FlightTells::climbing);
        // attack: the attack layer's ordinal read as a motion enum name
        registerEnum("attack", fauna -> AttackMotion.fromOrdinal(fauna.getLayerAttackOrdinal()).name());
        // grip: the grip component's current state name
        registerEnum("grip", fauna -> GripComponent.stateOf(fauna).name());
        // ── Ground locomotion props ──
        registerBool("isLowHealth", FaunaBase::isLowHealth);
        // swingTime stays above 0 for the whole vanilla swing animation, not just its first tick.
        registerBool("isMeleeSwinging", fauna -> fauna.swingTime > 0);        // vanilla swing timer
        registerBool("isMeleeFallback", fauna -> fauna.getData(FaunaBase.MELEE_ATTACK_SLOT) > 0);
        registerBool("isSprinting", FaunaBase::isSprinting);
        registerBool("isStationary", fauna -> horizSpeed(fauna) < STATIONARY_EPS);
        // braking/boosting only count while stamina is not depleted
        registerBool("isBraking", fauna -> fauna.isBraking() && !fauna.getStaminaSystem().isStaminaDepleted());
        registerBool("isBoosting", fauna -> fauna.isBoosting() && !fauna.getStaminaSystem().isStaminaDepleted());
        registerBool("isAccelerating", FaunaBase::isAccelerating);
        registerBool("isDiveBreaking", fauna -> fauna.getStateContext().isDiveBreaking());
        registerBool("isAbilityActive", FaunaBase::isSecondaryAbilityWindowOpen);

        // is_dodge_rolling: true while the roll component is rolling over
        registerBool("is_dodge_rolling", fauna -> { RollComponent r = fauna.componentRegistry.get(RollComponent.class); return r != null && r.rollingOver(); });

        // one fauna_<pose> boolean per pose flag
        for (PoseFlag pose : PoseFlag.values()) {
            // Locale.ROOT keeps the keys the same under any default locale. Each pose flag adds
            // one boolean, so adding a flag shifts every boolean registered after this loop.
            registerBool("fauna_" + pose.name().toLowerCase(Locale.ROOT), fauna -> fauna.hasFaunaPose(pose));
        }
        // ── Motion signals ──
        registerBool("isMoving", fauna -> horizSpeed(fauna) >= STATIONARY_EPS);
        registerScalar("horiz_speed", fauna -> (float) horizSpeed(fauna));
        // heading_off: travel-vs-facing angle in degrees [0, 180]
        registerScalar("heading_off", AnimSignals::headingOff);
        // rider-driven reverse: steered, moving, and travelling far enough off facing
        registerBool("is_steered", FaunaBase::steeredByRider);
        // headingOff is in degrees, so reverseFrom is compared as a degree threshold. A
        // rider-steered fauna standing still never reports reverse.
        registerBool("steps_reverse", fauna -> fauna.steeredByRider() && horizSpeed(fauna) >= STATIONARY_EPS && headingOff(fauna) >= fauna.animSteps().gait.reverseFrom());
        // Rider motion y is used when its magnitude exceeds 1.0E-3; otherwise this falls back to
        // the y position change since last tick.
        registerScalar("vert_speed", fauna -> (float) (Math.abs(RiderMotion.of(fauna).y) > 1.0E-3 ? RiderMotion.of(fauna).y : fauna.getY() - fauna.yo));
        // world_vel_y: vertical speed, same reading as vert_speed
        registerScalar("world_vel_y", fauna -> (float) (Math.abs(RiderMotion.of(fauna).y) > 1.0E-3 ? RiderMotion.of(fauna).y : fauna.getY() - fauna.yo));
        registerScalar("total_speed", fauna -> {
            double h = horizSpeed(fauna);
            double v = Math.abs(RiderMotion.of(fauna).y) > 1.0E-3 ? RiderMotion.of(fauna).y : fauna.getY() - fauna.yo;
            // For example, h = 0.3 and v = 0.4 give 0.5.
            return (float) Math.sqrt(h * h + v * v);
        });
        registerScalar("normalized_y", fauna -> {
            // This reads only rider motion, with no positional fallback. Below a length of 0.01 it
            // returns 0 rather than divide by a near-zero length.
            double total = RiderMotion.of(fauna).length();
            return total > 0.01 ? (float) (RiderMotion.of(fauna).y / total) : 0.0F;
        });
        registerScalar("local_vel_x", fauna -> {
            FaunaFlightRotationComponent rot = fauna.componentRegistry.get(FaunaFlightRotationComponent.class);
            // A partial tick of 0 reads the value at the tick boundary, not an interpolated one.
            return rot != null ? rot.getRelVelX(0.0F) : 0.0F;
        });
        registerScalar("local_vel_y", fauna -> {
            FaunaFlightRotationComponent rot = fauna.componentRegistry.get(FaunaFlightRotationComponent.class);
            return rot != null ? rot.getRelVelY(0.0F) : 0.0F;
        });
        registerScalar("local_vel_z", fauna -> {
            FaunaFlightRotationComponent rot = fauna.componentRegistry.get(FaunaFlightRotationComponent.class);
            return rot != null ? rot.getRelVelZ(0.0F) : 0.0F;
        });
        registerScalar("gait_phase", fauna -> (float) fauna.getBoneAccessCache().getGaitPhase());
        // pitch: the state context's calculated pitch
        registerScalar("pitch", fauna -> fauna.getStateContext().getCalculatedPitch());
        registerScalar("roll", fauna -> {
            FaunaFlightRotationComponent rot = fauna.componentRegistry.get(FaunaFlightRotationComponent.class);
            return rot != null ? Mth.wrapDegrees(rot.getRoll()) : 0.0F; // wrapped to [-180, 180]
        });
        registerScalar("roll_abs", fauna -> {
            FaunaFlightRotationComponent rot = fauna.componentRegistry.get(FaunaFlightRotationComponent.class);
            return rot != null ? Math.abs(Mth.wrapDegrees(rot.getRoll())) : 0.0F; // magnitude of the wrapped roll
        });
        // ── Hunger ──
        registerScalar("food_level", fauna -> fauna.getEntityData().get(FaunaBase.getHungerLevelData()));

        // ── Social signals, read from the synced packed words ───────
        registerScalar("wariness", fauna -> AnimSignalSync.warinessOf(fauna.getSyncedAnimSignalsPacked()));
        registerBool("isBegging", fauna -> AnimSignalSync.beggingOf(fauna.getSyncedAnimSignalsPacked()));
        registerBool("isEating", fauna -> AnimSignalSync.eatingOf(fauna.getSyncedAnimSignalsPacked()));
        registerEnum("activity", fauna -> AnimSignalSync.activityName(AnimSignalSync.activityOf(fauna.getSyncedAnimSignalsPacked())));
        // stance band name from the social word
        registerEnum("stance", fauna -> AnimSignalSync.stanceName(fauna.getSyncedSocialSignalsPacked()));
        registerBool("isRefusing", fauna -> AnimSignalSync.refusingOf(fauna.getSyncedAnimSignalsPacked()));

        // ── Temperament traits, one scalar per AnimSignalSync trait slot ──
        registerScalar("temper_aggression", fauna -> AnimSignalSync.traitOf(fauna.getSyncedTemperamentPacked(), 0));
        registerScalar("temper_bravery", fauna -> AnimSignalSync.traitOf(fauna.getSyncedTemperamentPacked(), 1));
        registerScalar("temper_dominance", fauna -> AnimSignalSync.traitOf(fauna.getSyncedTemperamentPacked(), 2));
        registerScalar("temper_energy", fauna -> AnimSignalSync.traitOf(fauna.getSyncedTemperamentPacked(), 3));
        registerScalar("temper_nervousness", fauna -> AnimSignalSync.traitOf(fauna.getSyncedTemperamentPacked(), 4));
        registerScalar("temper_sympathy", fauna -> AnimSignalSync.traitOf(fauna.getSyncedTemperamentPacked(), 5));

        // ── Turn signals ─
        // yaw_rate: body yaw delta/tick, +right/-left; turn_dir: RIGHT / LEFT / NONE past TURN_DIR_EPS.
        registerScalar("yaw_rate", fauna -> Mth.wrapDegrees(fauna.yBodyRot - fauna.yBodyRotO));
        registerEnum("turn_dir", fauna -> {
            float r = Mth.wrapDegrees(fauna.yBodyRot - fauna.yBodyRotO);
            // With the 1.5 threshold, a rate of 2 reads RIGHT, 1 reads NONE and -2 reads LEFT.
            return r > TURN_DIR_EPS ? "RIGHT" : r < -TURN_DIR_EPS ? "LEFT" : "NONE";
        });

        // ── Environment signals ─
        // (is_in_air = not on ground and not in water)
        registerBool("on_ground", Entity::onGround);
        registerBool("in_water", Entity::isInWater);
        // Not on ground and not in water also covers climbing and hovering, since neither is
        // checked here.
        registerBool("is_in_air", fauna -> !fauna.onGround() && !fauna.isInWater());
        registerScalar("fall_distance", fauna -> fauna.fallDistance); // vanilla Entity field
        // health_frac: health / max health, 0 when max health is not positive
        registerScalar("health_frac", fauna -> fauna.getMaxHealth() > 0 ? fauna.getHealth() / fauna.getMaxHealth() : 0F);

        // ── Look signals — the network head-look values ──
        registerScalar("look_yaw", FaunaBase::getNetworkHeadYaw);
        registerScalar("look_pitch", FaunaBase::getNetworkHeadPitch);
        registerBool("has_look_target", FaunaBase::hasNetworkLookTarget);
        // From here on, every registration must contain ':', or claim throws.
        librarySealed = true;
    }

    private static void claim(String key) {
        // This only checks that ':' appears somewhere in the key, not where it appears.
        if (librarySealed && key.indexOf(':') < 0) {
            throw new IllegalArgumentException("a host's animation signal names its namespace: <namespace>:" + key);
        }
        // A key taken by any kind is rejected, so one name cannot be both an enum and a boolean.
        if (isRegistered(key)) throw new IllegalStateException("animation signal '" + key + "' is already registered");
    }

    // ── Registration API ─
    public static synchronized void registerEnum(String key, EnumFn fn) {
        // claim runs first, so a rejected key leaves all three structures untouched. The new index
        // is the size before the add.
        claim(key); ENUM_IDX.put(key, ENUM_KEYS.size()); ENUM_KEYS.add(key); ENUM_FNS.add(fn);
    }
    public static synchronized void registerBool(String key, BoolFn fn) {
        claim(key); BOOL_IDX.put(key, BOOL_KEYS.size()); BOOL_KEYS.add(key); BOOL_FNS.add(fn);
    }
    public static synchronized void registerScalar(String key, ScalarFn fn) {
        claim(key); SCALAR_IDX.put(key, SCALAR_KEYS.size()); SCALAR_KEYS.add(key); SCALAR_FNS.add(fn);
    }

    /** Registry index of an enum signal key, or -1 if unregistered. */
    public static int enumIndex(String key) { Integer i = ENUM_IDX.get(key); return i == null ? -1 : i; }
    /** Registry index of a boolean signal key, or -1 if unregistered. */
    public static int boolIndex(String key) { Integer i = BOOL_IDX.get(key); return i == null ? -1 : i; }
    /** Registry index of a scalar signal key, or -1 if unregistered. */
    public static int scalarIndex(String key) { Integer i = SCALAR_IDX.get(key); return i == null ? -1 : i; }

    /**
     * These counts equal the lengths of the arrays the capture methods return.
     */
    public static int enumCount() { return ENUM_KEYS.size(); }
    public static int boolCount() { return BOOL_KEYS.size(); }
    public static int scalarCount() { return SCALAR_KEYS.size(); }
    /** True iff {@code key} is a registered scalar. */
    public static boolean isScalarKey(String key) { return scalarIndex(key) >= 0; }
    /** True iff {@code key} is registered as any kind of signal. */
    public static boolean isRegistered(String key) { return enumIndex(key) >= 0 || boolIndex(key) >= 0 || scalarIndex(key) >= 0; }
    /** Registered scalar keys, in registration order. */
    public static List<String> scalarKeys() { return List.copyOf(SCALAR_KEYS); }
    /** Every registered signal key: enums, then booleans, then scalars. */
    public static List<String> allKeys() {
        List<String> out = new ArrayList<>(ENUM_KEYS.size() + BOOL_KEYS.size() + SCALAR_KEYS.size());
        out.addAll(ENUM_KEYS); out.addAll(BOOL_KEYS); out.addAll(SCALAR_KEYS);
        // The returned list is an unmodifiable copy, so later registrations do not show up in it.
        return List.copyOf(out);
    }

    // ── Per-tick capture ─
    /** This tick's enum signal values, registry order. */
    public static String[] captureEnums(FaunaBase fauna) {
        // Slot i holds the value of the key whose enumIndex is i.
        String[] v = new String[ENUM_FNS.size()];
        for (int i = 0; i < v.length; i++) v[i] = ENUM_FNS.get(i).read(fauna);
        return v;
    }

    /** This tick's boolean signal values, registry order. */
    public static boolean[] captureBools(FaunaBase fauna) {
        boolean[] v = new boolean[BOOL_FNS.size()];
        for (int i = 0; i < v.length; i++) v[i] = BOOL_FNS.get(i).read(fauna);
        return v;
    }

    /** This tick's scalar signal values, registry order. */
    public static float[] captureScalars(FaunaBase fauna) {
        float[] v = new float[SCALAR_FNS.size()];
        for (int i = 0; i < v.length; i++) v[i] = SCALAR_FNS.get(i).read(fauna);
        return v;
    }

    // ── Motion probes: horizontal travel speed + facing misalignment ─
    private static double horizSpeed(FaunaBase fauna) {
        // While climbing, speed comes from the footing's movement since its previous ground point,
        // not from velocity.
        if (fauna.isClimbing()) {
            Footing foot = fauna.footing();
            return Math.hypot(foot.x() - foot.groundOld().x, foot.z() - foot.groundOld().z);
        }
        // The fallback order is rider motion, then the synced horizontal speed, then displacement
        // from groundOld. Each earlier source wins only when it exceeds 1.0E-3.
        double vel = RiderMotion.of(fauna).horizontalDistance();
        if (vel > 1.0E-3) return vel;
        float synced = fauna.getHorizontalSpeed();
        if (synced > 1.0E-3F) return synced;
        double dx = fauna.getX() - fauna.groundOld().x, dz = fauna.getZ() - fauna.groundOld().z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Travel-vs-facing angle in degrees [0, 180] (0 = stepping forward, 90 = strafe, 180 = reverse); 0 when there is no meaningful travel. */
    private static float headingOff(FaunaBase fauna) {
        Footing foot = fauna.footing();
        double dx = foot.x() - foot.groundOld().x, dz = foot.z() - foot.groundOld().z;
        // If the footing has not moved and the fauna is not climbing, this falls back to rider
        // motion. A climbing fauna with no footing movement reads 0.
        if (dx * dx + dz * dz < 1.0E-8 && !fauna.isClimbing()) { Vec3 v = RiderMotion.of(fauna); dx = v.x; dz = v.z; }
        // A squared distance of 1.0E-8 means a displacement below 1.0E-4.
        if (dx * dx + dz * dz < 1.0E-8) return 0F;
        // This uses the entity yaw convention: travel toward +z reads 0° and travel toward -x
        // reads 90°.
        float travel = (float) Math.toDegrees(Math.atan2(-dx, dz));
        // For example, travel 170 against yaw -170 gives a raw 340, which wraps to -20, so the
        // result is 20.
        return Math.abs(Mth.wrapDegrees(travel - foot.yaw()));
    }

}
