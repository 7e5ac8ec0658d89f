/*
 * Builds each tick's SteeringIntent from a rider, taking forward and strafe from the body's
 * RiderInputComponent and sprint from the body itself. Ground, flight and swim steering share one
 * builder that uses the rider's own yaw and pitch. Climbing aims along the direction the
 * ClimbEngine reads from the rider instead. A missing component yields an intent with no steering.
 */
package net.lannefen.liberanimalium.body.locomotion;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.RiderInputComponent;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Vector3f;

public class RiderSteeringSource {

    private final FaunaBase body;

    public RiderSteeringSource(FaunaBase body) {
        this.body = body;
    }

    /** Steering while grounded. */
    public SteeringIntent groundIntent(LivingEntity rider) {
        return intent(rider);
    }

    /** Steering while flying. Same shape as ground. */
    public SteeringIntent flightIntent(LivingEntity rider) {
        return intent(rider);
    }

    /** Steering while swimming. */
    public SteeringIntent swimIntent(LivingEntity rider) {
        return intent(rider);
    }

    /**
     * Steering while climbing: yaw and pitch come from the direction the {@link ClimbEngine}
     * reads from the rider.
     */
    public SteeringIntent climbIntent(LivingEntity rider) {
        RiderInputComponent input = body.componentRegistry.get(RiderInputComponent.class);
        ClimbEngine climb = body.componentRegistry.get(ClimbEngine.class);
        // Both components are needed; without either, the result is SteeringIntent.none(), with
        // every input zero.
        if (input == null || climb == null) return SteeringIntent.none();

        Vector3f asked = climb.askedDirection(rider);
        // Vertical input stays zero. yawOf falls back to the rider's yaw when the asked direction
        // is nearly vertical, such as straight up a wall.
        return new SteeringIntent(
                input.getForward(), input.getStrafe(),
                SurfaceFrame.yawOf(asked, rider.getYRot()), SurfaceFrame.pitchOf(asked),
                0f, body.isSprinting());
    }

    private SteeringIntent intent(LivingEntity rider) {
        RiderInputComponent input = body.componentRegistry.get(RiderInputComponent.class);
        if (input == null) return SteeringIntent.none();
        return new SteeringIntent(
                input.getForward(), input.getStrafe(),
                rider.getYRot(), rider.getXRot(), 0f,
                body.isSprinting());
    }
}
