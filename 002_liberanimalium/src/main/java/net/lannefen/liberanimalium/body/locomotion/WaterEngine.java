package net.lannefen.liberanimalium.body.locomotion;

import java.util.List;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.body.physics.PhysicsSheet;
import net.lannefen.liberanimalium.body.stats.FaunaStatSheet;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.FaunaFlightRotationComponent;
import net.lannefen.liberanimalium.chassis.component.ThrottleComponent;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Moves the body in water ({@code SWIM}): servoed steering along the nose, buoyancy around the
 * per-weight floatline, leaps and breaches at the surface, climbing out onto banks, and flopping
 * toward water when stranded on ground.
 */
public class WaterEngine implements ModeEngine {

    /** Horizontal velocity kept per tick while airborne above water. */
    private static final float AIR_KEEP = 0.98f;

    /** Horizontal velocity kept per tick while stranded on ground. */
    private static final float GROUND_KEEP = 0.60f;

    /** The steepest swim pitch, in degrees. */
    private static final float MAX_PITCH = 70.0f;

    /** Body lean into a turn, degrees per degree of yaw step. */
    private static final float LEAN_PER_DEGREE = 3.0f;

    /** The farthest the body tips into a turn, in degrees. */
    private static final float MAX_LEAN = 25.0f;

    /** Stranded flops: how often, how high, how far. */
    private static final int FLOP_TICKS = 16;

    private static final double FLOP_UP = 0.32;

    private static final double FLOP_REACH = 0.18;

    /** Horizontal search radius for water while stranded, and ticks between searches. */
    private static final int STRANDED_LOOK = 8;

    private static final int STRANDED_LOOK_TICKS = 20;

    /** How far ahead of the body a bank is probed for a ledge. */
    private static final double HAUL_PROBE = 0.5;

    private FaunaBase body;

    /** Whether the body is in a leap out of the water. */
    private boolean breaching;

    /** Whether the body floats within the surface band around its floatline. */
    private boolean atSurface;

    /** How long the body has sprinted at the surface; the leap waits on it. */
    private int porpoise;

    /** How long the body has been below the surface band; the duck waits on it. */
    private int underTicks;

    /** Whether the duck was already given for the current dive. */
    private boolean duckSpent;

    /** A leap requested from outside, consumed once the body is at the surface. */
    private boolean leapAsked;

    private int flopCooldown;

    private int lookCooldown;

    /** The nearest water found while stranded. */
    @Nullable private BlockPos waterSeen;

    @Override
    public void onAttach(FaunaBase body) {
        this.body = body;
    }

    @Override
    public LocomotionMode mode() {
        return LocomotionMode.SWIM;
    }

    /** Asks for a leap the next time the body is at the surface. */
    public void askLeap() {
        leapAsked = true;
    }

    /** True while the body is in a leap out of the water. */
    public boolean breaching() {
        return breaching;
    }

    /** Whether the body floats within the surface band. */
    public boolean atSurface() {
        return atSurface;
    }

    /** Drive this mode: swim on physical response, or the stranded flop. */
    @Override
    public void tick(SteeringIntent intent) {
        FaunaStatSheet stats = body.getStatSheet();
        // Without a stat sheet the body is neither moved nor steered this tick.
        if (stats == null) {
            return;
        }
        PhysicsSheet sheet = PhysicsSheet.of(body);
        PhysicsSheet.Water water = sheet.water();
        PhysicsSheet.Weight weight = sheet.weight(body.getWeightClass());
        float floatLine = weight.floatLine();
        double height = Math.max(0.1, body.getBbHeight());
        double share = WaterDepth.share(body);

        LivingEntity rider = body.steeredByRider() ? body.getControllingPassenger() : null;
        boolean diver = body.componentRegistry.get(DiveModule.class) != null;
        // A body below the surface band, or out of water, is not at the surface.
        atSurface = share > 0.0 && share <= floatLine + water.surfaceMargin();
        float top = topSpeed(body, stats);
        Vec3 v = body.getDeltaMovement();

        FaunaFlightRotationComponent attitude =
            body.componentRegistry.get(FaunaFlightRotationComponent.class);

        double vx = v.x;
        double vy = v.y;
        double vz = v.z;
        double haul = 0.0;
        double forward;
        double strafe = 0.0;
        boolean sink = false;
        boolean leap = false;

        if (rider != null) {
            ThrottleComponent controls = body.componentRegistry.get(ThrottleComponent.class);
            forward = controls != null
                ? controls.tickThrottleMode(intent.forward()) : Math.max(0.0f, intent.forward());
            strafe = attitude != null ? attitude.strafeDrive() : intent.strafe();
            sink = rider.isShiftKeyDown();    // sneaking dives
        } else {
            // Backward input is ignored, and sprint scales the throttle only without a rider.
            forward = Math.max(0.0f, intent.forward()) * (intent.sprint() ? water.sprint() : 1.0f);
            float pitch = diver ? swimPitch(intent.vertical(), Math.max(0.0f, intent.forward())) : 0.0f;
            // Low on air: head for the surface at full throttle.
            if (body.getAirSupply() < water.airLow() * body.getMaxAirSupply()) {
                pitch = diver ? -MAX_PITCH : 0.0f;
                forward = 1.0;
            }
            // The asked pitch applies only while submerged and not leaping; otherwise the nose
            // follows the velocity along the arc.
            steerMind(intent.yawTarget(), !breaching && !(share <= 0.0) ? pitch : pathPitch(v),
                v, attitude);
        }

        double upDrive = 0.0;
        if (!diver) {
            // A non-diver may only duck under briefly before the sink is released.
            underTicks = atSurface || share <= 0.0 ? 0 : underTicks + 1;
            // Releasing the sink re-arms the duck, so each press ducks at most once, for duckTicks
            // ticks.
            if (!sink) {
                duckSpent = false;
            }
            if (sink && underTicks >= water.duckTicks()) {
                duckSpent = true;
            }
            if (duckSpent) {
                sink = false;
            }
            // Passed to buoyancy as effort; while sinking, a non-diver gets no lift past the
            // floatline and stays under.
            upDrive = sink ? 1.0 : 0.0;
        }

        double flat = Math.sqrt(v.x * v.x + v.z * v.z);

        // The leap: asked for, or a porpoise after sprinting at the surface long enough.
        if (atSurface && !breaching && leapAsked) {
            leap = true;
            leapAsked = false;
        } else if (atSurface && !breaching && rider == null && intent.sprint() && flat >= 0.80 * top) {
            porpoise++;
            leap = porpoise >= water.porpoiseTicks();
        } else {
            porpoise = 0;
        }

        if (leap) {
            porpoise = 0;
            breaching = true;
            // sqrt(2 * 0.08 * h) is the launch speed that peaks h blocks up under 0.08 gravity,
            // before drag; a leap height of 1 gives 0.4.
            vy = Math.sqrt(0.16 * water.leapHeight())
                * body.profile().proficiency(LocomotionMode.SWIM);
        } else if (share > 0.0) {
            // Back in water: a later stranding scans afresh rather than steering by an old find.
            lookCooldown = 0;
            waterSeen = null;
            // A leap ends when the body falls back into water.
            if (breaching && vy <= 0.0) {
                breaching = false;
            }
            Vec3 nose = attitude != null && rider != null && attitude.isRolling()
                ? attitude.bodyAxis(0, 0, -1)   // the nose rides the pitch
                : Vec3.directionFromRotation(body.getXRot(), body.getYRot());
            Vec3 left = new Vec3(1, 0, 0).yRot(-body.getYRot() * Mth.DEG_TO_RAD);
            Vec3 target = nose.scale(top * forward)
                .add(left.scale(strafe * top * water.strafe()))
                // Sinking adds a downward drive.
                .add(0.0, sink ? -top * water.sink() : 0.0, 0.0);
            // The floor keeps the steering gains at most ten times their base.
            double inertia = Math.max(0.1, weight.inertia());
            Vec3 next = SwimSteer.servo(v, target, nose,
                water.axial() / inertia, water.cross() / inertia);
            vx = next.x;
            vz = next.z;
            vy = next.y;
            // Buoyancy minus gravity, applied on top of the servoed velocity.
            vy += buoyancy(share, floatLine,
                diver ? water.diverLift() : water.lift(), upDrive) - 0.08;
            // Damp the vertical response toward the target; damping eases below the floatline.
            double above = surfaceKeep(floatLine, height, water.damping());
            // Only the gap to the target's vertical speed is damped, so a sinking drive is not
            // eaten by the retention.
            vy = target.y + (vy - target.y) * floatKeep(share, floatLine, above);
            vy = Mth.clamp(vy, -0.80, 0.80);

            // Pushing into a bank: look for a ledge to climb out onto.
            if (forward > 0.05 && body.horizontalCollision && !breaching) {
                // The probe lifts by the submerged height plus the step height, the tallest bank
                // the body can reach from its waterline.
                haul = bankRise(nose, height * share + body.maxUpStep());
            }
            if (haul > 0.0) {
                // The climb per tick never exceeds the step height.
                vy = Math.min(haul, body.maxUpStep());
            } else if (vy > water.breachSpeed() && share < floatLine && !breaching) {
                breaching = true;
                // A fast rise past the floatline breaches, kicked in proportion to the current speed.
                vy = Math.max(vy, Math.sqrt(0.16 * water.leapHeight())
                    * body.profile().proficiency(LocomotionMode.SWIM)
                    * Math.min(1.0, Math.sqrt(vx * vx + vy * vy + vz * vz) / Math.max(0.001, top)));
            }
        } else if (body.onGround()) {
            Vec3 next = stranded(vx, vy, vz, intent);
            vx = next.x;
            vy = next.y;
            vz = next.z;
        } else {
            // Airborne above water: ballistic under gravity.
            vx *= AIR_KEEP;
            vz *= AIR_KEEP;
            vy = WalkEngine.fall(vy);
        }

        body.setDeltaMovement(vx, vy, vz);
        body.move(MoverType.SELF, body.getDeltaMovement());
        // After climbing a bank, drop the leftover vertical speed.
        if (haul > 0.0) {
            body.setDeltaMovement(body.getDeltaMovement().multiply(1.0, 0.0, 1.0));
        }
    }

    /**
     * The rise needed to climb onto a bank just ahead along the nose: the body's box is lifted by
     * {@code reach}, moved forward, and dropped back onto the ledge. Zero when there is no free room
     * above or nothing to stand on.
     */
    private double bankRise(Vec3 nose, double reach) {
        Vec3 flat = new Vec3(nose.x, 0, nose.z);
        // A nose pointing straight up or down has no direction to probe.
        if (flat.lengthSqr() < 1e-6) {
            return 0.0;
        }

        Vec3 ahead = flat.normalize().scale(HAUL_PROBE);
        AABB lifted = body.getBoundingBox().move(ahead.x, reach, ahead.z);
        if (!body.level().noCollision(body, lifted)) {
            return 0.0;
        }
        // Dropping the lifted box by at most reach returns a y between -reach and 0. A full -reach
        // means nothing was hit, so there is no ledge. Otherwise reach + drop is the ledge height
        // above the body: reach 1.2 with drop -0.7 gives a rise of 0.5.
        double drop = Entity.collideBoundingBox(body, new Vec3(0, -reach, 0), lifted,
            body.level(), List.of()).y;

        double rise = reach + drop;
        return drop > -reach + 0.0001 && rise > 0.001
            ? rise
            : 0.0;
    }

    private Vec3 stranded(double vx, double vy, double vz, SteeringIntent intent) {
        breaching = false;
        vx *= GROUND_KEEP;
        vz *= GROUND_KEEP;
        vy = WalkEngine.fall(vy);
        if (flopCooldown > 0) {
            flopCooldown--;
        }

        // Bodies that cannot walk look for nearby water on a cadence.
        boolean walks = body.profile().hasMode(LocomotionMode.WALK);
        if (!walks) {
            // Pre-decrement makes the first stranded tick scan at once. Each scan reads 17 x 17 x
            // 4 = 1156 blocks, so it runs only every 20 ticks.
            if (--lookCooldown <= 0) {
                waterSeen = nearestWater(body);
                lookCooldown = STRANDED_LOOK_TICKS;
            }
        }

        float strength = Math.max(Math.abs(intent.forward()), Math.abs(intent.strafe()));
        // A stranded swimmer turns toward the water it found and flops that way.
        if (!walks && waterSeen != null) {
            double toX = waterSeen.getX() + 0.5 - body.getX();
            double toZ = waterSeen.getZ() + 0.5 - body.getZ();
            // Radians to degrees; the -90 turns atan2's angle into Minecraft yaw, where 0 faces
            // +Z.
            body.setYRot((float) (Mth.atan2(toZ, toX) * 57.2957763671875) - 90.0f);
            body.yBodyRot = body.getYRot();
            // A found target flops the body without any input.
            strength = 1.0f;
        }

        // Bodies that can walk never flop; they only slide and fall.
        if (strength > 0.05f && flopCooldown == 0 && !walks) {
            float yaw = body.getYRot() * Mth.DEG_TO_RAD;
            // Minecraft's forward for a yaw: -sin on X, cos on Z.
            vx = -Mth.sin(yaw) * FLOP_REACH;
            vz = Mth.cos(yaw) * FLOP_REACH;
            vy = FLOP_UP;
            flopCooldown = FLOP_TICKS;
        }
        return new Vec3(vx, vy, vz);
    }

    /** The nearest water block within horizontal reach; a tight box scan, read only for a stranded body. */
    @Nullable
    private static BlockPos nearestWater(FaunaBase body) {
        BlockPos at = body.blockPosition();
        BlockPos.MutableBlockPos scan = new BlockPos.MutableBlockPos();
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        for (int dx = -STRANDED_LOOK; dx <= STRANDED_LOOK; dx++) {
            for (int dz = -STRANDED_LOOK; dz <= STRANDED_LOOK; dz++) {
                for (int dy = -2; dy <= 1; dy++) {
                    scan.set(at.getX() + dx, at.getY() + dy, at.getZ() + dz);
                    if (body.level().getFluidState(scan).is(FluidTags.WATER)) {
                        // Squared distance suffices for comparing; on a tie the first block found
                        // is kept.
                        double distance = dx * dx + dz * dz + dy * dy;
                        if (distance < bestDistance) {
                            bestDistance = distance;
                            // The mutable cursor moves on, so the best position is copied out.
                            best = scan.immutable();
                        }
                    }
                }
            }
        }
        return best;
    }

    /** Turns toward the targets at a speed-limited rate; body and head follow the facing. */
    private void steerMind(float yawTarget, float pitchTarget, Vec3 v,
                           @Nullable FaunaFlightRotationComponent attitude) {
        float rate = FlightEngine.maxTurnSpeed(body, v.length());
        // wrapDegrees takes the shorter way round; the step is capped by a speed-dependent rate.
        float yawStep = Mth.clamp(Mth.wrapDegrees(yawTarget - body.getYRot()), -rate, rate);
        body.setYRot(body.getYRot() + yawStep);
        body.setXRot(body.getXRot() + Mth.clamp(pitchTarget - body.getXRot(), -rate, rate));
        body.yBodyRot = body.getYRot();
        body.yHeadRot = body.yBodyRot;

        if (attitude == null) {
            return;
        }

        // Lean from the yaw step, scaled by how fast the body moves: a hard turn at speed banks hard,
        // the same turn at rest leans none. Ease toward the target lean by 0.2 per tick.
        FaunaStatSheet stats = body.getStatSheet();
        double speedShare = Math.min(1.0, v.length()
            / Math.max(0.001, stats == null ? 1.0 : topSpeed(body, stats)));
        // A 5 degree yaw step leans 15 degrees at full speed and 7.5 at half, negated, capped at
        // 25.
        float lean = (float) -(Mth.clamp(yawStep * LEAN_PER_DEGREE, -MAX_LEAN, MAX_LEAN) * speedShare);
        attitude.stepRoll(attitude.getRoll() + (lean - attitude.getRoll()) * 0.2f);
    }

    private static float pathPitch(Vec3 v) {
        double flat = Math.sqrt(v.x * v.x + v.z * v.z);
        // Minecraft pitch is positive downward, so a rising path gives a negative (nose-up) pitch.
        // The 0.001 floor makes a vertical path read as ±90 before the clamp to ±70.
        return (float) Mth.clamp(-Math.toDegrees(Math.atan2(v.y, Math.max(0.001, flat))), -MAX_PITCH, MAX_PITCH);
    }

    /** Top speed in blocks per tick: the water speed stat scaled by swim proficiency. */
    public static float topSpeed(FaunaBase body, FaunaStatSheet stats) {
        return stats.waterSpeed() * body.profile().proficiency(LocomotionMode.SWIM);
    }

    /** The nose pitch for a vertical input, clamped to {@link #MAX_PITCH}. */
    static float swimPitch(float vertical, float forward) {
        if (Math.abs(vertical) < 0.001f) {
            return 0.0f;
        }
        // Forward is floored at 0.05 so pure vertical input gives a near-vertical angle, then
        // clamped. Vertical 1 with forward 1 gives 45 degrees, returned as -45, nose up.
        float angle = (float) Math.toDegrees(Math.atan2(vertical, Math.max(forward, 0.05f)));
        return Mth.clamp(-angle, -MAX_PITCH, MAX_PITCH);
    }

    /**
     * Upward acceleration for one tick: proportional to submersion up to the floatline, and beyond it
     * gravity plus {@code lift}, reduced by {@code effort}.
     */
    static double buoyancy(double share, double floatLine, double lift, double effort) {
        double g = 0.08;
        // Net of the 0.08 gravity subtracted by the caller, this is zero exactly at the floatline,
        // so a resting body settles there. Below it, the body sinks in proportion to how much is
        // dry; with floatLine 0.5 and share 0.25 this returns 0.04, a net fall of 0.04. Above it,
        // lift pushes up, and an effort of 1 cancels that lift so the body holds depth. Both
        // branches divide by a side of floatLine, so it must lie strictly between 0 and 1.
        return share <= floatLine
            ? g * share / floatLine
            : g * (1.0 + lift * (share - floatLine) / (1.0 - floatLine) * (1.0 - effort));
    }

    /**
     * The vertical response's retention at a given submersion: {@code surfaceDrag} at the floatline,
     * easing to {@code 1} at full submersion.
     */
    static double floatKeep(double share, double floatLine, double surfaceDrag) {
        return share <= floatLine
            ? 1.0 - (1.0 - surfaceDrag) * share / floatLine
            : Mth.lerp((share - floatLine) / (1.0 - floatLine), surfaceDrag, 1.0);
    }

    /**
     * One tick of the vertical water model: buoyancy minus gravity, then retention by depth, clamped
     * to the speed cap.
     */
    public static double vertical(double vy, double share, double floatLine, double height,
                                  double lift, double effort, double drag, double damping) {
        vy += buoyancy(share, floatLine, lift, effort) - 0.08;
        double surfaceKeep = surfaceKeep(floatLine, height, damping);
        // Unlike the swim tick, deep water eases toward drag rather than 1, and the whole speed is
        // scaled rather than the gap to a target.
        double keep = share <= floatLine
            ? 1.0 - (1.0 - surfaceKeep) * share / floatLine
            : Mth.lerp((share - floatLine) / (1.0 - floatLine), surfaceKeep, drag);
        return Mth.clamp(vy * keep, -0.80, 0.80);
    }

    /**
     * Vertical velocity kept per tick at the floatline, from the damping ratio of the body bobbing on
     * its buoyancy spring.
     */
    public static double surfaceKeep(double floatLine, double height, double damping) {
        // The buoyancy spring's stiffness is 0.08 per unit of share, and share is depth over
        // height, so omega = sqrt(0.08 / (floatLine * height)). With floatLine 0.5, height 1 and
        // damping 0.5, omega is 0.4 and exp(-0.4) keeps about 0.67 of the vertical speed per tick.
        double omega = Math.sqrt(0.08 / (Math.max(0.05, floatLine) * Math.max(0.1, height)));
        return Math.exp(-2.0 * damping * omega);
    }
}
