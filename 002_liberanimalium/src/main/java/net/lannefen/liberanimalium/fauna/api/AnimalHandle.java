package net.lannefen.liberanimalium.fauna.api;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.core.FaunaMind;
import net.lannefen.liberanimalium.fauna.move.NavSolver;
import net.lannefen.liberanimalium.fauna.move.Ribbon;
import net.lannefen.liberanimalium.fauna.nature.Nature;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The body-side view a creature's mind acts through. Optional faculties are found with endowed, so
 * an implementation gains Arms, Gullet or Halter only by implementing those interfaces itself.
 */
public interface AnimalHandle {

    UUID faunaId();

    SpeciesProfile species();

    /// Asks whether this body carries one of the optional **endowment interfaces** — a
    /// faculty the handle *can* supply (`Arms`, `Gullet`, …).
    ///
    /// @param endowment the endowment interface to look for
    /// @param <T>       the endowment's type
    /// @return the body as that endowment, or empty if it does not carry it
    default <T> Optional<T> endowed(Class<T> endowment) {
        // Tests this very object, so an endowment is never a separate helper. Arms.of finds a
        // weapon only when the handle's own class implements Arms.
        return endowment.isInstance(this) ? Optional.of(endowment.cast(this)) : Optional.empty();
    }

    Nature nature();

    /// The body's currently effective senses. Default: the species' base senses
    /// modulated by sleep and flight.
    default SpeciesProfile.Senses senses() {
        // Flight counts only when currentMode() is AIR. modeAt is not consulted here.
        return species().senses().effectiveFor(asleep(), currentMode() == MoveMode.AIR);
    }

    default MoveMode modeAt(Vec3 pos) {
        // The default ignores pos and reports GROUND everywhere.
        return MoveMode.GROUND;
    }

    FaunaMind faunaMind();

    Vec3 bodyPosition();

    /// The body's current velocity.
    ///
    /// @return the velocity vector
    Vec3 velocity();

    /// The eye point — where a gaze and a sight ray start from.
    Vec3 eyePosition();

    /// The unit look vector — where the body's attention points.
    Vec3 lookDirection();

    /// The unit sight ray.
    Vec3 sightDirection();

    AABB bounds();

    /// Half the sum of the body's x-extent and the given girth.
    ///
    /// @param blockerWidth the width to add to the body's own
    /// @return the clearance
    default double clearanceTo(double blockerWidth) {
        // Example: a body 0.6 wide against a 1.0-wide blocker gives (0.6 + 1.0) * 0.5 = 0.8
        // blocks.
        return (bounds().getXsize() + blockerWidth) * 0.5;
    }

    float health();

    float maxHealth();

    /// @return the creature's health as a fraction of maximum, 0..1 — 1 when the maximum
    /// is not positive
    default float healthFraction() {
        float max = maxHealth();
        // The max <= 0 guard keeps health() / max from dividing by zero. Otherwise 5 of 20 gives
        // 0.25, and health above max clamps to 1.
        return max <= 0f ? 1f : Mth.clamp(health() / max, 0f, 1f);
    }

    float hungerLevel();

    float fatigueLevel();

    boolean asleep();

    long dayTime();

    Terrain terrain();

    MoveMode currentMode();

    boolean bodyOnGround();

    boolean inWater();

    boolean stoodOn();

    /// @return whether the creature is currently held. Default false.
    default boolean held() {
        return false;
    }

    long gameTime();

    default boolean peacefulWorld() {
        return false;
    }

    ServerLevel serverLevel();

    LivingEntity entity();

    NavSolver.NeighborSource navSource(BlockPos center);

    float navRange();

    /// @return whether the body is currently standing on a deck. Default `false`.
    default boolean onDeck() {
        return false;
    }

    /// @param world a world-space target
    /// @return the navigable goal cell for reaching `world`, or `null` if none. Default: `null`.
    @Nullable
    default BlockPos deckGoal(BlockPos world) {
        return null;
    }

    /// @param world a world-space move target
    /// @return the point to install in place of `world`. Default: `world` unchanged.
    default Vec3 keepPlace(Vec3 world) {
        return world;
    }

    /// @param kept the point a lock would install
    /// @return the point to install now, or `null` for no goal. Default: `kept` unchanged.
    @Nullable
    default Vec3 placeNow(Vec3 kept) {
        return kept;
    }

    /// Projects a target point onto something this body can stand on.
    ///
    /// @param target a target point (feet level)
    /// @return a standable anchor near the target, or `null` if none is found
    @Nullable
    BlockPos findStandableNear(BlockPos target);

    /// Projects a target point to a nearby cell in water this body can swim through.
    /// Default: `null`.
    ///
    /// @param target a target point (feet level)
    /// @return a swimmable anchor, or `null` if none is found
    @Nullable
    default BlockPos findSwimmableNear(BlockPos target) {
        return null;
    }

    void requestMoveMode(MoveMode mode);

    Map<MoveMode, Float> effectiveModeCost();

    boolean isBlockedAt(Vec3 target);

    /// @param target a cell on the route
    /// @return a door point the body means to pass, or null. Default: null.
    @Nullable
    default Vec3 passDoor(BlockPos target) {
        return null;
    }

    boolean lineOfSight(Vec3 from, Vec3 to);

    /// Sight along a segment. Default: the plain [#lineOfSight] ray.
    ///
    /// @param from the sight origin
    /// @param to   the far endpoint
    /// @return whether the segment is unobstructed
    default boolean sightLine(Vec3 from, Vec3 to) {
        // This follows any override of lineOfSight unless sightLine is overridden as well.
        return lineOfSight(from, to);
    }

    /// @return whether the space above the body is clear. Default true.
    default boolean headClear() {
        return true;
    }

    float stepHeight();

    /// @return how high this body can hop. Default: 0, for bodies that never hop.
    default double hopHeight() {
        return 0.0D;
    }

    /// Settle the body onto the block a hop landed on.
    ///
    /// @param surfaceBlock the block the hop landed on
    /// @return whether it stuck. Default: false.
    default boolean settleOn(BlockPos surfaceBlock) {
        return false;
    }

    /// Leap toward a point.
    ///
    /// @param target the creature leapt at, or null
    /// @param at     the point leapt to
    /// @return whether the leap was carried out. Default: false.
    default boolean leap(@Nullable UUID target, Vec3 at) {
        return false;
    }

    /// Hop upward.
    ///
    /// @param rise the height to clear
    /// @return whether the hop was carried out. Default: false.
    default boolean hop(double rise) {
        return false;
    }

    double groundHeightNear(Vec3 around, double searchUp, double searchDown);

    /// @return the turn-rate cap in degrees per tick. Default: 360.
    default double turnRateDegrees(double bodySpeed) {
        return 360.0D;
    }

    /// The turning radius at a given speed, derived from [#turnRateDegrees].
    ///
    /// @param bodySpeed speed, blocks per tick
    /// @return the turning radius, in blocks
    default double turnRadius(double bodySpeed) {
        // Reads turnRateDegrees at the same speed, so overriding the turn rate alone also changes
        // the radius.
        return Ribbon.radius(bodySpeed, turnRateDegrees(bodySpeed));
    }

    /// The body's top speed in the given mode. Default `1.0`.
    default double topSpeed(MoveMode mode) {
        return 1.0D;
    }

    /// How many ticks a change of move mode takes. Default 0.
    default int modeChangeTicks() {
        return 0;
    }

    /// @return whether the body is incapacitated. Default false.
    default boolean incapacitated() {
        return false;
    }

    List<SensedBody> scanNearby(double radius);

    List<SensedItem> scanItems(double radius);

    double nearestPlayerDistance(double max);

    default double simulationRange() {
        // Simulation distance is counted in chunks, and sectionToBlockCoord multiplies by 16, so
        // 10 chunks gives 160 blocks. The live server setting is read on every call.
        return SectionPos.sectionToBlockCoord(
                serverLevel().getServer().getPlayerList().getSimulationDistance());
    }

    void applyMove(MoveIntent intent);

    void applyLook(Vec3 lookTarget);

    void gazeAt(@Nullable Vec3 lookTarget);

    /// Gaze at `lookTarget`, naming the creature looked at, when there is one. The default
    /// falls back to the point-only read.
    default void gazeAt(@Nullable Vec3 lookTarget, @Nullable UUID creature) {
        // The creature id is dropped here. Only implementations that override this overload see
        // it.
        gazeAt(lookTarget);
    }

    void setPose(PoseFlag flag, boolean active);

    /// Read the body's current pose flag. Default `false`.
    default boolean hasPose(PoseFlag flag) {
        return false;
    }

    void applySignals(Signals signals);

    void express(ExpressionKey key);

    /// Broadcast `key` with a subject. The default ignores the subject.
    ///
    /// @param key    the ExpressionKey to broadcast
    /// @param intent the creature the expression is about, or null
    default void express(ExpressionKey key, @Nullable UUID intent) {
        // The intent id is dropped here. Only implementations that override this overload see it.
        express(key);
    }

    void saveMind(CompoundTag tag);

    void loadMind(CompoundTag tag);
}
