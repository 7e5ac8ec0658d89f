package net.lannefen.liberanimalium.body.locomotion;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.anim.rig.Footing;
import net.lannefen.liberanimalium.anim.rig.GroundOracle;
import net.lannefen.liberanimalium.anim.rig.LevelGroundOracle;
import net.lannefen.liberanimalium.body.physics.PhysicsSheet;
import net.lannefen.liberanimalium.body.stats.FaunaStatSheet;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.FaunaFlightRotationComponent;
import net.lannefen.liberanimalium.ride.flight.rotation.FaunaRotationModifiers;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The climb mode engine: a body held against a wall or ceiling, walking
 * along it in a frame turned towards the surface normal.
 */
public class ClimbEngine implements ModeEngine {

    /** Forward input above which pressing into a wall may start a climb. */
    static final float ENTER_PUSH = 0.5f;

    /** Gap at or below which the body counts as touching the face. */
    static final double CONTACT = 0.001d;

    /** Gap within which the footing counts as on the ground. */
    static final double STANDS = 0.0625d;

    static final double STEP_GAIN = 0.5d;
    private static final double MARCH = 0.125d;

    /**
     * Sentinel far below any real tick, so every "within one tick" check against it is false until
     * that tick is first recorded.
     */
    private static final int NEVER = -100;

    private FaunaBase body;

    // --- the shared creature frame --------------------------------------
    /** The surface frame, turned towards the face normal. */
    private final Quaternionf frame = new Quaternionf();
    private final Quaternionf prevFrame = new Quaternionf();
    /** The creature's attitude: {@link #frame} carrying the heading. */
    private final Quaternionf attitude = new Quaternionf();
    private final Quaternionf prevAttitude = new Quaternionf();
    /** Yaw in the frame's tangent basis. */
    private float heading;
    /** The player's look relative to the frame. */
    private final Quaternionf view = new Quaternionf();
    private float pace;

    /**
     * Last tick this engine stepped or was claimed; owned() extends this by one tick of grace.
     */
    private int ownedTick = NEVER;
    /** Last tick this engine followed rotation it did not steer. */
    private int followedTick = NEVER;
    /** Keeps holding without a rider; cleared on release. */
    private boolean pinned;
    /** This tick's surface search. */
    private SurfaceField.Reading reading = SurfaceField.NONE;

    // --- the settle shell -----------------------------------------------
    /** The level space the footing is carried in while climbing. */
    private final LevelSpace space = new LevelSpace();
    private int stoodTick = NEVER;

    /** The ride handed off at exit, valid for one tick (see {@link #leftRide()}). */
    @Nullable
    private UnaryOperator<Vec3> left;
    private int leftTick = NEVER;

    @Override
    public void onAttach(FaunaBase host) {
        this.body = host;
    }

    @Override
    public LocomotionMode mode() {
        return LocomotionMode.CLIMB;
    }

    // --- the shared attitude --------------------------------------------

    /** The creature's attitude interpolated between ticks; plain world yaw
     *  when the engine neither owns nor follows the body. */
    public Quaternionf attitude(float partialTick) {
        // One missed follow tick is tolerated; after two, the stored attitude is stale and plain
        // world yaw is used instead.
        if (!owned() && body.tickCount - followedTick > 1) {
            return SurfaceFrame.body(new Quaternionf(), body.getYRot());
        }
        return new Quaternionf(prevAttitude)
                .slerp(attitude, partialTick);
    }

    public Quaternionf look(float partialTick) {
        // The look rides the interpolated frame.
        return new Quaternionf(prevFrame)
                .slerp(frame, partialTick)
                .mul(view);
    }

    /** Mouse motion in degrees: yaw about the frame's vertical, then pitch. */
    public void turnLook(float yaw, float pitch) {
        view.rotateY(-yaw * Mth.DEG_TO_RAD)
            .rotateX(-pitch * Mth.DEG_TO_RAD)
            .normalize();
    }

    /** Eases the look's tilt back towards level over {@code seconds}. */
    public void levelLook(float seconds) {
        // The share 1 - e^(-rate·seconds) does not depend on how the time is split into steps;
        // rate 2 over 0.05 s removes about 9.5% of the tilt.
        view.set(SurfaceFrame.levelled(view, (float) (1d - Math.exp(-lookLevelRate() * seconds))));
    }

    /**
     * The rider's look re-expressed relative to the body's attitude, as
     * yaw and pitch degrees.
     */
    public float[] lookFromBody(float normalYaw, float normalPitch) {
        Vector3f toLook = attitude(1.0f).transformInverse(
                SurfaceFrame.forward(SurfaceFrame.look(new Quaternionf(), normalYaw, normalPitch)));
        return new float[] {
                Mth.wrapDegrees(SurfaceFrame.yawOf(toLook, 180.0f) - 180.0f),
                SurfaceFrame.pitchOf(toLook)
        };
    }

    /** How fast the look re-levels, from the flight auto-level roll rate. */
    private double lookLevelRate() {
        PhysicsSheet sheet = PhysicsSheet.of(body);
        PhysicsSheet.Attitude attitude = sheet.attitude();
        return sheet.flight().autoLevelRoll() * FaunaRotationModifiers.rollLevelFactor(attitude, 0d)
                * attitude.rollAuthorityHover();
    }

    /** The look's yaw relative to the heading. */
    public float headTurn() {
        // Forward is -Z in the view's own space.
        Vector3f aim = view.transform(new Vector3f(0f, 0f, -1f));
        return Mth.wrapDegrees(SurfaceFrame.yawOf(aim, heading) - heading);
    }

    /** How far the body centre rides off the contact point, along the frame's up. */
    public double standOff(float partialTick) {
        return SurfaceFrame.standOff(SurfaceFrame.up(attitude(partialTick)),
                body.getBbWidth(), body.getBbHeight());
    }

    public boolean owned() {
        // Ownership lasts through the following tick: claimed at tick 40, still owned at 41, not
        // at 42.
        return body.tickCount - ownedTick <= 1;
    }

    /** {@link #owned()} and it stepped <i>this</i> tick. */
    public boolean movedThisTick() {
        return ownedTick == body.tickCount;
    }

    public boolean attached() {
        return reading.held();
    }

    /** This tick's surface read; undirected when nothing is near. */
    public SurfaceField.Reading reading() {
        return reading;
    }

    /** Whether the body keeps holding on without a rider. */
    public boolean pinned() {
        return pinned;
    }

    public void pin(boolean hold) {
        pinned = hold;
    }

    /** Takes ownership of the climb for this tick. */
    public void takeHold(@Nullable LivingEntity rider) {
        own(rider);
    }

    /** The world direction the rider's look asks for. */
    public Vector3f askedDirection(LivingEntity rider) {
        own(rider);
        Vector3f look = SurfaceFrame.forward(new Quaternionf(frame).mul(view));
        return look;
    }

    // --- statics for the sibling engines --------------------------------

    /** This body's climb engine while a local rider steers it, or {@code null}. */
    @Nullable
    public static ClimbEngine lookOf(FaunaBase body) {
        // Only a climbing body steered by a local rider exposes its look; every other case returns
        // null.
        if (!body.isClimbing() || !body.steeredByRider() || !body.isControlledByLocalInstance()) {
            return null;
        }
        ClimbEngine climb = body.componentRegistry.get(ClimbEngine.class);
        return climb != null && climb.owned() ? climb : null;
    }

    /** Reads the block surfaces around the body within {@code reach}. */
    public static SurfaceField.Reading read(FaunaBase body, double reach) {
        AABB box = body.getBoundingBox();
        List<AABB> boxes = new ArrayList<>();
        // Inflating by reach gathers faces on every side, ceilings and floors included.
        for (VoxelShape shape : body.level().getBlockCollisions(body, box.inflate(reach))) {
            boxes.addAll(shape.toAabbs());
        }
        return SurfaceField.read(box, boxes, reach);
    }

    /** Whether pushing forward into a steep enough face should start a climb. */
    public static boolean reachesFor(FaunaBase body, float forward) {
        // The push must exceed ENTER_PUSH strictly, and a minor horizontal collision never starts
        // a climb.
        if (forward <= ENTER_PUSH || !body.horizontalCollision || body.minorHorizontalCollision
                || !body.isModeAvailable(LocomotionMode.CLIMB)) {
            return false;
        }
        PhysicsSheet.Climb climb = PhysicsSheet.of(body).climb();
        SurfaceField.Reading reading = read(body, climb.reach());
        // Only a directed reading steeper than the exit angle qualifies: with exitAngle 45, a wall
        // (normal y 0) starts a climb but a floor (y 1) does not.
        return reading.directed() && reading.normal().y < level(climb);
    }

    /** Normal y at or above which a face counts as level. */
    private static double level(PhysicsSheet.Climb climb) {
        // Example: exitAngle 30 gives 0.866, so faces tilted less than 30 degrees from level count
        // as level.
        return Math.cos(Math.toRadians(climb.exitAngle()));
    }

    // --- the step -------------------------------------------------------

    @Override
    public void tick(SteeringIntent intent) {
        FaunaStatSheet stats = body.getStatSheet();
        PhysicsSheet sheet = PhysicsSheet.of(body);
        PhysicsSheet.Climb climb = sheet.climb();
        LivingEntity passenger = body.steeredByRider() ? body.getControllingPassenger() : null;
        // Missing stats or climb data ends the climb the same way as losing the wall.
        if (stats == null || climb == null || !body.isModeAvailable(LocomotionMode.CLIMB)) {
            letGo();
            return;
        }
        // Ownership is taken before the frame is read, since gaining it may reseat the frame and
        // heading.
        own(passenger);
        reading = read(body, climb.reach());
        // Without a rider the body only keeps climbing while pinned.
        if (!reading.held() || passenger == null && !pinned) {
            letGo();
            return;
        }
        Vector3f up = SurfaceFrame.up(frame);
        // With no clear normal, the current frame up is kept, so the frame does not turn this
        // tick.
        Vec3 facing = reading.directed() ? reading.normal() : new Vec3(up.x, up.y, up.z);
        if (passenger != null && body.isBoosting()) {
            pushOff(facing, climb);
            return;
        }
        // Stored before turning, so interpolation spans exactly this tick's turn.
        prevFrame.set(frame);
        frame.set(SurfaceFrame.turnToward(frame, facing, climb.frameRate()));
        float steer = passenger != null
                ? SurfaceFrame.localYaw(frame,
                        Vec3.directionFromRotation(intent.pitchTarget(), intent.yawTarget()), heading)
                : heading;
        // Turning eases against a speed ceiling of twice the ground speed.
        float ceiling = stats.groundSpeed() * 2f;
        heading += WalkEngine.computeYawTurnAmount(heading, steer, stats.groundTurn(),
                body.getDeltaMovement().length(), ceiling);
        prevAttitude.set(attitude);
        attitude.set(SurfaceFrame.body(frame, heading));
        float forward = passenger != null ? intent.forward() : 0f;
        // Top speed scales with climb proficiency and the face's incline.
        PhysicsSheet.Ground ground = sheet.ground();
        float surface = stats.groundSpeed()
                * body.profile().proficiency(LocomotionMode.CLIMB)
                * SurfaceFrame.speedShare(SurfaceFrame.incline(SurfaceFrame.up(frame)), climb.speed(),
                        climb.ceilingSpeed());
        float gait = WalkEngine.gaitTop(surface, passenger != null, intent.sprint(), forward);
        float turnRate = WalkEngine.turnCut(gait, Math.abs(Mth.wrapDegrees(steer - heading)),
                ground.turnSpeedCoupling());
        pace = WalkEngine.pace(pace, forward, turnRate, WalkEngine.rampStep(gait, ground.accelTime() * stats.inertia()));
        // Strafe is cut by the same turn factor as forward pace, then scaled to 55%.
        float strafe = passenger != null ? intent.strafe() * turnRate * 0.55f : 0f;
        // Forward is flattened onto the face; side is the cross product of the normal and forward,
        // so it also lies on the face.
        Vec3 ahead = onFace(SurfaceFrame.forward(attitude), facing);
        Vec3 side = facing.cross(ahead);
        Vec3 wanted = ahead.scale(pace).add(side.scale(strafe));
        Vec3 moving = body.getDeltaMovement();
        // Only the along-face part of the current velocity is blended; the part along the normal
        // is dropped.
        Vec3 along = moving.subtract(facing.scale(moving.dot(facing)));
        double grip = ground.response() / stats.inertia();
        Vec3 onward = along.add(wanted.subtract(along).scale(WalkEngine.inertiaShare(grip, wanted.dot(along), along.length())));
        // Stepping over lips is tried only while touching the face.
        boolean cling = reading.gap() <= CONTACT;
        Vec3 stepped = cling ? overStep(onward, facing, body.maxUpStep()) : null;
        if (stepped != null) {
            // Over the lip: move by the fitted step and keep the velocity.
            body.setPos(body.position().add(stepped));
            // The fitted step has already placed the body, so move() is skipped this tick.
            body.setDeltaMovement(onward);
        } else {
            // Plain advance along the face, pulled towards it when there is a gap.
            Vec3 motion = cling ? onward
                    : onward.subtract(facing.scale(Math.min(climb.stick(), reading.gap())));
            body.setDeltaMovement(motion);
            body.move(MoverType.SELF, motion);
        }
        // Clinging never builds up fall distance.
        body.resetFallDistance();
        publishAngles();
        // Leave through the top once both the face and the frame are level.
        double level = level(climb);
        // Requiring the frame to be level as well keeps the body from leaving while it is still
        // turning over the top.
        if (cling && facing.y >= level && SurfaceFrame.up(frame).y >= level) {
            pinned = false;
            // leave() runs before the mode change, so the ride hand-off is stamped on this tick.
            leave();
            body.getLocomotionOrchestrator().requestMode(body.restingMode(), ModeChangeCause.CLIMB_OFF);
            WalkEngine walk = body.componentRegistry.get(WalkEngine.class);
            if (walk != null) {
                walk.takeOver();
            }
            return;
        }
        settle(heading);
    }

    /** Tracks the surface from the body's own rotation when this engine does not steer it. */
    public void follow() {
        PhysicsSheet.Climb climb = PhysicsSheet.of(body).climb();
        if (climb == null) {
            return;
        }
        // Computed before followedTick is updated; afterwards it could never be true.
        boolean cut = body.tickCount - followedTick > 1 && !owned();
        followedTick = body.tickCount;
        reading = read(body, climb.reach());
        Vec3 dir = Vec3.directionFromRotation(body.getXRot(), body.getYRot());
        Vector3f aim = new Vector3f((float) dir.x, (float) dir.y, (float) dir.z);
        if (cut) {
            // After a break, the stored frame is stale, so the frame restarts from identity with
            // the aim taken from the body's rotation.
            frame.identity();
            attitude.set(SurfaceFrame.fromAxes(SurfaceFrame.up(frame), aim, attitude));
        }
        prevFrame.set(frame);
        if (reading.directed()) {
            frame.set(SurfaceFrame.turnToward(frame, reading.normal(), climb.frameRate()));
        }
        prevAttitude.set(attitude);
        attitude.set(SurfaceFrame.fromAxes(SurfaceFrame.up(frame), aim, attitude));
        if (cut) {
            // No earlier attitude to interpolate from.
            prevAttitude.set(attitude);
        }
        // The level space's own yaw is the reference for the local yaw.
        settle(SurfaceFrame.localYaw(frame, dir, space.yaw()));
    }

    /** Start owning this tick. */
    private void own(@Nullable LivingEntity passenger) {
        if (!owned()) {
            // If this engine was following within the last tick, heading is rebuilt from the
            // tracked attitude in the current frame.
            if (body.tickCount - followedTick <= 1) {
                // Carry the followed frame forward instead of re-seating it.
                Vector3f aim = SurfaceFrame.forward(attitude);
                heading = SurfaceFrame.localYaw(frame, new Vec3(aim.x, aim.y, aim.z), heading);
            } else {
                // Fresh start: level frame, heading from world yaw, and no interpolation from an
                // older attitude.
                frame.identity();
                heading = body.getYRot();
                attitude.set(SurfaceFrame.body(frame, heading));
                prevAttitude.set(attitude);
            }
            prevFrame.set(frame);
            Vector3f ahead = SurfaceFrame.forward(attitude);
            Vec3 moving = body.getDeltaMovement();
            // Pace starts from the velocity along the new forward, so taking ownership does not
            // jolt the speed.
            pace = (float) (moving.x * ahead.x + moving.y * ahead.y + moving.z * ahead.z);
            // Seat the view on the rider's current look.
            if (passenger != null) {
                // Stored as frame⁻¹·look, so frame·view reproduces the rider's look exactly.
                view.set(new Quaternionf(frame).conjugate()
                        .mul(SurfaceFrame.look(new Quaternionf(), passenger.getYRot(), passenger.getXRot())));
            }
        }
        ownedTick = body.tickCount;
    }

    private static Vec3 onFace(Vector3f wanted, Vec3 surface) {
        Vec3 dir = new Vec3(wanted.x, wanted.y, wanted.z);
        Vec3 flat = dir.subtract(surface.scale(dir.dot(surface)));
        // Below a length of 1e-4 the direction lies along the normal; returning zero avoids
        // normalising a near-zero vector.
        return flat.lengthSqr() < 1e-8d ? Vec3.ZERO : flat.normalize();
    }

    /**
     * A collision-fitted step out along {@code up}, over and back in, or
     * {@code null} when the plain move is unblocked or the step does not
     * gain at least half of the blocked distance.
     */
    @Nullable
    private Vec3 overStep(Vec3 wanted, Vec3 up, double maxUpStep) {
        double length = wanted.length();
        // There is nothing to step with, or too little motion to give a direction.
        if (maxUpStep <= 0d || length < 1e-6d) {
            return null;
        }
        Vec3 along = wanted.scale(1d / length);
        AABB box = body.getBoundingBox();
        // How far the plain move gets along its own direction.
        double blocked = Entity.collideBoundingBox(body, wanted, box, body.level(), List.of()).dot(along);
        if (blocked >= length - 1e-6d) {
            return null;
        }
        // Out along up as far as the body fits, then forward from there, then back in by the same
        // amount.
        Vec3 up1 = Entity.collideBoundingBox(body, up.scale(maxUpStep), box, body.level(), List.of());
        Vec3 forward = Entity.collideBoundingBox(body, wanted, box.move(up1), body.level(), List.of());
        Vec3 down = Entity.collideBoundingBox(body, up1.scale(-1d), box.move(up1).move(forward), body.level(), List.of());
        Vec3 over = up1.add(forward).add(down);
        // Example: a 0.4 move blocked at 0.1 needs the step to gain at least 0.25.
        return over.dot(along) >= blocked + STEP_GAIN * (length - blocked) ? over : null;
    }

    private void publishAngles() {
        Vector3f ahead = SurfaceFrame.forward(attitude);
        body.setYRot(SurfaceFrame.yawOf(ahead, body.getYRot()));
        body.setXRot(SurfaceFrame.pitchOf(ahead));
        // Body and head yaw follow the published yaw, so neither lags the attitude.
        body.yBodyRot = body.getYRot();
        body.yHeadRot = body.yBodyRot;
    }

    private void letGo() {
        pinned = false;
        leave();
        body.getLocomotionOrchestrator().requestMode(body.restingMode(), ModeChangeCause.CLIMB_OFF);
        Vec3 moving = body.getDeltaMovement();
        // Only the vertical velocity gets the fall step; horizontal motion carries on.
        body.setDeltaMovement(moving.x, WalkEngine.fall(moving.y), moving.z);
        body.move(MoverType.SELF, body.getDeltaMovement());
    }

    /** Boosting pushes off the face along its normal, into flight when the body can fly. */
    private void pushOff(Vec3 normal, PhysicsSheet.Climb climb) {
        // Angles are published first, so the flight rotation starts from the climbing pose.
        publishAngles();
        leave();
        // Hand the flight rotation the roll the body currently has.
        FaunaFlightRotationComponent flipper = body.componentRegistry.get(FaunaFlightRotationComponent.class);
        if (flipper != null) {
            float host = FaunaFlightRotationComponent
                    .decomposeSwingTwist(new Matrix3f().set(attitude))[2];
            // A NaN from the decomposition falls back to zero roll.
            flipper.setRoll(Float.isNaN(host) ? 0f : host);
        }
        body.getLocomotionOrchestrator().requestMode(body.canFly() ? LocomotionMode.FLY : body.restingMode(), ModeChangeCause.CLIMB_OFF);
        // The prior velocity is replaced, not added to.
        body.setDeltaMovement(normal.scale(climb.pushOff()));
        body.move(MoverType.SELF, body.getDeltaMovement());
    }

    /** Whether the footing was advanced this tick. */
    public boolean footed() {
        return stoodTick == body.tickCount;
    }

    /** The footing on the climbed face. */
    public Footing footing() {
        return face;
    }

    /** The ride handed off at exit, only on the exit tick. */
    @Nullable
    public UnaryOperator<Vec3> leftRide() {
        // Non-null only on the exit tick.
        return leftTick == body.tickCount ? left : null;
    }

    // --- the settle shell -----------------------------------------------

    /** Ground queries made in level space, answered in the world. */
    private final GroundOracle faceOracle = new GroundOracle() {
        @Override
        public Vec3 along(Entity subject, Vec3 from, Vec3 to) {
            Vec3 landed = LevelGroundOracle.INSTANCE.along(subject, ClimbEngine.this.toWorld(from),
                    ClimbEngine.this.toWorld(to));
            // A null from the world query stays null instead of being mapped back.
            return landed == null ? null : ClimbEngine.this.toLevel(landed);
        }

        @Override
        public boolean inside(Entity subject, double x, double y, double z) {
            Vec3 world = ClimbEngine.this.toWorld(new Vec3(x, y, z));
            return LevelGroundOracle.INSTANCE.inside(subject, world.x, world.y, world.z);
        }

        @Override
        public double surfaceAbove(Entity subject, double x, double z, double level, double margin) {
            // Answers only for a starting point inside the subject; otherwise returns NaN.
            if (!inside(subject, x, level, z)) {
                return Double.NaN;
            }
            double under = level;
            // Marches up in 0.125 steps, then bisects the crossing 8 times, giving a precision of
            // 0.125 / 256 ≈ 0.0005.
            double step = MARCH;
            for (double y = level; y < level + margin; ) {
                // The last step is clamped, so the search never passes level + margin.
                y = Math.min(y + step, level + margin);
                if (!inside(subject, x, y, z)) {
                    double over = y;
                    for (int bisect = 0; bisect < 8; bisect++) {
                        double mid = 0.5d * (under + over);
                        if (inside(subject, x, mid, z)) {
                            under = mid;
                        } else {
                            over = mid;
                        }
                    }
                    // Returns the lowest point found outside, just above the surface.
                    return over;
                }
                under = y;
            }
            // Still inside at level + margin, so there is no surface within the margin.
            return Double.NaN;
        }
    };
    private final Footing face = new Footing() {
        @Override public double x() { return space.stand().x; }
        @Override public double y() { return space.stand().y; }
        @Override public double z() { return space.stand().z; }
        @Override public double yo() { return space.standO().y; }
        @Override public Vec3 groundOld() { return space.standO(); }
        @Override public float yaw() { return space.yaw(); }
        @Override public float yawO() { return space.yawO(); }

        @Override public boolean onGround() {
            // Counts as standing within 1/16 of a block of the face.
            return reading.held() && reading.gap() <= STANDS;
        }

        @Override
        public boolean held(double depth) {
            // Support is probed against the climbed surface, along the frame's up.
            Vector3f hold = SurfaceFrame.up(frame);
            // The probe is the bounding box shifted depth blocks into the face, against the
            // frame's up.
            AABB probe = body.getBoundingBox().move(-hold.x * depth, -hold.y * depth, -hold.z * depth);
            for (VoxelShape shape : body.level().getBlockCollisions(body, probe)) {
                if (!shape.isEmpty()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public double height() {
            // Twice the standoff, measured along the frame's up.
            return 2d * SurfaceFrame.standOff(SurfaceFrame.up(frame), body.getBbWidth(), body.getBbHeight());
        }

        @Override public GroundOracle oracle() { return faceOracle; }
        @Override @Nullable public UnaryOperator<Vec3> ride() { return space.ride(); }

        @Override public Vec3 drawn(Vec3 unridden, float partialTick) {
            // Always drawn at the interpolated stand point; the unridden position is ignored.
            return space.standO().lerp(space.stand(), partialTick);
        }

        @Override
        public Matrix4f modelToStand(Matrix4f modelToWorld, float partialTick) {
            return LevelSpace.modelToStand(modelToWorld,
                    Mth.rotLerp(partialTick, space.yawO(), space.yaw()),
                    ClimbEngine.this.standOff(partialTick), ClimbEngine.this.attitude(partialTick),
                    body.getBbHeight() / 2f);
        }

        @Override public Vec3 toWorld(Vec3 level) { return ClimbEngine.this.toWorld(level); }
    };

    /** Advances the level space to the current contact point. */
    private void settle(float yaw) {
        Vector3f up = SurfaceFrame.up(frame);
        double off = SurfaceFrame.standOff(up, body.getBbWidth(), body.getBbHeight());
        Vec3 box = body.getBoundingBox().getCenter();
        // The space restarts from last tick's position unless it was advanced exactly on the
        // previous tick; a second settle within the same tick also restarts it.
        if (body.tickCount - stoodTick != 1) {
            space.start(new Vec3(body.xo, body.yo, body.zo), body.yBodyRotO);
        }
        // Contact point: the box centre moved back along up by the standoff.
        space.step(new Vec3(box.x - up.x * off, box.y - up.y * off, box.z - up.z * off),
                frame, yaw);
        stoodTick = body.tickCount;
    }

    private void leave() {
        // The ride is handed off only when the stand was advanced this tick or the previous one.
        if (body.tickCount - stoodTick <= 1) {
            // Hand the ride off before clearing the stand.
            left = space.out();
            leftTick = body.tickCount;
        }
        stoodTick = NEVER;
    }

    private Vec3 toWorld(Vec3 level) { return space.toWorld(level); }
    private Vec3 toLevel(Vec3 world) { return space.toLevel(world); }

}
