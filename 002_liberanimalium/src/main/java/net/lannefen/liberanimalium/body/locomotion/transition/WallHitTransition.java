package net.lannefen.liberanimalium.body.locomotion.transition;

import net.lannefen.liberanimalium.body.BodyPlans;
import net.lannefen.liberanimalium.body.locomotion.LocomotionMode;
import net.lannefen.liberanimalium.body.locomotion.RideTuning;
import net.lannefen.liberanimalium.body.locomotion.WallHit;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.FaunaFlightRotationComponent;
import net.lannefen.liberanimalium.chassis.component.RiderInputComponent;
import net.lannefen.liberanimalium.fauna.api.PoseFlag;
import net.lannefen.liberanimalium.network.ControlMessageThrottleSync;
import net.lannefen.liberanimalium.network.ControlMessageWallHit;
import net.lannefen.liberanimalium.network.FaunaNetwork;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/**
 * The WALL_HIT transition, in sequence:
 *
 * <ol>
 *   <li><b>held</b>: the body is frozen for the host's push-off hold ticks.
 *   <li><b>push-off</b>: a launch choice is taken from the forced choice or the rider's input, and the body
 *       is moved along the launch velocity while turning toward the launch heading.
 * </ol>
 *
 * <p>While the flight rotation component is rolling, the heading is commanded through it instead of
 * being turned here. Throttle is zeroed at the start of the hold and set for the launch choice at the push-off.
 */
public class WallHitTransition implements TransitionPrimitive {

    /** Hold ticks left before the push-off. */
    private int holdTicks;

    /** The full hold the current hit serves. */
    private int holdTotal;

    /** Push-off ticks elapsed. */
    private int pushTicks;

    /** Whether the hold is spent and the launch vector is committed. */
    private boolean pushing;

    /** The launch choice taken at the push-off. */
    private WallHit.Choice choice = WallHit.Choice.NONE;

    /** The launch velocity applied each push tick. */
    private Vec3 launch = Vec3.ZERO;

    /** The heading the push-off turns toward. */
    private float targetYaw;

    /** Tick count when the transition last ended. */
    private int ejectedAt = Integer.MIN_VALUE;

    /** Whether the transition ended within the eject grace window. */
    public boolean ejectGrace(final FaunaBase body) {
        // The sentinel check comes first because subtracting Integer.MIN_VALUE from the tick count
        // would overflow.
        return this.ejectedAt != Integer.MIN_VALUE && body.tickCount - this.ejectedAt < RideTuning.ejectGraceTicks(body);
    }

    /** Arming staged before {@code begin} runs. */
    private Vec3 impact = Vec3.ZERO;
    private float severity;

    /**
     * Launch choice forced by {@link #arm(Vec3, float, WallHit.Choice)}; when null the rider's input chooses.
     */
    private net.lannefen.liberanimalium.body.locomotion.WallHit.Choice forcedChoice;

    /** Arms the transition with an impact and severity, letting the rider's input choose. */
    public void arm(final Vec3 impact, final float severity) {
        // A null forced choice means the rider's strafe and forward input pick the launch at
        // push-off.
        arm(impact, severity, null);
    }

    /** Arms the transition with an impact, severity and an optional forced launch choice. */
    public void arm(final Vec3 impact, final float severity,
            final net.lannefen.liberanimalium.body.locomotion.WallHit.Choice forced) {
        this.impact = impact;
        this.severity = severity;
        this.forcedChoice = forced;
    }

    public int holdTicks() { return this.holdTicks; }

    public int holdTotal() { return this.holdTotal; }

    public float severity() { return this.severity; }

    public boolean pushing() { return this.pushing; }

    public net.lannefen.liberanimalium.body.locomotion.WallHit.Choice choice() { return this.choice; }

    /** Launch heading the push-off turns toward, degrees. */
    public float targetYaw() { return this.targetYaw; }

    @Override
    public boolean precondition(final FaunaBase body) {
        // Reads only the staged impact; end() resets it to zero, so begin sees whatever arm stages
        // after the last hit.
        return WallHit.isHit(this.impact);
    }

    @Override
    public boolean ownsPhysics() {
        return true;
    }

    @Override
    public boolean ownsAttitude() {
        return true;
    }

    @Override
    public void begin(final FaunaBase body) {
        // The full hold is kept next to the countdown so readers can tell how far the hold has
        // run.
        this.holdTotal = BodyPlans.pushOffTicks(body.animSpeciesId());
        this.holdTicks = this.holdTotal;
        this.pushTicks = 0;
        this.pushing = false;
        this.choice = net.lannefen.liberanimalium.body.locomotion.WallHit.Choice.NONE;
        this.launch = Vec3.ZERO;
        this.targetYaw = body.getYRot();

        // zero the throttle and drop any cruise request
        writeThrottle(body, 0.0F);
        final RiderInputComponent kit = body.componentRegistry.get(RiderInputComponent.class);
        if (kit != null) kit.setCruiseRequested(false);

        // Only the locally controlling client predicts the pose and notifies the server, so the
        // message is sent once per hit.
        if (body.level().isClientSide() && body.isControlledByLocalInstance()) {
            body.predictFaunaPose(PoseFlag.WALL_HIT, true);
            FaunaNetwork.sendToServer(new ControlMessageWallHit(this.severity));
        }
    }

    @Override
    public boolean tick(final FaunaBase body) {
        // Each hold tick freezes the body: a hold of N ticks freezes N ticks, and a hold of 0
        // pushes on the first tick.
        if (this.holdTicks > 0) {
            this.holdTicks--;
            body.setDeltaMovement(Vec3.ZERO);
            return false;
        }

        // First push tick: commit the launch choice, heading, velocity and throttle
        if (!this.pushing) {
            // Setting the flag first makes the launch commit happen exactly once per hit.
            this.pushing = true;
            if (this.forcedChoice != null) {
                this.choice = this.forcedChoice;
            } else {
                final RiderInputComponent kit =
                        body.componentRegistry.get(RiderInputComponent.class);
                // Without a rider input component, the launch choice falls back to NONE.
                this.choice = kit == null ? net.lannefen.liberanimalium.body.locomotion.WallHit.Choice.NONE
                        : net.lannefen.liberanimalium.body.locomotion.WallHit.choose(
                                kit.getStrafe(), kit.getForward());
            }
            // The heading is resolved before the velocity because the launch velocity is built
            // along it.
            this.targetYaw = net.lannefen.liberanimalium.body.locomotion.WallHit.launchHeading(
                    body, this.impact, this.choice, body.getYRot());
            final double aerialSpeed = body.getAttributeValue(Attributes.FLYING_SPEED);
            this.launch = net.lannefen.liberanimalium.body.locomotion.WallHit.launchVelocity(
                    body, this.choice, this.targetYaw, aerialSpeed);
            writeThrottle(body, net.lannefen.liberanimalium.body.locomotion.WallHit.launchThrottle(
                    body, this.choice));

            // A rolling body gets its heading commanded instead of turned here
            final FaunaFlightRotationComponent rot =
                    body.componentRegistry.get(FaunaFlightRotationComponent.class);
            if (rot != null && rot.isRolling()) {
                rot.commandHeading(this.targetYaw);
            }
        }

        body.setDeltaMovement(this.launch);
        // A zero launch vector skips the move but still turns the body.
        if (this.launch.lengthSqr() > 0.0) {
            body.move(MoverType.SELF, body.getDeltaMovement());
        }

        turn(body, this.targetYaw);

        this.pushTicks++;
        // The push length comes from ride tuning, not from the hold. A push count of 0 or less
        // ends after the first push tick.
        final boolean done = this.pushTicks >= RideTuning.pushOffTicks(body);
        // Unwinding here means a completed hit needs no separate interrupt.
        if (done) end(body);
        return done;
    }

    /** Turns the body, its head and the controlling rider toward {@code targetYaw}; skipped while rolling. */
    private static void turn(final FaunaBase body, final float targetYaw) {
        final FaunaFlightRotationComponent rot =
                body.componentRegistry.get(FaunaFlightRotationComponent.class);
        if (rot != null && rot.isRolling()) return;

        final float yaw = net.lannefen.liberanimalium.body.locomotion.WallHit.turnToward(
                body.getYRot(), targetYaw, RideTuning.pushTurnRate(body));
        // Wrapping takes the short way round, e.g. a raw delta of 350 degrees becomes -10.
        final float applied = Mth.wrapDegrees(yaw - body.getYRot());

        body.setYRot(body.getYRot() + applied);
        // The previous-tick values shift by the same delta, so render interpolation does not sweep
        // across the turn.
        body.yRotO += applied;

        body.yBodyRot = body.getYRot();
        body.yBodyRotO += applied;
        body.yHeadRot = body.getYRot();
        body.yHeadRotO += applied;

        // bring the rider's yaw onto the body's
        final LivingEntity rider = body.getControllingPassenger();
        if (rider != null) {
            // The rider is snapped fully onto the body's yaw, the short way, instead of being
            // turned at the push rate.
            final float riderApplied = Mth.wrapDegrees(body.getYRot() - rider.getYRot());
            rider.setYRot(rider.getYRot() + riderApplied);
            rider.yRotO += riderApplied;
        }
    }

    @Override
    public void interrupt(final FaunaBase body) {
        end(body);
    }

    /** Shared unwind for completion and interruption. */
    private void end(final FaunaBase body) {
        // Stamped on both completion and interrupt, so the eject grace window opens either way.
        this.ejectedAt = body.tickCount;
        this.impact = Vec3.ZERO;
        this.launch = Vec3.ZERO;
        this.forcedChoice = null;

        // a commanded heading must not linger into the next roll
        final FaunaFlightRotationComponent rot =
                body.componentRegistry.get(FaunaFlightRotationComponent.class);
        // Cleared even when not rolling, since a heading may have been commanded at push-off.
        if (rot != null) rot.clearCommandedHeading();

        if (body.level().isClientSide() && body.isControlledByLocalInstance()) {
            body.predictFaunaPose(PoseFlag.WALL_HIT, false);
        }
    }

    /** Sets the throttle level, clears accelerate/decelerate, and syncs it to the server from the local rider. */
    private static void writeThrottle(final FaunaBase body, final float level) {
        body.setThrottleLevel(level);
        body.setAccelerating(false);
        body.setDecelerating(false);
        if (body.level().isClientSide() && body.isControlledByLocalInstance()) {
            // The sync carries the accelerate and decelerate flags as false, matching the local
            // reset above.
            FaunaNetwork.sendToServer(new ControlMessageThrottleSync(level, false, false));
        }
    }

    @Override
    public String animSignal() {
        return "WALL_HIT";
    }

    @Override
    public LocomotionMode fallbackMode() {
        return LocomotionMode.FLY;
    }
}
