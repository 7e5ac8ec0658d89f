package net.lannefen.liberanimalium.body.locomotion.transition;

import net.lannefen.liberanimalium.body.locomotion.LocomotionMode;
import net.lannefen.liberanimalium.body.physics.PhysicsSheet;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

/**
 * The <b>WALK -> FLY</b> transition: a short leap.
 *
 * <p>For the leap ticks the body is pushed up at the leap speed until it has risen the leap height, then
 * it goes ballistic. The transition ends once {@code onGround()} is false or the launch window runs out.
 *
 * <p>The precondition is free headroom above the body, so a takeoff never launches into a ceiling.
 */
public class TakeoffTransition implements TransitionPrimitive {

    /**
     * Free blocks required overhead before a leap is committed (from the physics sheet).
     */
    public static int headroom(final FaunaBase body) {
        return PhysicsSheet.of(body).takeoff().headroom();
    }

    /**
     * Lets callers that have only a species id read the same headroom value.
     */
    public static int headroom(final String speciesId) {
        return net.lannefen.liberanimalium.body.physics.PhysicsSheet.forHost(speciesId).takeoff().headroom();
    }

    /** Topmost block offset the headroom probe covers for a body of the given height. */
    public static int headroomTop(final double bodyHeight, final int headroom) {
        // Example: a height of 1.95 plus the 0.1 margin floors to 2, and with a headroom of 3 the
        // top offset is 4.
        return Mth.floor(bodyHeight + HEAD_MARGIN) + headroom - 1;
    }

    /** Ticks the takeoff may run before it ends regardless of ground contact (from the sheet). */
    public static int launchWindowTicks(final FaunaBase body) {
        return PhysicsSheet.of(body).takeoff().launchWindowTicks();
    }

    /** Margin above the bounding box top where the headroom probe starts. */
    private static final double HEAD_MARGIN = 0.1;

    /** Ticks left in the launch window. */
    private int ticksRemaining;

    /** Leap ticks left; >0 means velocity is still being forced each tick. */
    private int leapTicks;

    /** Body y at launch, the anchor for the leap height. */
    private double launchY;

    @Override
    public boolean precondition(final FaunaBase body) {
        // The probe starts just above the bounding box, so blocks the body already overlaps never
        // block a takeoff.
        return hasHeadroomAbove(body, headroom(body));
    }

    @Override
    public boolean ownsPhysics() {
        // Physics is owned only while the leap is being forced
        return this.leapTicks > 0;
    }

    @Override
    public void begin(final FaunaBase body) {
        this.ticksRemaining = launchWindowTicks(body);
        this.leapTicks = PhysicsSheet.of(body).takeoff().leapTicks();
        this.launchY = body.getY();

        // leave the ground now so the very first physics tick reads as airborne
        body.setOnGround(false);
    }

    @Override
    public boolean tick(final FaunaBase body) {
        // While leap ticks remain and the rise is short of the leap height, vertical speed is
        // forced each tick.
        if (this.leapTicks > 0) {
            this.leapTicks--;

            final net.lannefen.liberanimalium.body.physics.PhysicsSheet.Takeoff takeoff = PhysicsSheet.of(body).takeoff();
            if (body.getY() - this.launchY < takeoff.leapHeight()) {
                final Vec3 vel = body.getDeltaMovement();
                body.setDeltaMovement(vel.x, takeoff.leapSpeed(), vel.z);
                body.move(MoverType.SELF, body.getDeltaMovement());
                return false; // not ballistic yet
            }
            // Reaching the height ends the leap early and falls through to this tick's completion
            // check.
            this.leapTicks = 0; // leap height reached: go ballistic
        }

        // Short-circuit: the window is only counted down while the body is still on the ground;
        // any airborne tick ends the transition.
        return !body.onGround() || --this.ticksRemaining <= 0;
    }

    @Override
    public void interrupt(final FaunaBase body) {
        this.ticksRemaining = 0;
    }

    @Override
    public String animSignal() {
        return "TAKEOFF";
    }

    @Override
    public LocomotionMode fallbackMode() {
        return LocomotionMode.WALK;
    }

    /**
     * Are there {@code blocks} free cells directly above the body's bounding box?
     */
    public static boolean hasHeadroomAbove(final FaunaBase body, final int blocks) {
        final BlockPos head = BlockPos.containing(
                body.getX(), body.getBoundingBox().maxY + HEAD_MARGIN, body.getZ());
        // A count of 0 or less checks nothing and returns true.
        for (int i = 0; i < blocks; i++) {
            final BlockPos p = head.above(i);
            if (!body.level().getBlockState(p).getCollisionShape(body.level(), p).isEmpty()) {
                return false;
            }
        }
        return true;
    }
}
