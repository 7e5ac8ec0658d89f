package net.lannefen.liberanimalium.body.state;

import net.lannefen.liberanimalium.body.locomotion.FlightGait;
import net.lannefen.liberanimalium.body.locomotion.LocomotionOrchestrator;
import net.lannefen.liberanimalium.body.locomotion.transition.LandTransition;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.DiveBreakComponent;
import net.minecraft.world.phys.Vec3;

/**
 * Computes the state context on the controlling side, then publishes it: on the server through
 * entity data, on the client by sending to the server.
 */
public class FaunaStateEvaluator {

  public static void evaluate(FaunaBase body, FaunaStateContext context) {
    // The orchestrator's active mode is the transport mode; without an orchestrator the body's own
    // transport mode is used.
    LocomotionOrchestrator orchestrator = body.getLocomotionOrchestrator();
    TransportMode mode = orchestrator != null
        ? orchestrator.activeMode().toTransportMode()
        : body.getTransportMode();
    context.setTransportMode(mode);

    // Only airborne fliers are evaluated. Otherwise pitch, dive-break and ground distance keep
    // their previous values.
    if (mode == TransportMode.AIRBORNE && body.supportsFlying()) {
      evaluateFlightPhysics(body, context, orchestrator);
    }

    if (!body.level().isClientSide()) {
      if (body.supportsFlying() && body.steeredByRider()) {
        // The server writes the synced pitch only for rider-steered fliers.
        body.getEntityData().set(FaunaBase.DATA_SYNCED_PITCH, context.getCalculatedPitch());
      }
      // The server publishes the resolved dive-break stance.
      body.setIsDiveBreaking(context.isDiveBreaking());
    } else if (body.isControlledByLocalInstance()) {
      context.syncWithServer();
    }
  }

  private static void evaluateFlightPhysics(FaunaBase body, FaunaStateContext context,
      LocomotionOrchestrator orchestrator) {
    // An active landing owns pitch, ground distance and dive-break for its duration.
    LandTransition landing =
        orchestrator == null ? null : orchestrator.activeLanding();
    if (landing != null) {
      context.setCalculatedPitch(landing.attitude());
      context.setCachedGroundDistance(landing.groundDistance());
      context.setDiveBreaking(landing.diveBreaking());
      return;
    }

    Vec3 velocity = body.getDeltaMovement();
    double moveSpeed = Math.sqrt(velocity.horizontalDistanceSqr());

    // The pitch tell is an elevation angle computed from a filtered velocity, so it follows the motion
    // smoothly instead of snapping.
    Vec3 tell = FlightGait.followVelocity(
        context.getTellVelocity(), velocity);
    context.setTellVelocity(tell);
    // This is squared length: a filtered speed below 0.01 reads as pitch 0, instead of an angle
    // taken from a near-zero vector.
    if (tell.lengthSqr() > 1.0e-4) {
      context.setCalculatedPitch(FlightGait.pathPitch(tell.y,
          Math.sqrt(tell.horizontalDistanceSqr()), FlightTells.HOVER_SPEED));
    } else {
      context.setCalculatedPitch(0.0f);
    }

    // A ridden body counts any fast enough descent as a dive; an unridden one also needs horizontal speed.
    boolean isDiving;
    if (body.isVehicle()) {
      // That is a descent faster than 0.1 blocks per tick.
      isDiving = velocity.y < -0.1;
    } else {
      isDiving = velocity.y < -0.1 && moveSpeed > 0.05;
    }

    if (isDiving) {
      DiveBreakComponent diveBreak =
          body.componentRegistry.get(DiveBreakComponent.class);
      // Without a DiveBreakComponent, the dive-break flag and ground distance stay as they were.
      if (diveBreak != null) {
        float groundDist = diveBreak.calculateGroundDistance();
        context.setCachedGroundDistance(groundDist);
        // The dive breaks once the ground is within the tuned range.
        boolean isBreaking = groundDist >= 0 && groundDist < DiveBreakComponent.tuning(body).range();
        context.setDiveBreaking(isBreaking);

      }
    } else {
      context.setDiveBreaking(false);
      // -1 marks the ground distance as unknown again.
      context.setCachedGroundDistance(-1);
    }
  }
}
