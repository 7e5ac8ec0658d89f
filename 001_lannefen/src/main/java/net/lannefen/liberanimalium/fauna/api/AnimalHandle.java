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
 * Access to one animal - position, senses and effectors.
 */
public interface AnimalHandle {

    // --- identity ---

    UUID faunaId();

    /**
     * Senses, taming data and default behaviour all come from this profile, so handles of the same
     * species share them.
     */
    SpeciesProfile species();

    /** This handle as the given endowment, if it implements it. */
    default <T> Optional<T> endowed(final Class<T> endowment) {
        // Succeeds only when this same object implements the endowment, so a handle that hands the
        // work to a separate object yields empty here.
        return endowment.isInstance(this) ? Optional.of(endowment.cast(this)) : Optional.empty();
    }

    Nature nature();

    /**
     * The species' senses, adjusted for whether this animal is asleep and whether it is flying.
     */
    default SpeciesProfile.Senses senses() {
        // Recomputed on every call, so falling asleep or taking off changes the result on the next
        // call with nothing cached.
        return species().senses().effectiveFor(asleep(), currentMode() == MoveMode.AIR);
    }

    /**
     * The locomotion mode this animal would use at the given point; ground by default.
     */
    default MoveMode modeAt(final Vec3 surface) {
        // Ignores the point; only overrides can report water or air at a given spot.
        return MoveMode.GROUND;
    }

    FaunaMind faunaMind();

    // --- the senses ---

    Vec3 bodyPosition();

    Vec3 velocity();

    Vec3 eyePosition();

    Vec3 lookDirection();

    Vec3 sightDirection();

    // --- body, biome, weather ---

    AABB bounds();

    /**
     * Half of this animal's width plus the given {@code girth}.
     */
    default double clearanceTo(final double girth) {
        // Uses only the X extent of the box: a body 0.6 wide with girth 1.0 gives (0.6 + 1.0) *
        // 0.5 = 0.8.
        return (bounds().getXsize() + girth) * 0.5;
    }

    float health();

    float maxHealth();

    /**
     * Health as a fraction of max health, clamped to [0, 1]; 1 when max health is not positive.
     */
    default float healthFraction() {
        final float max = maxHealth();
        // Guarding a max of zero or less avoids dividing by it. Health 5 of 20 gives 0.25, and
        // health above max still reads 1.
        return max <= 0.0F ? 1.0F : net.minecraft.util.Mth.clamp(health() / max, 0.0F, 1.0F);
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

    /** Whether the animal is being held; false by default. */
    default boolean held() {
        return false;
    }

    long gameTime();

    /** Whether the world is peaceful; false by default. */
    default boolean peacefulWorld() {
        return false;
    }

    ServerLevel serverLevel();

    LivingEntity entity();

    NavSolver.NeighborSource navSource(BlockPos anchor);

    float navRange();

    /** Null when there is no pocket source. */
    @Nullable
    default NavSolver.NeighborSource pocketSource(final int style) {
        return null;
    }

    default boolean gripped() {
        return false;
    }

    default boolean onDeck() {
        return false;
    }

    @Nullable
    default BlockPos deckGoal(final BlockPos world) {
        return null;
    }

    /** Identity by default. */
    default Vec3 keepPlace(final Vec3 target) {
        return target;
    }

    /** The position now for a kept one; identity by default, null when it cannot be placed. */
    @Nullable
    default Vec3 placeNow(final Vec3 p) {
        // Callers must handle null even though this default never returns it.
        return p;
    }

    @Nullable
    BlockPos findStandableNear(BlockPos target);

    @Nullable
    default BlockPos findSwimmableNear(final BlockPos target) {
        return null;
    }

    // --- effectors ---

    void requestMoveMode(MoveMode mode);

    Map<MoveMode, Float> effectiveModeCost();

    boolean isBlockedAt(Vec3 position);

    /** Null when no door is passed at this cell. */
    @Nullable
    default Vec3 passDoor(final BlockPos cell) {
        return null;
    }

    boolean lineOfSight(Vec3 from, Vec3 to);

    /** Whether the sight line between two points is clear; plain line of sight by default. */
    default boolean sightLine(final Vec3 from, final Vec3 to) {
        // Overrides may make this stricter than lineOfSight; the two agree only by default.
        return lineOfSight(from, to);
    }

    default boolean headClear() {
        return true;
    }

    float stepHeight();

    /** Zero by default. */
    default double hopHeight() {
        return 0.0;
    }

    default boolean settleOn(final BlockPos block) {
        return false;
    }

    /** One leap toward {@code at}; false when refused. */
    default boolean leap(@Nullable final UUID target, final Vec3 at) {
        return false;
    }

    /** One hop onto the block {@code rise} above; false when refused. */
    default boolean hop(final double rise) {
        return false;
    }

    double groundHeightNear(Vec3 around, double fromY, double maxRise);

    /**
     * How fast this body may turn, in degrees per tick, at the given speed.
     */
    default double turnRateDegrees(final double speed) {
        // 360 degrees per tick lets the body face any way in a single tick, whatever the speed.
        return 360.0;
    }

    default double turnRadius(final double speed) {
        // Derived from turnRateDegrees, so overriding that alone also changes the radius.
        return Ribbon.radius(speed, turnRateDegrees(speed));
    }

    /**
     * The top speed in the given mode; 1.0 by default.
     */
    default double topSpeed(final MoveMode mode) {
        return 1.0;
    }

    /**
     * Ticks a mode change takes; 0 by default.
     */
    default int modeChangeTicks() {
        return 0;
    }

    default boolean incapacitated() {
        return false;
    }

    List<SensedBody> scanNearby(double radius);

    /**
     * The items within {@code radius}.
     */
    List<SensedItem> scanItems(double radius);

    /**
     * How close the nearest player stands, within {@code radius} blocks.
     */
    double nearestPlayerDistance(double radius);

    /**
     * The server's simulation distance, in blocks.
     */
    default double simulationRange() {
        // Simulation distance is counted in 16-block sections: 10 sections gives 160 blocks. Needs
        // a level attached to a running server.
        return net.minecraft.core.SectionPos.sectionToBlockCoord(
                serverLevel().getServer().getPlayerList().getSimulationDistance());
    }

    void applyMove(MoveIntent intent);

    void applyLook(Vec3 target);

    void gazeAt(@Nullable Vec3 eye);

    /** {@code gazeAt} with the creature being looked at. */
    default void gazeAt(@Nullable final Vec3 eye, @Nullable final UUID creature) {
        // The default drops {@code creature}; only overrides can use it.
        gazeAt(eye);
    }

    void setPose(PoseFlag flag, boolean on);

    /** Whether a pose is on; false by default. */
    default boolean hasPose(final PoseFlag flag) {
        return false;
    }

    void applySignals(Signals signals);

    void express(ExpressionKey event);

    /** {@code express} with the creature the expression is about. */
    default void express(final ExpressionKey event, @Nullable final UUID creature) {
        // As with gazeAt, the default drops {@code creature}.
        express(event);
    }

    void saveMind(CompoundTag dst);

    void loadMind(CompoundTag src);
}
