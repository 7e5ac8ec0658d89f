package net.lannefen.liberanimalium.body.locomotion.transition;

import net.lannefen.liberanimalium.body.locomotion.FlightGait;
import net.lannefen.liberanimalium.body.locomotion.LocomotionMode;
import net.lannefen.liberanimalium.body.locomotion.ModeChangeCause;
import net.lannefen.liberanimalium.body.physics.PhysicsSheet;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.DiveBreakComponent;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

/**
 * The <b>FLY -> WALK</b> transition: a physics-driven descent.
 *
 * <p>The body falls under gravity capped at a height-scaled terminal speed, its horizontal speed decays
 * each tick, and the nose follows the flight path, eased by the dive-break multiplier. The mode is handed
 * to WALK the instant {@code onGround()} is true. Precondition is solid ground within
 * {@link #landableDepth} blocks below.
 */
public class LandTransition implements TransitionPrimitive {

    /** Ticks left in the descent; at zero the transition ends without having landed. */
    private int ticksRemaining;

    /** Pitch the body held on the last tick. */
    private float attitude;

    /** Deepest gap under the feet that still reads as landable ground (from the physics sheet). */
    private static int landableDepth(final FaunaBase body) {
        final PhysicsSheet.Landing l = net.lannefen.liberanimalium.body.physics.PhysicsSheet.of(body).landing();
        // Truncates toward zero, e.g. 40 window ticks at a base terminal speed of 0.45 gives 18
        // blocks; a product under 1 gives 0, which probes only the block at the feet.
        return (int) (l.windowTicks() * l.terminalBase());
    }

    /** Ground distance under the body as measured by the dive-break component; -1 when unknown. */
    private float groundDistance = -1.0F;

    /** Whether the body is within dive-break range of the ground. */
    private boolean diveBreaking;

    public float attitude()       { return this.attitude; }
    public float groundDistance() { return this.groundDistance; }
    public boolean diveBreaking() { return this.diveBreaking; }

    @Override
    public boolean precondition(final FaunaBase body) {
        // Uses the same depth the descent window could cover at base terminal speed, so the
        // landing is only committed when ground can plausibly be reached in time.
        return groundBelowWithin(body, landableDepth(body));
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
        this.ticksRemaining = PhysicsSheet.of(body).landing().windowTicks();

        this.attitude = body.getXRot();
        this.groundDistance = -1F;
        this.diveBreaking = false;

        // cap the horizontal speed at the flare entry fraction of the air speed
        final Vec3 motion = body.getDeltaMovement();
        final double horizontal = Math.sqrt(motion.x * motion.x + motion.z * motion.z);
        final double ceiling = body.getStatSheet().airSpeed() * PhysicsSheet.of(body).landing().flareEntry();
        // The 1.0E-4 floor keeps the ratio from dividing by a near-zero speed; vertical speed is
        // left as it is.
        if (horizontal > ceiling && horizontal > 1.0E-4) {
            final double s = ceiling / horizontal;
            body.setDeltaMovement(motion.x * s, motion.y, motion.z * s);
        }
    }

    @Override
    public boolean tick(final FaunaBase body) {
        // Ground contact is checked before the countdown, so touching down on the last tick still
        // hands over to WALK.
        if (body.onGround()) {
            body.getLocomotionOrchestrator().requestMode(LocomotionMode.WALK, ModeChangeCause.LANDING);
            body.resetFallDistance();
            this.diveBreaking = false;
            body.setIsDiveBreaking(false);
            return true;
        }
        // Pre-decrement: a window of N ticks gives N-1 descent ticks, and a window of 0 or less
        // ends on the first tick. Running out ends the transition without requesting any mode.
        if (--this.ticksRemaining <= 0) {
            this.diveBreaking = false;
            body.setIsDiveBreaking(false);
            return true;
        }

        final Vec3 motion = body.getDeltaMovement();

        final net.lannefen.liberanimalium.chassis.component.DiveBreakComponent dive =
                body.componentRegistry.get(net.lannefen.liberanimalium.chassis.component.DiveBreakComponent.class);

        // -1 stands for an unknown distance whenever no dive-break component is registered.
        this.groundDistance = dive == null ? -1F : dive.calculateGroundDistance();
        
        // Dive-break speed multiplier, unless the ground distance is unknown
        final float dbMul = (dive == null || this.groundDistance < 0F)
                ? 1F : dive.getDiveBreakSpeedMultiplier(this.groundDistance);

        // Dive-breaking while the ground is known and within the configured range
        this.diveBreaking = this.groundDistance >= 0F && this.groundDistance < net.lannefen.liberanimalium.chassis
                .component.DiveBreakComponent.tuning(body).range();

        body.setIsDiveBreaking(this.diveBreaking);

        // Gravity-driven descent capped at terminal speed, horizontal speed decaying
        final net.lannefen.liberanimalium.body.physics.PhysicsSheet.Landing landing = PhysicsSheet.of(body).landing();
        // Taller bodies fall faster, e.g. base 0.5 plus height 2.0 times 0.25 gives a terminal
        // speed of 1.0 per tick.
        final double terminal = landing.terminalBase() + body.getBbHeight() * landing.terminalPerHeight();
        // Only the downward speed is capped; a downward speed above terminal snaps to -terminal,
        // and an upward speed is only reduced by gravity.
        final double newY = Math.max(motion.y - body.getStatSheet().gravity(), -terminal);
        // Horizontal speed shrinks geometrically, e.g. a decay of 0.9 leaves about 35% after 10
        // ticks.
        body.setDeltaMovement(motion.x * landing.flareDecay(), newY, motion.z * landing.flareDecay());

        // Pitch is taken from this tick's new velocity, so it runs after the velocity is set and
        // before the move.
        flyTheNose(body, dbMul);
        this.attitude = body.getXRot();

        // This class owns physics, so the body is moved here every tick it stays airborne.
        body.move(MoverType.SELF, body.getDeltaMovement());
        return false;
    }

    @Override
    public void interrupt(final FaunaBase body) {
        this.diveBreaking = false;
        body.setIsDiveBreaking(false);
    }

    @Override
    public String animSignal() {
        return "LAND";
    }

    @Override
    public LocomotionMode fallbackMode() {
        return LocomotionMode.FLY;
    }

    /**
     * Turns the pitch toward the flight-path angle, clamped and scaled by {@code dbMul}.
     */
    private static void flyTheNose(final FaunaBase body, final float dbMul) {
        final Vec3 motion = body.getDeltaMovement();
        final double horizontal = Math.sqrt(motion.x * motion.x + motion.z * motion.z);
        // Descending motion gives a positive (nose-down) pitch; falling straight down with no
        // horizontal speed gives 90 degrees before the clamp.
        final float groundPitch = (float) Math.toDegrees(Math.atan2(-motion.y, horizontal));
        // The multiplier scales the clamped angle, e.g. 65 degrees at 0.5 becomes 32.5 degrees.
        final float targetPitch = Mth.clamp(groundPitch, -FlightGait.MAX_PITCH_DEGREES, FlightGait.MAX_PITCH_DEGREES) * dbMul;
        // The 1-degree floor keeps the nose moving even when the product of the rate factors is
        // tiny or zero.
        final float rate = Math.max(1F, PhysicsSheet.of(body).flight().pitchRate()
                * body.getStatSheet().agility() * PhysicsSheet.of(body).chase().pitchScale()
                * PhysicsSheet.of(body).chase().diveFactor());
        body.setXRot(Mth.approach(body.getXRot(), targetPitch, rate));
    }

    /** True when a block with a collision shape sits within {@code depth} blocks under the feet. */
    private static boolean groundBelowWithin(final FaunaBase body, final int depth) {
        final BlockPos footprint = BlockPos.containing(body.position());
        // The bound is inclusive, so depth + 1 cells are probed, starting with the one the feet
        // are in.
        for (int i = 0; i <= depth; i++) {
            final BlockPos p = footprint.below(i);
            if (!body.level().getBlockState(p).getCollisionShape(body.level(), p).isEmpty()) {
                return true;
            }
        }
        return false;
    }
}
