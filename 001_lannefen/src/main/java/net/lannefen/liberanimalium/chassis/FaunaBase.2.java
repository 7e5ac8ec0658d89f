package net.lannefen.liberanimalium.chassis;
import java.util.List;
import java.util.UUID;
import java.util.function.UnaryOperator;

import javax.annotation.Nullable;
import net.lannefen.liberanimalium.anim.rig.RiggedBody;
import net.lannefen.liberanimalium.body.WorldSense;
import net.lannefen.liberanimalium.body.locomotion.FlightEngine;
import net.lannefen.liberanimalium.body.locomotion.LocomotionMode;
import net.lannefen.liberanimalium.body.locomotion.WalkEngine;
import net.lannefen.liberanimalium.body.nav.pathfinding.BodyFit;
import net.lannefen.liberanimalium.body.state.TransportMode;
import net.lannefen.liberanimalium.body.stats.FaunaProfile;
import net.lannefen.liberanimalium.chassis.component.CommandComponent;
import net.lannefen.liberanimalium.chassis.component.FaunaComponentRegistry;
import net.lannefen.liberanimalium.chassis.component.GripComponent;
import net.lannefen.liberanimalium.chassis.component.command.Stance;
import net.lannefen.liberanimalium.chassis.component.melee.CombatReach;
import net.lannefen.liberanimalium.event.FaunaWorldEvents;
import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.Arms;
import net.lannefen.liberanimalium.fauna.api.Beckoned;
import net.lannefen.liberanimalium.fauna.api.ExpressionKey;
import net.lannefen.liberanimalium.fauna.api.Gullet;
import net.lannefen.liberanimalium.fauna.api.Halter;
import net.lannefen.liberanimalium.fauna.api.HeardSound;
import net.lannefen.liberanimalium.fauna.api.Kind;
import net.lannefen.liberanimalium.fauna.api.MoveIntent;
import net.lannefen.liberanimalium.fauna.api.MoveMode;
import net.lannefen.liberanimalium.fauna.api.SoundKind;
import net.lannefen.liberanimalium.fauna.api.Urged;
import net.lannefen.liberanimalium.fauna.api.Wings;
import net.lannefen.liberanimalium.fauna.core.FaunaMind;
import net.lannefen.liberanimalium.fauna.sense.SenseTuning;
import net.lannefen.liberanimalium.interop.Decks;
import net.lannefen.liberanimalium.interop.SubLevels;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.entity.Saddleable;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class FaunaBase extends TamableAnimal implements Saddleable, PlayerRideableJumping, AnimalHandle, Decks.Standing, Gullet, Wings, Arms, Halter, RiggedBody {

    public final FaunaComponentRegistry componentRegistry;
    private FaunaProfile profile;
    private FaunaMind faunaMind;
    private WorldSense worldSense;
    /** The sub-level last found under this body, if any. */
    private @Nullable Object subLevelUnder;
    // This body's place in the plot of the sub-level under it, if any.
    private @Nullable Vec3 subLevelPlace;
    // While ridden by a player, the body's place in the plot of the sub-level it was on.
    private @Nullable Vec3 ridePlace;
    // The position a rider-driven move started from; absMoveTo puts the body back there.
    private @Nullable Vec3 heldAt;
    // Set from the species' call hold when the body calls on the ground.
    private int callHold;
    private final FaunaHeadTrackingSystem headTrackingSystem;

    // The body's own facing; NaN while unset.
    private float bodyFacing = Float.NaN;

    // Where the head looks, or where the body looks without head tracking.
    @Override
    public Vec3 sightDirection() {
        // Without head tracking, the body's own look direction is used.
        return headTrackingSystem == null ? lookDirection() : headTrackingSystem.headLookDirection();
    }

    @Override
    public boolean isBlockedAt(Vec3 point) {
        return worldSense().isBlockedAt(point);
    }

    // A closed wooden door is opened on the server when the body may open doors and stands
    // within reach of it; the passage through the (opened) door is then measured.
    @Override
    public @Nullable Vec3 passDoor(BlockPos cell) {
        BlockState state = level().getBlockState(cell);
        if (!(state.getBlock() instanceof DoorBlock door)) return null;
        if (!door.isOpen(state)) {
            if (!profile.opensDoors
                    || !(level() instanceof ServerLevel)
                    || !DoorBlock.isWoodenDoor(state)) return null;
            // The reach is half the body's width plus 2.5. For example, a width of 1.0 gives a
            // reach of 3.0 blocks from the door's bottom centre.
            double reach = getBbWidth() * 0.5 + 2.5;
            Vec3 doorAt = placeNow(Vec3.atBottomCenterOf(cell));
            // If placeNow gives no point, the door is left closed.
            if (doorAt == null || doorAt.distanceToSqr(position()) > reach * reach) return null;
            door.setOpen(this, level(), state, cell, true);
            // The state is read again after opening, because the passage is measured on the open
            // door.
            state = level().getBlockState(cell);  // the opened state, for the passage measure
        }
        return BodyFit.doorPassage(state, level(), cell);
    }

    @Override
    public float stepHeight() {
        return super.maxUpStep();
    }

    // The tick in which move() last moved the body; -1 before the first.
    private int movedTick = -1;
    // True once vanilla travel ran this tick, so the sub-level tail does not run it again.
    private boolean vanillaTravelled;
    // True while the sub-level tail runs vanilla travel itself.
    private boolean travelTail;
    private static final double RIDE_PLACE_REACH_SQR = 256.0;
    // True once the server has sent a position and facing to lerp to.
    private boolean facingSent;
    private @Nullable UnaryOperator<Vec3> groundRide;

    @Override
    public void move(MoverType type, Vec3 movement) {
        // Ridden on a held place, the rider's movement is applied directly and the start is kept.
        if (type == MoverType.PLAYER && ridePlace != null) {
            // Only the first rider move since the last absMoveTo records the start, so several
            // moves in a row all return to the same point.
            if (heldAt == null) heldAt = position();
            setPos(position().add(movement));
            return;
        }
        // Pistons and shulker boxes do not push an incapacitated body.
        if ((type == MoverType.PISTON || type == MoverType.SHULKER_BOX)
                && getSyncedIsIncapacitated()) return;
        // This is recorded only after the early returns, so a held ride move or a blocked push
        // does not count as a move this tick for finishOnSubLevels.
        movedTick = tickCount;
        GripComponent.moveThrough(this, () -> super.move(type, movement));
    }

    @Override
    public void absMoveTo(double x, double y, double z, float yRot, float xRot) {
        // With a held ride place the body stays where the rider's move started, whatever the target.
        if (ridePlace != null) {
            // The requested x, y and z are ignored here. Without a recorded start, the body keeps
            // its current position, and the start is used once and then cleared.
            Vec3 back = heldAt != null ? heldAt : position();
            heldAt = null;
            super.absMoveTo(back.x, back.y, back.z, yRot, xRot);
            return;
        }
        super.absMoveTo(x, y, z, yRot, xRot);
    }

    // Runs vanilla travel and records that it ran this tick.
    private void vanillaTravel(Vec3 travelVector) {
        vanillaTravelled = true;
        super.travel(travelVector);
    }

    // Vanilla travel run from the sub-level tail does not count as local control.
    @Override
    public boolean isControlledByLocalInstance() {
        return !travelTail && super.isControlledByLocalInstance();
    }

    /** True when sub-levels are present and this side moves the body itself. */
    private boolean drivesOnSubLevels() {
        return SubLevels.present() && !isPassenger() && isControlledByLocalInstance();
    }

    /**
     * Ends the tick on sub-levels: a grounded body that did not move this tick still falls,
     * vanilla travel runs if it did not already, the sub-level under the body and the body's
     * place on it are read, and a grounded body turns with that sub-level.
     */
    private void finishOnSubLevels() {
        boolean grounded = !isFlying() && getTransportMode() == TransportMode.GROUNDED
                && !getLocomotionOrchestrator().isTransitionActive();
        if (grounded && movedTick != tickCount) {
            move(MoverType.SELF, new Vec3(0D, WalkEngine.fall(0D), 0D));
        }
        if (!vanillaTravelled) {
            // The flag is reset in finally, so a throwing travel cannot leave
            // isControlledByLocalInstance reporting false afterwards.
            travelTail = true;
            try {
                super.travel(Vec3.ZERO);
            } finally {
                travelTail = false;
            }
        }
        // The sub-level is read only after the fall step and travel, so it matches the body's
        // final position this tick.
        subLevelUnder = SubLevels.under(this);
        subLevelPlace = SubLevels.plot(subLevelUnder, position());
        // Only a grounded body turns with the sub-level, so a flying or transitioning body keeps
        // its own facing.
        float turn = grounded ? SubLevels.turn(subLevelUnder) : 0F;
        if (turn != 0F) turnWithSubLevel(turn);
    }

    @Override
    public @Nullable Vec3 subLevelPlace() {
        return subLevelPlace;
    }

    // Takes the ride place sent for this body; a place too far from the body is dropped.
    public void acceptRidePlace(@Nullable Vec3 place) {
        if (level().isClientSide()) return;
        Vec3 world = place == null ? null : SubLevels.world(SubLevels.at(level(), place), place);
        // 256 is 16 blocks squared. A place whose world point is more than 16 blocks from the
        // body, or cannot be resolved, is dropped.
        boolean held = world != null && world.distanceToSqr(position()) <= RIDE_PLACE_REACH_SQR;
        ridePlace = held ? place : null;
        // A kept place keeps the pending start, and a dropped one clears it so absMoveTo stops
        // snapping back.
        if (!held) heldAt = null;
    }

    // On the server, while a player rides, the body is taken off sub-level tracking and kept
    // at the world position of its ride place.
    private void holdRidePlace() {
        if (level().isClientSide() || !(getControllingPassenger() instanceof Player)) return;
        // The body leaves tracking whenever a player drives, even before a ride place exists.
        SubLevels.forget(this);
        SubLevels.untrack(this);
        if (ridePlace == null) return;
        Vec3 at = SubLevels.world(SubLevels.at(level(), ridePlace), ridePlace);
        // When the place no longer resolves to a world point, the ride place and the pending start
        // are both dropped and the body stays where it is.
        if (at == null) {
            ridePlace = null;
            heldAt = null;
            return;
        }
        setPos(at);
    }

    // Hands the body between sub-level tracking and a rider: the client pins a body it does
    // not control, the server records a ride place when a player starts riding and resumes
    // tracking on that sub-level when the ride ends.
    private void handOverOnSubLevel() {
        boolean ridden = getControllingPassenger() instanceof Player;
        if (level().isClientSide()) {
            // The client pins only a body it does not drive. Clearing both fields afterwards means
            // the pin is applied once per reading.
            if (subLevelPlace == null || isControlledByLocalInstance()) return;
            SubLevels.pin(this, subLevelPlace);
            subLevelUnder = null;
            subLevelPlace = null;
        } else if (ridden && ridePlace == null) {
            // The ride place is recorded once per ride, when the first tick with a player rider
            // finds none.
            ridePlace = SubLevels.plot(SubLevels.under(this), position());
            SubLevels.untrack(this);
        } else if (!ridden && ridePlace != null) {
            // The sub-level is looked up before ridePlace is cleared, because the lookup needs
            // that place.
            Object subLevel = SubLevels.at(level(), ridePlace);
            ridePlace = null;
            heldAt = null;
            SubLevels.resume(this, subLevel);
            subLevelUnder = subLevel;
        }
    }

    // Once the server has sent a facing, the lerp targets are the sent ones.
    @Override
    public float lerpTargetYRot() {
        return facingSent ? (float) lerpYRot : super.lerpTargetYRot();
    }

    @Override
    public float lerpTargetXRot() {
        return facingSent ? (float) lerpXRot : super.lerpTargetXRot();
    }

    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        super.lerpTo(x, y, z, yRot, xRot, steps);
        // The flag is set after super.lerpTo has stored the targets that lerpTargetYRot and
        // lerpTargetXRot return.
        facingSent = true;
    }

    // The last-tick position, carried along by the sub-level under the body when there is one.
    private Vec3 groundOld = Vec3.ZERO;
    private static final float SUB_LEVEL_STEP_MARGIN = 0.125F;
    public static final double HOP_RISE = 2.0;
    private boolean hopLaunch;
    private boolean hopAirborne;
    private boolean leaping;
    private boolean boostFromFlight;
    private boolean hopFalling;
    private static final double PERCH_REACH = 3.0D;
    private static final double PERCH_HEIGHT_SHARE = 0.75D;
    private static final double SETTLE_REACH = 1.5D;
    private static final double SETTLE_CLEARANCE = 1.0E-3D;
    private static final int LANDING_RING_SAMPLES = 8;
    @org.jetbrains.annotations.Nullable
    private MoveIntent faunaIntent;
    private boolean mindTrigger;

    private void readGround() {
        Vec3 old = new Vec3(xo, yo, zo);
        // A flying body is not carried, so its old position stays as it was.
        groundRide = SubLevels.present() && !isFlying() ? SubLevels.ride(SubLevels.under(this), old) : null;
        groundOld = groundRide == null ? old : groundRide.apply(old);
    }

    public @Nullable UnaryOperator<Vec3> groundRide() {
        return groundRide;
    }

    public Vec3 groundOld() {
        return groundOld;
    }

    // Turns the body, and on the client its rider, back by the sub-level's turn.
    private void turnWithSubLevel(float degrees) {
        setYRot(getYRot() - degrees);
        yBodyRot -= degrees;
        yHeadRot -= degrees;
        // An unset facing stays NaN instead of being shifted.
        if (!Float.isNaN(bodyFacing)) bodyFacing -= degrees;
        // Only the client turns its local rider along with the body.
        if (level().isClientSide() && getControllingPassenger() instanceof Player rider) {
            rider.setYRot(rider.getYRot() - degrees);
            rider.yBodyRot -= degrees;
            rider.yHeadRot -= degrees;
        }
    }

    // With sub-levels present the body steps a little higher.
    @Override
    public float maxUpStep() {
        float step = super.maxUpStep();
        // For example, a base step of 0.6 becomes 0.725 on sub-levels.
        return SubLevels.present() ? step + SUB_LEVEL_STEP_MARGIN : step;
    }

    // Calls to every mind within the call's reach: fauna hear it directly, others through
    // their perception.
    private void call() {
        if (!(level() instanceof ServerLevel server)) return;
        // The call hold is set only when the call starts on the ground.
        if (onGround()) callHold = species().calls().hold();
        // The reach is twice the call loudness. For example, a loudness of 16 reaches minds within
        // 32 blocks.
        double reach = SenseTuning.LOUDNESS.get(SoundKind.CALL).floatValue() * 2.0F;
        Vec3 from = position();
        FaunaWorldEvents.forEachMindWithin(server, this, reach, mind -> {
            AnimalHandle listener = mind.handle();
            // Only fauna listeners classify the caller, and any other listener gets a null kind.
            Kind me = listener.entity() instanceof FaunaBase other ? other.kindOf(this) : null;
            HeardSound sound = new HeardSound(SoundKind.CALL, from, getUUID(), mind.age(),
                    (float) listener.bodyPosition().distanceTo(from), me);
            if (listener.entity() instanceof FaunaBase fauna) fauna.hear(sound);
            else mind.perception().deliver(listener, sound);
        });
    }

    /**
     * Settles the body on top of the given block, server-side and only while on the ground,
     * when the block has a collision shape, lies within reach and the body fits there.
     */
    @Override
    public boolean settleOn(BlockPos target) {
        if (level().isClientSide() || !onGround()) return false;
        VoxelShape shape = level().getBlockState(target).getCollisionShape(level(), target);
        if (shape.isEmpty()) return false;
        // The seat is centred on the block at the top of its collision shape. For example, a
        // bottom slab at y 64 gives a seat at y 64.5.
        Vec3 seat = new Vec3(target.getX() + 0.5D, target.getY() + shape.max(Direction.Axis.Y), target.getZ() + 0.5D);
        Vec3 step = seat.subtract(this.position());
        // The seat must lie within 1.5 blocks both horizontally and vertically.
        if (step.horizontalDistance() > SETTLE_REACH || Math.abs(step.y) > SETTLE_REACH) return false;
        // The box is lifted by 0.001, so resting contact with the seat's top face is not counted
        // as a collision.
        if (!level().noCollision(this, getBoundingBox().move(step).move(0D, SETTLE_CLEARANCE, 0D)))
            return false;
        setPos(seat);
        // Velocity is cleared so leftover motion does not carry the body off the seat.
        this.setDeltaMovement(Vec3.ZERO);
        return true;
    }

    // Perches on the owner's shoulder when both are free to and the owner is close enough.
    @Override
    public boolean perchOn(UUID owner) {
        if (level().isClientSide() || !profile.canPerch) return false;
        Player player = level().getPlayerByUUID(owner);
        if (player == null || !isOwnedBy(player)) return false;
        if (!player.getPassengers().isEmpty()) return false;
        if (isPassenger() || isVehicle() || !onGround() || isInWater()) return false;
        // The reach grows with body width. For example, a width of 0.5 allows perching from 3.5
        // blocks.
        if (distanceTo(player) > PERCH_REACH + getBbWidth()) return false;
        if (mustLeavePerch(player)) return false;
        // Forcing the ride still passes through the boarding check in startRiding.
        if (!startRiding(player, true)) return false;
        // The passenger packet goes to the owner as well as to tracking players, so the owner's
        // own client sees the perch.
        tellOwnerItsPassengers(player);
        return true;
    }

    @Override
    public boolean perched() {
        return getVehicle() instanceof Player;
    }

    @Override
    public boolean startRiding(Entity vehicle, boolean force) {
        return Vehicles.mayBoard(this, vehicle, boardingCooldown) && super.startRiding(vehicle, force);
    }

    @Override
    public void leavePerch() {
        if (!(getVehicle() instanceof Player owner)) return;
        stopRiding();
        tellOwnerItsPassengers(owner);
    }

    public void beckon(Player player) {
        FaunaMind mind = faunaMind();
        if (mind != null) mind.perception().post(this, new Beckoned(player.getUUID()));
    }

    public void urge(Player owner, Entity target, boolean calm) {
        FaunaMind mind = faunaMind();
        if (mind == null || level().isClientSide()) return;
        mind.perception().deliver(this,
                new Urged(owner.getUUID(), target.getUUID(), kindOfAttacker(target), target.position(), calm,
                        mind.age()));
    }

    // Conditions in which a perched body may not stay on, or get onto, its owner.
    private boolean mustLeavePerch(Player owner) {
        return !owner.isAlive() || owner.isSpectator() || owner.isPassenger() || owner.isInWater()
                || owner.isInPowderSnow || owner.isSleeping() || owner.getAbilities().flying || owner.isFallFlying()
                || owner.isAutoSpinAttack() || owner.hurtTime > 0 || hurtTime > 0;
    }

    // Sets down every pet perched on the owner; true if any was set down.
    public static boolean setDownPet(Player owner) {
        boolean any = false;
        // The list is copied because leavePerch changes the owner's passengers during the loop.
        for (Entity passenger : List.copyOf(owner.getPassengers())) {
            if (passenger instanceof FaunaBase pet && pet.perched() && pet.isOwnedBy(owner)) {
                pet.leavePerch();
                any = true;
            }
        }
        return any;
    }

    public void releaseToWild() {
        if (level().isClientSide()) return;
        UUID was = getOwnerUUID();
        // A body with no owner is left untouched.
        if (was == null) return;
        letGoOfOwner();
        // The free stance is forced before the owner is cleared. The old owner's UUID was captured
        // first, so the mind and onOwnerChanged can still name it.
        componentRegistry.get(CommandComponent.class).setCommandForced(Stance.FREE, Stance.FREE.defaultModifier());
        setOwnerUUID(null);
        setTame(false);
        FaunaMind mind = faunaMind();
        if (mind != null) mind.knowledge().letGo(was);
        onOwnerChanged(was, null);
    }

    public void transferTo(Player newOwner) {
        if (level().isClientSide()) return;
        UUID was = getOwnerUUID();
        // Nothing happens when the body has no owner or the new owner already owns it. The tame
        // state and the command are kept on transfer.
        if (was == null || was.equals(newOwner.getUUID())) return;
        letGoOfOwner();
        setOwnerUUID(newOwner.getUUID());
        onOwnerChanged(was, newOwner.getUUID());
    }

    private void letGoOfOwner() {
        leavePerch();
        ejectPassengers();
    }

    protected void onOwnerChanged(UUID was, @org.jetbrains.annotations.Nullable UUID now) {}

    @Override
    public void rideTick() {
        super.rideTick();
        if (getVehicle() instanceof Player owner) {
            seatOnShoulder(owner);
            // Only the server decides whether a perch ends, while both sides seat the body.
            if (!level().isClientSide() && mustLeavePerch(owner)) leavePerch();
            return;
        }
        Vehicles.leaveAtWill(this, faunaIntent);
    }

    // Places the body on the owner's right shoulder, or the left one when the right is taken.
    private void seatOnShoulder(Player owner) {
        double side = owner.getShoulderEntityLeft().isEmpty() ? 1.0D : -1.0D;
        // The sideways offset is half the two widths added together. For example, an owner 0.6
        // wide and a pet 0.4 wide give 0.5.
        double lateral = side * (owner.getBbWidth() + getBbWidth()) * 0.5D;
        // This converts degrees to radians.
        float yaw = owner.yBodyRot * 0.017453292F;
        // The body sits at three quarters of the owner's height. For example, a height of 1.8
        // gives 1.35 above the feet.
        setPos(owner.getX() + Mth.cos(yaw) * lateral, owner.getY() + owner.getBbHeight() * PERCH_HEIGHT_SHARE,
                owner.getZ() + Mth.sin(yaw) * lateral);
        setYRot(owner.yBodyRot);
        yBodyRot = owner.yBodyRot;
    }

    // Sends the owner's passenger list to the owner's own client.
    private static void tellOwnerItsPassengers(Player owner) {
        if (owner instanceof ServerPlayer player)
            player.serverLevel().getChunkSource().broadcastAndSend(player, new ClientboundSetPassengersPacket(owner));
    }

    @Override
    public boolean isInWall() {
        // A perched body overlaps its owner, so it is not treated as stuck in a wall.
        return !perched() && super.isInWall();
    }

    public boolean canRiderInteract() {
        return perched();
    }

    public boolean hopping() {
        return hopAirborne;
    }

    @Override
    public double hopHeight() {
        return profile.canJump ? HOP_RISE : 0D;
    }

    @Override
    public boolean hop(double rise) {
        // A hop may ask for up to 0.125 above the hop height. For example, it may ask for 2.125
        // when the hop height is 2.0.
        if (hopHeight() <= 0D || !onGround() || rise > hopHeight() + 0.125D) return false;
        Vec3 velocity = getDeltaMovement();
        setDeltaMovement(velocity.x, WalkEngine.hopSpeed(rise), velocity.z);
        hasImpulse = true;
        hopLaunch = true;
        hopAirborne = true;
        leaping = false;
        hopFalling = false;
        express(ExpressionKey.body(ExpressionKey.Body.HOP_BEGIN));
        return true;
    }

    // A full-height hop toward a mark (the living target if found, else the given point),
    // refused when the run beyond the body's bite reach is longer than a leap can carry.
    @Override
    public boolean leap(@Nullable UUID target, Vec3 at) {
        if (hopHeight() <= 0D || !onGround()) return false;
        Vec3 mark = at;
        if (target != null && level() instanceof ServerLevel server
                && server.getEntity(target) instanceof LivingEntity prey && prey.isAlive())
            mark = prey.position();
        Vec3 flat = new Vec3(mark.x - getX(), 0.0D, mark.z - getZ());
        double distance = flat.length();
        Vec3 jaws = CombatReach.biteOrigin(this, mark);
        // The carry is the run left after the bite reach, and never less than zero. For example, a
        // mark 5 blocks away with the bite origin 1.5 blocks out gives a carry of 3.5.
        double carry = distance - Math.min(distance, Math.hypot(jaws.x - getX(), jaws.z - getZ()));
        if (carry > WalkEngine.leapReach(hopHeight())) return false;
        double rise = WalkEngine.hopSpeed(hopHeight());
        // The horizontal speed spreads the carry over the airtime. For example, a carry of 3.5
        // over 10 air ticks gives 0.35 per tick. A mark straight above or below gives no
        // horizontal push.
        Vec3 along = distance < 1.0E-6D ? Vec3.ZERO
                : flat.scale(carry / distance / WalkEngine.airTicks(rise));
        setDeltaMovement(along.x, rise, along.z);
        if (flat.lengthSqr() >= 1.0E-6D) {
            // This turns the flat heading into yaw degrees, which is why 90 is subtracted.
            setYRot((float) (Mth.atan2(flat.z, flat.x) * 57.2957763671875D) - 90.0F);
            yBodyRot = getYRot();
        }
        hasImpulse = true;
        hopLaunch = true;
        hopAirborne = true;
        leaping = true;
        hopFalling = false;
        express(ExpressionKey.body(ExpressionKey.Body.HOP_BEGIN));
        return true;
    }

    @Override
    public double groundHeightNear(Vec3 point, double fromY, double maxRise) {
        return worldSense().groundHeightNear(point, fromY, maxRise);
    }

    @Override
    public @org.jetbrains.annotations.Nullable BlockPos findStandableNear(BlockPos approx) {
        // A body that swims but cannot walk looks for water instead.
        if (!profile.hasMode(LocomotionMode.WALK) && profile.hasMode(LocomotionMode.SWIM))
            return worldSense().findSwimmableNear(approx, profile.hasMode(LocomotionMode.DIVE));
        return worldSense().findStandableNear(approx);
    }

    @Override
    public BlockPos findSwimmableNear(BlockPos approx) {
        // This returns null when the body cannot swim.
        return profile.hasMode(LocomotionMode.SWIM)
                ? worldSense().findSwimmableNear(approx, false)
                : null;
    }

    // On the ground the stat sheet's turn rate, in air or water the flight turn rate; at least 1.
    @Override
    public double turnRateDegrees(double speedPerTick) {
        var mode = currentMode();
        // Any mode other than air or water uses the ground turn rate. Both rates are floored at 1
        // degree per tick, and a negative speed counts as 0.
        if (mode != MoveMode.AIR && mode != MoveMode.WATER)
            return Math.max(1.0D, getStatSheet().groundTurn());
        return Math.max(1.0D, FlightEngine.maxTurnSpeed(this, Math.max(0.0D, speedPerTick)));
    }

    // The share of top flying speed below which the body stalls.
    @Override
    public float stallFraction() {
        double cruise = this.getAttributeValue(Attributes.FLYING_SPEED);
        // The threshold is 0.15 as a float. At or below it, the whole speed range counts as a
        // stall. Otherwise the share is 0.15 divided by cruise, so a cruise of 0.3 gives 0.5.
        if (cruise <= 0.15000000596046448D)
            return 1.0f;
        return (float) (0.15000000596046448D / cruise);
    }

    @Override
    public double airGapBelow(Vec3 point) {
        return worldSense().airGapBelow(point);
    }

    @Override
    public boolean overWater(Vec3 point) {
        return worldSense().overWater(point);
    }

    @Override
    public double landHeightUnder(Vec3 point) {
        // This is the top motion-blocking height of the column, ignoring leaves.
        return serverLevel().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                Mth.floor(point.x), Mth.floor(point.z));
    }

    // Open air below the point, down to upTo: the column is scanned downward for the first
    // block with a collision shape or fluid.
    @Override
    public double airUnder(Vec3 point, double upTo) {
        Level level = super.level();
        int x = Mth.floor(point.x);
        int z = Mth.floor(point.z);
        int top = Mth.floor(point.y);
        int bottom = Mth.floor(point.y - upTo);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // The scan includes the cell holding the point and the cell at point.y minus upTo.
        for (int y = top; y >= bottom; y--) {
            cursor.set(x, y, z);
            if (!level.getBlockState(cursor).getCollisionShape(level, cursor).isEmpty()
                    || !level.getFluidState(cursor).isEmpty())
                return Math.max(0.0D, Math.min(upTo, point.y - (y + 1)));
        }
        // If no block or fluid is found down to the bottom cell, the whole range counts as open
        // air.
        return upTo;
    }

}
