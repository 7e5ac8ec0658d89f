/*
 * Builds three parallel signal tables (enum, boolean, scalar) at class load, each made of a key
 * list, a reader list and a key-to-index map kept in step. The static initializer registers the
 * built-in signals and then seals the tables, so later registrations must carry a namespace. The
 * capture methods call every reader in registration order, so slot i of each captured array
 * belongs to the key whose index lookup returns i. The registration methods are synchronized; the
 * lookups, listings and captures take no lock.
 */
package net.lannefen.liberanimalium.body.anim.binding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lannefen.liberanimalium.anim.core.binding.SignalTable;
import net.lannefen.liberanimalium.anim.rig.Footing;
import net.lannefen.liberanimalium.body.state.AttackMotion;
import net.lannefen.liberanimalium.body.state.BodyStance;
import net.lannefen.liberanimalium.body.state.FlightTells;
import net.lannefen.liberanimalium.body.state.RiderMotion;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.FaunaFlightRotationComponent;
import net.lannefen.liberanimalium.chassis.component.FinComponent;
import net.lannefen.liberanimalium.chassis.component.GripComponent;
import net.lannefen.liberanimalium.chassis.component.RollComponent;
import net.lannefen.liberanimalium.fauna.api.PoseFlag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Registry of named animation signals read off a {@link FaunaBase}, kept in three type-disjoint tables: enum,
 * boolean and scalar.
 *
 * <p>Once the built-in signals are registered the table is sealed, and every further key must be
 * namespace-qualified. A name already used in any table is rejected at registration.
 */
public final class AnimSignals {

    /**
     * A named boolean view over a body.
     */
    @FunctionalInterface
    public interface BoolFn {
        boolean read(FaunaBase body);
    }

    /**
     * A named enum view over a body, as the constant's name.
     */
    @FunctionalInterface
    public interface EnumFn {
        String read(FaunaBase body);
    }

    /**
     * A named scalar view over a body.
     */
    @FunctionalInterface
    public interface ScalarFn {
        float read(FaunaBase body);
    }

    // Registration order IS the table: a key's index equals its position in its list.
    private static final List<String> ENUM_KEYS = new ArrayList<>();
    /**
     * Parallel to ENUM_KEYS: the reader at index i produces the value for the key at index i.
     */
    private static final List<EnumFn> ENUM_FNS = new ArrayList<>();
    /**
     * Reverse lookup from key to list position. It is filled with the list size before the add, so
     * it equals the new element's index.
     */
    private static final Map<String, Integer> ENUM_IDX = new HashMap<>();

    /**
     * Boolean table, laid out the same way as the enum table.
     */
    private static final List<String> BOOL_KEYS = new ArrayList<>();
    private static final List<BoolFn> BOOL_FNS = new ArrayList<>();
    private static final Map<String, Integer> BOOL_IDX = new HashMap<>();

    /**
     * Scalar table, laid out the same way as the enum table.
     */
    private static final List<String> SCALAR_KEYS = new ArrayList<>();
    private static final List<ScalarFn> SCALAR_FNS = new ArrayList<>();
    private static final Map<String, Integer> SCALAR_IDX = new HashMap<>();

    /**
     * Horizontal speed under which an entity reads as stationary.
     */
    private static final double STATIONARY_EPS = 0.015;

    /**
     * Body yaw change per tick, in degrees, beyond which the body reads as turning.
     */
    private static final float TURN_DIR_EPS = 1.5F;

    /**
     * Whether the table is sealed: once sealed, every new key must be namespace-qualified.
     */
    private static boolean librarySealed;

    static {
        // Enum readers return a constant's name(), so the signal's value is a string such as the
        // transport mode's name.
        registerEnum("transport", d -> d.getStateContext().getTransportMode().name());
        registerBool("is_sitting", BodyStance::sitting);
        registerBool("is_incapacitated", BodyStance::incapacitated);
        registerBool("is_charging_takeoff", BodyStance::chargingTakeoff);
        registerBool("is_fin_split", FinComponent::split);
        registerBool("is_hovering", FlightTells::hovering);
        registerBool("is_climbing", FlightTells::climbing);
        // The body stores the attack as an ordinal, which is mapped back to its AttackMotion
        // constant so the signal carries the name.
        registerEnum("attack", d -> AttackMotion.fromOrdinal(d.getLayerAttackOrdinal()).name());
        registerEnum("grip", d -> GripComponent.stateOf(d).name());
        registerBool("isLowHealth", FaunaBase::isLowHealth);
        // A positive swingTime means a melee swing is in progress.
        registerBool("isMeleeSwinging", d -> d.swingTime > 0);
        registerBool("isMeleeFallback", d -> d.getData(FaunaBase.MELEE_ATTACK_SLOT) > 0);
        registerBool("isSprinting", FaunaBase::isSprinting);
        // isStationary and isMoving (below) split on the same threshold, so each body reads as
        // exactly one of them. A speed of exactly 0.015 counts as moving.
        registerBool("isStationary", d -> horizSpeed(d) < STATIONARY_EPS);
        registerBool("isBraking", d -> d.isBraking() && !d.getStaminaSystem().isStaminaDepleted());
        registerBool("isBoosting", d -> d.isBoosting() && !d.getStaminaSystem().isStaminaDepleted());
        registerBool("isAccelerating", FaunaBase::isAccelerating);
        registerBool("isDiveBreaking", d -> d.getStateContext().isDiveBreaking());
        registerBool("isAbilityActive", FaunaBase::isSecondaryAbilityWindowOpen);
        // Reads false for a body that has no RollComponent.
        registerBool("is_dodge_rolling", d -> {
            RollComponent rolls = d.componentRegistry.get(RollComponent.class);
            return rolls != null && rolls.rollingOver();
        });
        // One boolean per pose flag.
        for (PoseFlag pose : PoseFlag.values()) {
            registerBool("fauna_" + pose.name().toLowerCase(Locale.ROOT), d -> d.hasFaunaPose(pose));
        }
        registerBool("isMoving", d -> horizSpeed(d) >= STATIONARY_EPS);
        registerScalar("horiz_speed", d -> (float) horizSpeed(d));
        registerScalar("heading_off", AnimSignals::headingOff);
        registerBool("is_steered", FaunaBase::steeredByRider);
        // True only when a rider steers, the body moves, and the heading offset reaches the gait's
        // reverseFrom. With a reverseFrom of 120, travelling 170 degrees off the footing's yaw
        // reads as reversing.
        registerBool("steps_reverse",
                d -> d.steeredByRider() && horizSpeed(d) >= STATIONARY_EPS
                        && headingOff(d) >= d.animSteps().gait.reverseFrom());
        // vert_speed and world_vel_y are computed the same way. Each uses the rider motion's y
        // when its magnitude exceeds 0.001, else the change in y since the previous tick.
        registerScalar("vert_speed",
                d -> (float) (Math.abs(RiderMotion.of(d).y) > 0.001 ? RiderMotion.of(d).y : d.getY() - d.yo));
        registerScalar("world_vel_y",
                d -> (float) (Math.abs(RiderMotion.of(d).y) > 0.001 ? RiderMotion.of(d).y : d.getY() - d.yo));
        // Combines horizontal and vertical speed as a vector length: h 0.3 and v 0.4 give 0.5.
        registerScalar("total_speed", d -> {
            double h = horizSpeed(d);
            double v = Math.abs(RiderMotion.of(d).y) > 0.001 ? RiderMotion.of(d).y : d.getY() - d.yo;
            return (float) Math.sqrt(h * h + v * v);
        });
        // Vertical share of the rider motion, from -1 to 1: motion (0, 0.3, 0.4) has length 0.5
        // and gives 0.6. It is 0 when the length is at most 0.01, which keeps tiny motions from
        // dividing by nearly zero.
        registerScalar("normalized_y", d -> {
            double total = RiderMotion.of(d).length();
            return total > 0.01 ? (float) (RiderMotion.of(d).y / total) : 0.0F;
        });
        // The local velocity axes read 0 for bodies without a flight rotation component, and are
        // sampled at partial tick 0.
        registerScalar("local_vel_x", d -> {
            FaunaFlightRotationComponent rot = d.componentRegistry.get(FaunaFlightRotationComponent.class);
            return rot != null ? rot.getRelVelX(0.0F) : 0.0F;
        });
        registerScalar("local_vel_y", d -> {
            FaunaFlightRotationComponent rot = d.componentRegistry.get(FaunaFlightRotationComponent.class);
            return rot != null ? rot.getRelVelY(0.0F) : 0.0F;
        });
        registerScalar("local_vel_z", d -> {
            FaunaFlightRotationComponent rot = d.componentRegistry.get(FaunaFlightRotationComponent.class);
            return rot != null ? rot.getRelVelZ(0.0F) : 0.0F;
        });
        registerScalar("gait_phase", d -> (float) d.getBoneAccessCache().getGaitPhase());
        registerScalar("pitch", d -> d.getStateContext().getCalculatedPitch());
        // Roll is wrapped into the range -180 to 180, so 350 reads as -10 here and as 10 in
        // roll_abs.
        registerScalar("roll", d -> {
            FaunaFlightRotationComponent rot = d.componentRegistry.get(FaunaFlightRotationComponent.class);
            return rot != null ? Mth.wrapDegrees(rot.getRoll()) : 0.0F;
        });
        registerScalar("roll_abs", d -> {
            FaunaFlightRotationComponent rot = d.componentRegistry.get(FaunaFlightRotationComponent.class);
            return rot != null ? Math.abs(Mth.wrapDegrees(rot.getRoll())) : 0.0F;
        });
        registerScalar("food_level", d -> d.getEntityData().get(FaunaBase.getHungerLevelData()));
        // Synced layer state, unpacked from the body's packed signal words.
        registerScalar("wariness", d -> AnimSignalSync.warinessOf(d.getSyncedAnimSignalsPacked()));
        registerBool("isBegging", d -> AnimSignalSync.beggingOf(d.getSyncedAnimSignalsPacked()));
        registerBool("isEating", d -> AnimSignalSync.eatingOf(d.getSyncedAnimSignalsPacked()));
        registerEnum("activity",
                d -> AnimSignalSync.activityName(AnimSignalSync.activityOf(d.getSyncedAnimSignalsPacked())));
        registerEnum("stance", d -> AnimSignalSync.stanceName(d.getSyncedSocialSignalsPacked()));
        registerBool("isRefusing", d -> AnimSignalSync.refusingOf(d.getSyncedAnimSignalsPacked()));
        // The second argument picks which trait is unpacked from the temperament word, 0 through 5
        // in the order of these keys.
        registerScalar("temper_aggression", d -> AnimSignalSync.traitOf(d.getSyncedTemperamentPacked(), 0));
        registerScalar("temper_bravery", d -> AnimSignalSync.traitOf(d.getSyncedTemperamentPacked(), 1));
        registerScalar("temper_dominance", d -> AnimSignalSync.traitOf(d.getSyncedTemperamentPacked(), 2));
        registerScalar("temper_energy", d -> AnimSignalSync.traitOf(d.getSyncedTemperamentPacked(), 3));
        registerScalar("temper_nervousness", d -> AnimSignalSync.traitOf(d.getSyncedTemperamentPacked(), 4));
        registerScalar("temper_sympathy", d -> AnimSignalSync.traitOf(d.getSyncedTemperamentPacked(), 5));
        // Wrapping keeps the per-tick difference short: a yaw going from 359 to 1 gives 2, not
        // -358.
        registerScalar("yaw_rate", d -> Mth.wrapDegrees(d.yBodyRot - d.yBodyRotO));
        // Beyond 1.5 degrees per tick the body reads as turning: a rate of 2 gives RIGHT, -2 gives
        // LEFT and -1 gives NONE.
        registerEnum("turn_dir", d -> {
            float r = Mth.wrapDegrees(d.yBodyRot - d.yBodyRotO);
            return r > TURN_DIR_EPS ? "RIGHT" : r < -TURN_DIR_EPS ? "LEFT" : "NONE";
        });
        registerBool("on_ground", Entity::onGround);
        registerBool("in_water", Entity::isInWater);
        // Airborne means neither on the ground nor in water.
        registerBool("is_in_air", d -> !d.onGround() && !d.isInWater());
        registerScalar("fall_distance", d -> d.fallDistance);
        // A non-positive max health yields 0 instead of dividing by it.
        registerScalar("health_frac", d -> d.getMaxHealth() > 0.0F ? d.getHealth() / d.getMaxHealth() : 0.0F);
        // Head tracking, from the synced network look target.
        registerScalar("look_yaw", FaunaBase::getNetworkHeadYaw);
        registerScalar("look_pitch", FaunaBase::getNetworkHeadPitch);
        registerBool("has_look_target", FaunaBase::hasNetworkLookTarget);
        // From here on, claim rejects any key without a ':'.
        librarySealed = true;
    }

    private AnimSignals() {
    }

    /**
     * Rejects an unqualified key once the table is sealed, and any key already registered.
     */
    private static void claim(String key) {
        // The seal check runs first, so an unqualified duplicate after sealing throws
        // IllegalArgumentException rather than IllegalStateException. The duplicate check spans
        // all three tables, so one name cannot be both a boolean and a scalar.
        if (librarySealed && key.indexOf(':') < 0)
            throw new IllegalArgumentException("a host's animation signal names its namespace: <namespace>:" + key);
        if (isRegistered(key)) {
            throw new IllegalStateException("animation signal '" + key + "' is already registered");
        }
    }

    /**
     * The index is recorded before the add, so the third enum registered gets index 2, its
     * position in both lists.
     */
    public static synchronized void registerEnum(String key, EnumFn fn) {
        claim(key);
        ENUM_IDX.put(key, ENUM_KEYS.size());
        ENUM_KEYS.add(key);
        ENUM_FNS.add(fn);
    }

    public static synchronized void registerBool(String key, BoolFn fn) {
        claim(key);
        BOOL_IDX.put(key, BOOL_KEYS.size());
        BOOL_KEYS.add(key);
        BOOL_FNS.add(fn);
    }

    public static synchronized void registerScalar(String key, ScalarFn fn) {
        claim(key);
        SCALAR_IDX.put(key, SCALAR_KEYS.size());
        SCALAR_KEYS.add(key);
        SCALAR_FNS.add(fn);
    }

    /**
     * The registered slot, or {@code -1} for an unknown key.
     */
    public static int enumIndex(String key) {
        // -1 marks an unknown key; callers test for it with >= 0, as isScalarKey and isRegistered
        // do.
        Integer i = ENUM_IDX.get(key);
        return i == null ? -1 : i;
    }

    public static int boolIndex(String key) {
        Integer i = BOOL_IDX.get(key);
        return i == null ? -1 : i;
    }

    public static int scalarIndex(String key) {
        Integer i = SCALAR_IDX.get(key);
        return i == null ? -1 : i;
    }

    public static int enumCount() {
        return ENUM_KEYS.size();
    }

    public static int boolCount() {
        return BOOL_KEYS.size();
    }

    public static int scalarCount() {
        return SCALAR_KEYS.size();
    }

    /**
     * Whether a key is a registered scalar. Unknown keys are false.
     */
    public static boolean isScalarKey(String key) {
        return scalarIndex(key) >= 0;
    }

    /**
     * Whether any table already claims the name.
     */
    public static boolean isRegistered(String key) {
        return enumIndex(key) >= 0 || boolIndex(key) >= 0 || scalarIndex(key) >= 0;
    }

    /**
     * The scalar keys in registration order.
     */
    public static List<String> scalarKeys() {
        // The result is an unmodifiable snapshot, and later registrations do not appear in it.
        return List.copyOf(SCALAR_KEYS);
    }

    /**
     * The enum signals of the {@link SignalTable}, each name mapped to its choice set.
     */
    public static Map<String, List<String>> enumChoices() {
        // Built from SignalTable.signals() rather than ENUM_KEYS, so its contents follow that
        // table. LinkedHashMap keeps that table's order.
        Map<String, List<String>> out = new LinkedHashMap<>();
        for (SignalTable.Signal s : SignalTable.signals()) {
            if (s.kind() == SignalTable.Kind.ENUM) {
                out.put(s.name(), s.choices());
            }
        }
        return out;
    }

    /**
     * The query keys: scalar keys followed by boolean keys.
     */
    public static List<String> queryKeys() {
        // Scalars come first, so a boolean's position in this list is scalarCount() plus its
        // boolIndex.
        List<String> out = new ArrayList<>(SCALAR_KEYS.size() + BOOL_KEYS.size());
        out.addAll(SCALAR_KEYS);
        out.addAll(BOOL_KEYS);
        return List.copyOf(out);
    }

    /**
     * Every key: enum, then boolean, then scalar keys.
     */
    public static List<String> allKeys() {
        // The order is enum, then boolean, then scalar, unlike queryKeys.
        List<String> out = new ArrayList<>(ENUM_KEYS.size() + BOOL_KEYS.size() + SCALAR_KEYS.size());
        out.addAll(ENUM_KEYS);
        out.addAll(BOOL_KEYS);
        out.addAll(SCALAR_KEYS);
        return List.copyOf(out);
    }

    /**
     * One enum value per enum key, in registration order.
     */
    public static String[] captureEnums(FaunaBase d) {
        // Sized from the reader list at call time. Each reader runs once per capture, and slot i
        // matches enumIndex of the i-th key.
        String[] v = new String[ENUM_FNS.size()];
        for (int i = 0; i < v.length; i++) {
            v[i] = ENUM_FNS.get(i).read(d);
        }
        return v;
    }

    public static boolean[] captureBools(FaunaBase d) {
        boolean[] v = new boolean[BOOL_FNS.size()];
        for (int i = 0; i < v.length; i++) {
            v[i] = BOOL_FNS.get(i).read(d);
        }
        return v;
    }

    /**
     * One value per scalar key, in registration order.
     */
    public static float[] captureScalars(FaunaBase d) {
        float[] v = new float[SCALAR_FNS.size()];
        for (int i = 0; i < v.length; i++) {
            v[i] = SCALAR_FNS.get(i).read(d);
        }
        return v;
    }

    /**
     * Horizontal speed: footing travel while climbing, else rider motion, else the synced speed, else the
     * distance from the last ground position.
     */
    private static double horizSpeed(FaunaBase d) {
        // A cascade that returns the first source reading above 0.001, and falls back to ground
        // displacement last. A rider motion of 0.0005 falls through to the synced speed.
        if (d.isClimbing()) {
            Footing foot = d.footing();
            // While climbing, speed is the footing's travel since its old ground position,
            // ignoring rider and synced values.
            return Math.hypot(foot.x() - foot.groundOld().x, foot.z() - foot.groundOld().z);
        }
        double vel = RiderMotion.of(d).horizontalDistance();
        if (vel > 0.001) {
            return vel;
        }
        float synced = d.getHorizontalSpeed();
        if (synced > 0.001F) {
            return synced;
        }
        // Last fallback: the planar distance between the current position and the body's old
        // ground position.
        double dx = d.getX() - d.groundOld().x;
        double dz = d.getZ() - d.groundOld().z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Absolute angle, in degrees, between the direction of travel and the footing's yaw; 0 when not travelling.
     */
    private static float headingOff(FaunaBase d) {
        // Uses the footing's displacement first. If that is under 1e-4 blocks (squared under 1e-8)
        // and the body is not climbing, the rider motion's x and z are used instead.
        Footing foot = d.footing();
        double dx = foot.x() - foot.groundOld().x;
        double dz = foot.z() - foot.groundOld().z;
        if (dx * dx + dz * dz < 1e-08 && !d.isClimbing()) {
            Vec3 v = RiderMotion.of(d);
            dx = v.x;
            dz = v.z;
        }
        if (dx * dx + dz * dz < 1e-08) {
            return 0.0F;
        }
        // atan2(-dx, dz) gives a yaw in degrees in the game's convention, where travel toward +z
        // is 0. Travelling +z with a footing yaw of 180 wraps to -180 and returns 180.
        float travel = (float) Math.toDegrees(Math.atan2(-dx, dz));
        return Math.abs(Mth.wrapDegrees(travel - foot.yaw()));
    }
}
