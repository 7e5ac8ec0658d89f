package net.lannefen.liberanimalium.chassis;
import java.util.Optional;
import java.util.UUID;
import java.util.function.UnaryOperator;

import javax.annotation.Nullable;
import mod.azure.azurelib.common.animation.AzAnimatorAccessor;
import net.lannefen.liberanimalium.anim.rig.RiggedBody;
import net.lannefen.liberanimalium.body.WorldSense;
import net.lannefen.liberanimalium.body.locomotion.WalkEngine;
import net.lannefen.liberanimalium.body.nav.pathfinding.BodyFit;
import net.lannefen.liberanimalium.body.state.TransportMode;
import net.lannefen.liberanimalium.body.stats.FaunaProfile;
import net.lannefen.liberanimalium.chassis.component.CommandComponent;
import net.lannefen.liberanimalium.chassis.component.FaunaComponentRegistry;
import net.lannefen.liberanimalium.chassis.component.GripComponent;
import net.lannefen.liberanimalium.chassis.component.command.Stance;
import net.lannefen.liberanimalium.event.FaunaWorldEvents;
import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.Arms;
import net.lannefen.liberanimalium.fauna.api.Gullet;
import net.lannefen.liberanimalium.fauna.api.Halter;
import net.lannefen.liberanimalium.fauna.api.HeardSound;
import net.lannefen.liberanimalium.fauna.api.Kind;
import net.lannefen.liberanimalium.fauna.api.Ladder;
import net.lannefen.liberanimalium.fauna.api.MoveIntent;
import net.lannefen.liberanimalium.fauna.api.TamingMatrix;
import net.lannefen.liberanimalium.fauna.api.Wings;
import net.lannefen.liberanimalium.fauna.core.FaunaMind;
import net.lannefen.liberanimalium.interop.Decks;
import net.lannefen.liberanimalium.interop.SubLevels;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.entity.Saddleable;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The base creature — a {@link TamableAnimal} that also exposes the
 * {@link AnimalHandle} surface its mind queries.
 */
public abstract class FaunaBase extends TamableAnimal
        implements AzAnimatorAccessor<UUID, FaunaBase>, Saddleable, PlayerRideableJumping, AnimalHandle, Decks.Standing,
                   Gullet, Wings, Arms, Halter, RiggedBody {

    /* ──────────────────────── Registry ────────────────────────────────── */

    public final FaunaComponentRegistry componentRegistry;

    /* ──────────────────────── Mind ────────────────────────────────────── */

    private FaunaProfile profile;
    private FaunaMind faunaMind;

    private WorldSense worldSense;

    /** The sub-level the body last stood on, if any. */
    private @Nullable Object subLevelUnder;

    /** The body's position in the coordinates of the sub-level under it. */
    private @Nullable Vec3 subLevelPlace;

    /** While a player rides, the body's place in sub-level coordinates,
     *  held on the server. */
    private @Nullable Vec3 ridePlace;

    /** Where the body stood before the rider's own moves — a teleport puts
     *  it back here while a ride place is held. */
    private @Nullable Vec3 heldAt;

    /** Ticks left on the hold after a call. */
    private int callHold;

    public static final EntityDataAccessor<Optional<BlockPos>> DATA_ROOST_POS = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.OPTIONAL_BLOCK_POS);
    private final FaunaHeadTrackingSystem headTrackingSystem;

    /**
     * NaN marks that no facing is set.
     */
    private float bodyFacing = Float.NaN;

    public void setRoostPosition(@Nullable BlockPos pos) {
        // A null position clears the roost and is stored as an empty Optional.
        this.entityData.set(DATA_ROOST_POS, Optional.ofNullable(pos));
    }

    /* ─── AnimalHandle bridge — pull from species / mind / FaunaBase ─── */

    @Override public Ladder stagePool() { return species().taming().pool(); }

    @Override public TamingMatrix tamingMatrix() { return species().taming().matrix(); }

    @Override public Vec3 sightDirection() {
        var eyes = this.headTrackingSystem;
        // This final field can still read null while the superclass constructor runs, so
        // lookDirection covers that window.
        return eyes == null ? lookDirection() : eyes.headLookDirection();
    }

    @Override public boolean isBlockedAt(Vec3 point) {
        return worldSense().isBlockedAt(point);
    }

    /** The passage through the door at {@code cell}, or null. A shut door
     *  is opened only when the profile's {@link FaunaProfile#opensDoors}
     *  trait allows it, the door is wooden and within reach. */
    @Override public @Nullable Vec3 passDoor(BlockPos cell) {
        BlockState state = level().getBlockState(cell);
        if (!(state.getBlock() instanceof DoorBlock door)) return null;
        if (!door.isOpen(state)) {
            // Shut doors open only on the server and only with the opensDoors trait.
            if (!profile.opensDoors || !(level() instanceof ServerLevel)) return null;
            // only what you can reach, and only doors you can swing
            if (DoorBlock.isWoodenDoor(state)) {
                // The reach is half the width plus 2.5. A width of 1.0 gives 3.0 blocks.
                double reach = getBbWidth() * 0.5 + 2.5;
                Vec3 doorAt = placeNow(net.minecraft.world.phys.Vec3.atBottomCenterOf(cell));
                // A null place for the door refuses the passage.
                if (doorAt == null || doorAt.distanceToSqr(position()) > reach * reach) return null;
                door.setOpen(this, level(), state, cell, true);
                // BlockState values are immutable, so the state is re-read after opening before
                // the passage is measured.
                state = level().getBlockState(cell);
            } else {
                return null;
            }
        }
        return BodyFit.doorPassage(state, level(), cell);
    }

    /** The vanilla step height, without the sub-level margin. */
    @Override public float stepHeight() {
        return super.maxUpStep();
    }

    /** Tick of the last move made outside a player's own input. */
    private int movedTick = -1;
    private boolean vanillaTravelled;
    private boolean travelTail;

    /** Squared distance within which a rider's reported place is accepted. */
    private static final double RIDE_PLACE_REACH_SQR = 256.0;

    /** Set once a position update has arrived through {@link #lerpTo};
     *  from then on the lerp targets are the sent angles. */
    private boolean facingSent;

    /** Carries a point along with the sub-level under the body, or null. */
    private @Nullable UnaryOperator<Vec3> groundRide;

    /** While a ride place is held, a player's moves only shift the body;
     *  every other move goes through the grip component. */
    @Override
    public void move(MoverType type, Vec3 movement) {
        // While a ride place is held, the rider's own moves shift the body with setPos and skip
        // collision. The first such move records heldAt so a later teleport can undo the whole run
        // of moves.
        if (type == MoverType.PLAYER && ridePlace != null) {
            if (heldAt == null) heldAt = position();
            setPos(position().add(movement));
            // Returning here leaves movedTick untouched, so a player move never counts as the
            // tick's move for finishOnSubLevels.
            return;
        }
        // Marks that something other than the rider moved the body this tick; finishOnSubLevels
        // then skips its extra fall.
        movedTick = tickCount;
        GripComponent.moveThrough(this, () -> super.move(type, movement));
    }

    /** While a ride place is held, a teleport puts the body back where the
     *  rider's moves began. */
    @Override
    public void absMoveTo(double x, double y, double z, float yRot, float xRot) {
        // The passed coordinates are ignored and only the rotations are kept. heldAt is cleared so
        // the next rider move records a fresh start.
        if (ridePlace != null) {
            Vec3 back = heldAt != null ? heldAt : position();
            heldAt = null;
            super.absMoveTo(back.x, back.y, back.z, yRot, xRot);
            return;
        }
        super.absMoveTo(x, y, z, yRot, xRot);
    }

    private void vanillaTravel(Vec3 travelVector) {
        vanillaTravelled = true;
        super.travel(travelVector);
    }

    @Override
    public boolean isControlledByLocalInstance() {
        // During the travel tail this reports false, so vanilla travel treats the body as not
        // driven here and does not move it a second time.
        return !travelTail && super.isControlledByLocalInstance();
    }

    private boolean drivesOnSubLevels() {
        return SubLevels.present() && !isPassenger() && isControlledByLocalInstance();
    }

    /** End of a travel tick on sub-levels: fall when nothing moved a grounded
     *  body, run the vanilla travel tail if it was skipped, then re-read the
     *  sub-level underneath and turn with it. */
    private void finishOnSubLevels() {
        boolean grounded = !isFlying() && getTransportMode() == TransportMode.GROUNDED
                && !getLocomotionOrchestrator().isTransitionActive();
        // A grounded body that nothing moved this tick still gets one fall step. Without it the
        // body would hang in place on a sub-level.
        if (grounded && movedTick != tickCount) {
            move(MoverType.SELF, new Vec3(0.0, WalkEngine.fall(0.0), 0.0));
        }
        // The tail runs only when vanillaTravel did not run this tick. The finally block makes
        // sure travelTail never stays set after an exception.
        if (!vanillaTravelled) {
            travelTail = true;
            try {
                super.travel(Vec3.ZERO);
            } finally {
                travelTail = false;
            }
        }
        // This is re-read after all moves, so the stored place matches the final position of the
        // tick.
        subLevelUnder = SubLevels.under(this);
        subLevelPlace = SubLevels.plot(subLevelUnder, position());
        // Only a grounded body turns with the sub-level under it; a flying or transitioning body
        // keeps its heading.
        float turn = grounded ? SubLevels.turn(subLevelUnder) : 0.0F;
        if (turn != 0.0F) turnWithSubLevel(turn);
    }

    @Override
    public @Nullable Vec3 subLevelPlace() {
        return subLevelPlace;
    }

    /** Server side: keep the rider's reported place only while it lies
     *  within reach of the body. */
    public void acceptRidePlace(@Nullable Vec3 place) {
        if (level().isClientSide()) return;
        // The place arrives in sub-level coordinates and is checked in world coordinates. A null
        // place, or one whose sub-level resolves to nothing, is dropped.
        Vec3 world = place == null ? null : SubLevels.world(SubLevels.at(level(), place), place);
        // RIDE_PLACE_REACH_SQR is 256, so the reach is 16 blocks.
        boolean held = world != null && world.distanceToSqr(position()) <= RIDE_PLACE_REACH_SQR;
        ridePlace = held ? place : null;
        if (!held) heldAt = null;
    }

    /** Server side, while a player rides: keep the body at its ride place. */
    private void holdRidePlace() {
        // This runs only on the server and only under a player rider. Sub-level tracking is
        // dropped every tick so it cannot fight the held place.
        if (level().isClientSide() || !(getControllingPassenger() instanceof Player)) return;
        SubLevels.forget(this);
        SubLevels.untrack(this);
        if (ridePlace == null) return;
        Vec3 at = SubLevels.world(SubLevels.at(level(), ridePlace), ridePlace);
        // When the sub-level under the place is gone, the hold ends and the body stays where it
        // is.
        if (at == null) {
            ridePlace = null;
            heldAt = null;
            return;
        }
        setPos(at);
    }

    /** Pass the body between sub-level tracking and a player's ride. */
    private void handOverOnSubLevel() {
        boolean ridden = getControllingPassenger() instanceof Player;
        if (level().isClientSide()) {
            // On the client, a body driven by another instance is pinned at its last sub-level
            // place, and the local record is cleared.
            if (subLevelPlace == null || isControlledByLocalInstance()) return;
            SubLevels.pin(this, subLevelPlace);
            subLevelUnder = null;
            subLevelPlace = null;
        } else if (ridden && ridePlace == null) {
            ridePlace = SubLevels.plot(SubLevels.under(this), position());
            SubLevels.untrack(this);
        } else if (!ridden && ridePlace != null) {
            Object subLevel = SubLevels.at(level(), ridePlace);
            ridePlace = null;
            heldAt = null;
            SubLevels.resume(this, subLevel);
            subLevelUnder = subLevel;
        }
    }

    @Override
    public float lerpTargetYRot() {
        // Once a position update has arrived, the lerp target is the sent yaw rather than
        // vanilla's own target.
        return facingSent ? (float) lerpYRot : super.lerpTargetYRot();
    }

    @Override
    public float lerpTargetXRot() {
        return facingSent ? (float) lerpXRot : super.lerpTargetXRot();
    }

    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        super.lerpTo(x, y, z, yRot, xRot, steps);
        facingSent = true;
    }

    private Vec3 groundOld = Vec3.ZERO;

    /** Extra step height while sub-levels are present. */
    private static final float SUB_LEVEL_STEP_MARGIN = 0.125F;

    /** Hop height of a species that can jump. */
    public static final double HOP_RISE = 2.0;

    /** Set when a hop or leap starts. */
    private boolean hopLaunch;

    /** True while a hop or leap is in the air. */
    private boolean hopAirborne;
    /** Whether the current hop is a leap at a target. */
    private boolean leaping;
    private boolean boostFromFlight;
    private boolean hopFalling;

    /** How near the owner, beyond the body's width, a fauna must be to perch. */
    private static final double PERCH_REACH = 3.0;

    /** Share of the owner's height at which a perched fauna sits. */
    private static final double PERCH_HEIGHT_SHARE = 0.75;

    /** Farthest a settle may move the body, horizontally or vertically. */
    private static final double SETTLE_REACH = 1.5;

    /** Lift above the seat so the moved box does not rest inside the block
     *  it is tested against. */
    private static final double SETTLE_CLEARANCE = 0.001;

    private static final int LANDING_RING_SAMPLES = 8;

    private @Nullable MoveIntent faunaIntent;

    private boolean mindTrigger;

    /** Read how the sub-level under the body carries last tick's position. */
    private void readGround() {
        // The old position is carried along by the sub-level, so motion relative to it reads
        // correctly. Flying bodies are not carried.
        Vec3 old = new Vec3(xo, yo, zo);
        groundRide = SubLevels.present() && !isFlying() ? SubLevels.ride(SubLevels.under(this), old) : null;
        groundOld = groundRide == null ? old : groundRide.apply(old);
    }

    public @Nullable UnaryOperator<Vec3> groundRide() { return groundRide; }

    public Vec3 groundOld() { return groundOld; }

    /* Turn with a rotating sub-level; on the client a player rider turns too. */
    private void turnWithSubLevel(float degrees) {
        setYRot(getYRot() - degrees);
        yBodyRot -= degrees;
        yHeadRot -= degrees;
        // NaN means no facing is set, so it stays unset instead of turning into a number.
        if (!Float.isNaN(bodyFacing)) bodyFacing -= degrees;
        // Only on the client is a player rider turned along with the body.
        if (level().isClientSide() && getControllingPassenger() instanceof net.minecraft.world.entity.player.Player rider) {
            rider.setYRot(rider.getYRot() - degrees);
            rider.yBodyRot -= degrees;
            rider.yHeadRot -= degrees;
        }
    }

    /** Sub-levels add a small margin to the step height. */
    @Override public float maxUpStep() {
        float step = super.maxUpStep();
        // stepHeight() returns the value without this margin. With a vanilla step of 0.6, this
        // gives 0.725.
        return SubLevels.present() ? step + SUB_LEVEL_STEP_MARGIN : step;
    }

    /**
     * Sound a call: every mind within its reach hears it. A call made on the
     * ground also starts the species' call hold.
     */
    private void call() {
        if (!(level() instanceof ServerLevel sl)) return;
        // Only a call made on the ground starts the hold.
        if (onGround()) callHold = species().calls().hold();
        double reach = net.lannefen.liberanimalium.fauna.sense.SenseTuning.LOUDNESS
                .get(net.lannefen.liberanimalium.fauna.api.SoundKind.CALL).floatValue() * 2.0F;
        Vec3 from = position();
        FaunaWorldEvents.forEachMindWithin(sl, this, reach, mind -> {
            AnimalHandle listener = mind.handle();
            // The kind is judged from the listener's side; a listener that is not a fauna gets
            // null.
            Kind me = listener.entity() instanceof FaunaBase f2 ? f2.kindOf(this) : null;
            HeardSound heard = new HeardSound(net.lannefen.liberanimalium.fauna.api.SoundKind.CALL,
                    from, getUUID(), mind.age(), (float) listener.bodyPosition().distanceTo(from), me);
            if (listener.entity() instanceof FaunaBase f) f.hear(heard);
            else mind.perception().deliver(listener, heard);
        });
    }

    /** Put the fauna down on top of a nearby block. */
    @Override
    public boolean settleOn(BlockPos block) {
        // Settling works only on the server and only from the ground. A block with no collision
        // shape cannot be sat on.
        if (level().isClientSide() || !onGround()) return false;
        VoxelShape shape = level().getBlockState(block).getCollisionShape(level(), block);
        if (shape.isEmpty()) return false;
        // The seat is the block's centre at the top of its collision shape. For a full block at
        // (10, 64, -3), the seat is (10.5, 65, -2.5).
        Vec3 seat = new Vec3(block.getX() + 0.5, block.getY() + shape.max(net.minecraft.core.Direction.Axis.Y), block.getZ() + 0.5);
        Vec3 step = seat.subtract(position());
        // The horizontal and vertical limits are checked separately, each at 1.5 blocks.
        if (step.horizontalDistance() > SETTLE_REACH || Math.abs(step.y) > SETTLE_REACH) return false;
        // The body must fit on the block: the new AABB, nudged clear of the
        // face first as a moving entity's sweep is, may not touch anything.
        if (!level().noCollision(this, getBoundingBox().move(step).move(0.0, SETTLE_CLEARANCE, 0.0))) return false;
        setPos(seat);
        setDeltaMovement(Vec3.ZERO);
        return true;
    }

    /** Perch on the owner, when close, on the ground and free to carry it. */
    @Override public boolean perchOn(java.util.UUID owner) {
        if (level().isClientSide() || !profile.canPerch) return false;
        net.minecraft.world.entity.player.Player player = level().getPlayerByUUID(owner);
        if (player == null || !isOwnedBy(player)) return false;
        // There is one seat: the owner carries nothing, and this body neither rides nor carries
        // anything.
        if (!player.getPassengers().isEmpty() || isPassenger() || isVehicle()) return false; // one seat
        if (!onGround() || isInWater()) return false;
        // The reach grows with the body. A width of 0.6 allows 3.6 blocks.
        if (distanceTo(player) > PERCH_REACH + getBbWidth()) return false;
        if (mustLeavePerch(player)) return false;
        // startRiding comes last so that every refusal above leaves the body where it was. The
        // owner's client is told only after a successful mount.
        if (!startRiding(player, true)) return false;
        tellOwnerItsPassengers(player);
        return true;
    }

    @Override
    public boolean perched() {
        return getVehicle() instanceof net.minecraft.world.entity.player.Player;
    }

    @Override
    public boolean startRiding(Entity vehicle, boolean force) {
        // Boarding needs Vehicles.mayBoard to agree first; super runs only after it does.
        return Vehicles.mayBoard(this, vehicle, boardingCooldown)
                && super.startRiding(vehicle, force);
    }

    /** Step down from the owner and tell the owner's client. */
    @Override
    public void leavePerch() {
        if (!(getVehicle() instanceof net.minecraft.world.entity.player.Player owner)) return;
        stopRiding();
        // The packet is sent after stopRiding, so it carries the list without this body.
        tellOwnerItsPassengers(owner);
    }

    /** Tell the mind that {@code player} beckoned. */
    public void beckon(net.minecraft.world.entity.player.Player player) {
        FaunaMind mind = faunaMind();
        if (mind != null)
            mind.perception().post(this, new net.lannefen.liberanimalium.fauna.api.Beckoned(player.getUUID()));
    }

    /** Tell the mind that the owner urged it at {@code target}. */
    public void urge(net.minecraft.world.entity.player.Player owner, net.minecraft.world.entity.Entity target, boolean calm) {
        FaunaMind mind = faunaMind();
        if (mind != null && !level().isClientSide())
            mind.perception().deliver(this, new net.lannefen.liberanimalium.fauna.api.Urged(
                    owner.getUUID(), target.getUUID(), kindOfAttacker(target),
                    target.position(), calm, mind.age()));
    }

    /**
     * Whether the owner's state, or a hurt on either of them, ends the perch.
     */
    private boolean mustLeavePerch(net.minecraft.world.entity.player.Player owner) {
        return !owner.isAlive()
                || owner.isSpectator()
                || owner.isPassenger()           // the owner rides something else
                || owner.isInWater()
                || owner.isInPowderSnow
                || owner.isSleeping()
                || owner.getAbilities().flying
                || owner.isFallFlying()
                || owner.isAutoSpinAttack()
                || owner.hurtTime > 0
                || this.hurtTime > 0;
    }

    /* ──────────────────────── Ownership ───────────────────────────────── */

    /**
     * Put down every pet perched on {@code owner}. Returns whether there was any.
     */
    public static boolean setDownPet(net.minecraft.world.entity.player.Player owner) {
        boolean any = false;
        // The list is copied because leavePerch dismounts, which changes the owner's passenger
        // list while the loop runs.
        for (net.minecraft.world.entity.Entity passenger : java.util.List.copyOf(owner.getPassengers()))
            if (passenger instanceof FaunaBase fauna && fauna.perched() && fauna.isOwnedBy(owner)) {
                fauna.leavePerch();
                any = true;
            }
        return any;
    }

    /** Set the fauna free — owner, taming and command gone. */
    public void releaseToWild() {
        if (level().isClientSide()) return;
        UUID was = getOwnerUUID();
        // A fauna with no owner is left untouched, so this call is a no-op for wild fauna.
        if (was == null) return;
        letGoOfOwner();
        componentRegistry.get(CommandComponent.class).setCommandForced(Stance.FREE, Stance.FREE.defaultModifier());
        setOwnerUUID(null);
        setTame(false);
        // The hook gets the old owner and null.
        onOwnerChanged(was, null);
    }

    /** Hand the fauna over to a new owner. */
    public void transferTo(net.minecraft.world.entity.player.Player newOwner) {
        if (level().isClientSide()) return;
        UUID was = getOwnerUUID();
        // An untamed fauna, or a handover to the current owner, does nothing. The tame flag stays
        // as it is.
        if (was == null || was.equals(newOwner.getUUID())) return;
        letGoOfOwner();
        setOwnerUUID(newOwner.getUUID());
        onOwnerChanged(was, newOwner.getUUID());
    }

    /** Step off the owner, if perched, and drop any passengers. */
    private void letGoOfOwner() {
        leavePerch();
        ejectPassengers();
    }

    /** Hook for subclasses when ownership changes. */
    protected void onOwnerChanged(UUID was, @Nullable UUID now) {}

    /** While perched, sit on the owner's shoulder and leave when the owner's
     *  state demands it; on any other vehicle, leave at will. */
    @Override
    public void rideTick() {
        super.rideTick();
        if (getVehicle() instanceof net.minecraft.world.entity.player.Player owner) {
            seatOnShoulder(owner);
            // Only the server decides to leave; the client just follows the seating.
            if (!level().isClientSide() && mustLeavePerch(owner)) leavePerch();
        } else {
            Vehicles.leaveAtWill(this, faunaIntent);
        }
    }

    /** Place the fauna on one side of the owner's shoulders — the right when
     *  the left shoulder slot is free, otherwise the left — facing as the
     *  owner's body does. */
    private void seatOnShoulder(net.minecraft.world.entity.player.Player owner) {
        // If the owner's left shoulder slot is empty, the body sits at +1 (the right); otherwise
        // it sits at -1.
        double side = owner.getShoulderEntityLeft().isEmpty() ? 1.0 : -1.0;
        // The offset is half the two widths combined. For an owner of width 0.6 and a body of 0.4,
        // that is 0.5.
        double lateral = side * (owner.getBbWidth() + getBbWidth()) * 0.5;
        // The yaw is turned into radians. (cos, sin) of the yaw is perpendicular to the facing
        // (-sin, cos), so the offset is sideways.
        float yaw = owner.yBodyRot * ((float) Math.PI / 180F);
        setPos(owner.getX() + Mth.cos(yaw) * lateral,
                owner.getY() + owner.getBbHeight() * PERCH_HEIGHT_SHARE,
                owner.getZ() + Mth.sin(yaw) * lateral);
        setYRot(owner.yBodyRot);
        yBodyRot = owner.yBodyRot;
    }

    /** Send the owner's passenger list to everyone tracking the owner and to
     *  the owner as well. */
    private static void tellOwnerItsPassengers(net.minecraft.world.entity.player.Player owner) {
        // broadcastAndSend also sends the packet to the owner, whose own client must see the new
        // passenger.
        if (owner instanceof ServerPlayer sp)
            sp.serverLevel().getChunkSource().broadcastAndSend(sp, new ClientboundSetPassengersPacket(owner));
    }

    /** A perched body overlaps its owner by construction and must not read
     *  as stuck in a wall. */
    @Override
    public boolean isInWall() {
        // A perched body overlaps its owner, so it never reads as stuck in a wall.
        return !perched() && super.isInWall();
    }

    /** True while perched. */
    public boolean canRiderInteract() {
        return perched();
    }

    /** True while a hop or leap is in the air. */
    public boolean hopping() { return hopAirborne; }

    /** How high the fauna can hop; zero for species that cannot jump. */
    @Override
    public double hopHeight() { return profile.canJump ? HOP_RISE : 0.0; }

    @Override
    public boolean hop(double rise) {
        // The rise may exceed the hop height by the step margin. At the hop rise of 2.0, anything
        // above 2.125 is refused.
        if (hopHeight() <= 0.0 || !onGround()
                || rise > hopHeight() + SUB_LEVEL_STEP_MARGIN) return false;
        Vec3 velocity = getDeltaMovement();
        // Only the vertical speed is replaced; horizontal motion carries into the hop.
        setDeltaMovement(velocity.x, net.lannefen.liberanimalium.body.locomotion.WalkEngine.hopSpeed(rise), velocity.z);
        hasImpulse = true;
        hopLaunch = true;
        hopAirborne = true;
        leaping = false;
        hopFalling = false;
        express(net.lannefen.liberanimalium.fauna.api.ExpressionKey.body(
                net.lannefen.liberanimalium.fauna.api.ExpressionKey.Body.HOP_BEGIN));
        return true;
    }

    /** Leap at {@code target} (or at {@code at}) when it lies within leap reach. */
    @Override
    public boolean leap(@Nullable java.util.UUID target, net.minecraft.world.phys.Vec3 at) {
        if (hopHeight() <= 0.0 || !onGround()) return false;
        net.minecraft.world.phys.Vec3 mark = at;
        // The target overrides at only on the server and only while the target is a living, alive
        // entity; otherwise at is used.
        if (target != null && level() instanceof net.minecraft.server.level.ServerLevel sl
                && sl.getEntity(target) instanceof net.minecraft.world.entity.LivingEntity quarry
                && quarry.isAlive()) mark = quarry.position();
        net.minecraft.world.phys.Vec3 flat = new net.minecraft.world.phys.Vec3(mark.x - getX(), 0, mark.z - getZ());
        double distance = flat.length();
        /* The span still to cover is measured from the jaws, not from the
         * body's centre. */
        net.minecraft.world.phys.Vec3 jaws = net.lannefen.liberanimalium.chassis.component.melee.CombatReach
                .biteOrigin(this, mark);
        // covered is clipped to distance, so span never goes negative. For a distance of 5 with
        // the jaws 1.2 out, the span is 3.8.
        double covered = Math.min(distance,
                Math.hypot(jaws.x - getX(), jaws.z - getZ()));
        double span = distance - covered;
        if (span > net.lannefen.liberanimalium.body.locomotion.WalkEngine.leapReach(hopHeight())) return false;
        // A leap always uses the full hop height, whatever the span.
        double rise = net.lannefen.liberanimalium.body.locomotion.WalkEngine.hopSpeed(hopHeight());
        // The span is spread evenly over the airborne ticks. A near-zero distance gives no
        // horizontal speed and avoids a division by zero.
        net.minecraft.world.phys.Vec3 along = distance < 1.0E-6 ? net.minecraft.world.phys.Vec3.ZERO
                : flat.scale(span / distance
                / net.lannefen.liberanimalium.body.locomotion.WalkEngine.airTicks(rise));
        setDeltaMovement(along.x, rise, along.z);
        if (flat.lengthSqr() >= 1.0E-6) {
            // atan2 in degrees minus 90 is the yaw for facing along flat. For due south (0, 1),
            // that is 90 - 90 = 0.
            setYRot((float) (net.minecraft.util.Mth.atan2(flat.z, flat.x) * (180.0F / (float) Math.PI)) - 90.0F);
            yBodyRot = getYRot();
        }
        hasImpulse = true;
        hopLaunch = true;
        hopAirborne = true;
        leaping = true;
        hopFalling = false;
        express(net.lannefen.liberanimalium.fauna.api.ExpressionKey.body(
                net.lannefen.liberanimalium.fauna.api.ExpressionKey.Body.HOP_BEGIN));
        return true;
    }

    /* ──────────────────────── Pathfinding / locomotion methods ────────── */

    @Override
    public double groundHeightNear(net.minecraft.world.phys.Vec3 point, double fromY, double maxRise) {
        return worldSense().groundHeightNear(point, fromY, maxRise);
    }

    @Override
    public @Nullable BlockPos findStandableNear(BlockPos approx) {
        // Swimmers without a walk mode look for water instead.
        if (!profile.hasMode(net.lannefen.liberanimalium.body.locomotion.LocomotionMode.WALK)
            && profile.hasMode(net.lannefen.liberanimalium.body.locomotion.LocomotionMode.SWIM)) {
            return worldSense().findSwimmableNear(approx, profile.hasMode(net.lannefen.liberanimalium.body.locomotion.LocomotionMode.DIVE));
        }
        return worldSense().findStandableNear(approx);
    }

    @Override
    public BlockPos findSwimmableNear(BlockPos approx) {
        // Returns null when the profile has no swim mode.
        return profile.hasMode(net.lannefen.liberanimalium.body.locomotion.LocomotionMode.SWIM) ? worldSense().findSwimmableNear(approx, false) : null;
    }

    /* ──────────────────────── Turning and flight ──────────────────────── */

    /** The species' ground turn rate on the ground, the flight engine's
     *  turn limit in air and water. */
    @Override
    public double turnRateDegrees(double speedPerTick) {
        net.lannefen.liberanimalium.fauna.api.MoveMode mode = currentMode();
        // The turn rate is never below one degree per tick, and the speed passed on is never
        // negative.
        return mode == net.lannefen.liberanimalium.fauna.api.MoveMode.AIR
                || mode == net.lannefen.liberanimalium.fauna.api.MoveMode.WATER
                ? Math.max(1.0, net.lannefen.liberanimalium.body.locomotion.FlightEngine.maxTurnSpeed(this, Math.max(0.0, speedPerTick)))
                : Math.max(1.0, getStatSheet().groundTurn());
    }

    /** The stall speed as a share of the top flying speed; 1 when the top
     *  speed is no higher than the stall speed. */
    @Override
    public float stallFraction() {
        double top = getAttributeValue(Attributes.FLYING_SPEED);
        // This constant is 0.15F widened to double. A top speed of 0.3 gives 0.5.
        if (top <= 0.15000000596046448) return 1.0F;
        return (float) (0.15000000596046448 / top);
    }

    @Override
    public double airGapBelow(net.minecraft.world.phys.Vec3 point) {
        return worldSense().airGapBelow(point);
    }

    @Override
    public boolean overWater(net.minecraft.world.phys.Vec3 point) {
        return worldSense().overWater(point);
    }

    @Override
    public double landHeightUnder(net.minecraft.world.phys.Vec3 point) {
        /* The column's top, skipping leaves. */
        return serverLevel().getHeight(
                net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                Mth.floor(point.x), Mth.floor(point.z));
    }


}
