/*
 * Derives flight animation flags from the FlightTells roll reading and the context's pitch. A
 * pitch of 70 or more counts as diving, anti-roll turns off when inverted or diving, and neck
 * physics turns off only when inverted.
 */
package net.lannefen.liberanimalium.body.state;

import net.lannefen.liberanimalium.chassis.FaunaBase;

public record FlightAnimationState(
  boolean isUpsideDown,
  boolean isDiving,
  boolean antiRollEnabled,
  boolean neckPhysicsEnabled
) {

  public static FlightAnimationState compute(FaunaBase body) {
    FaunaStateContext stateCtx = body.getStateContext();
    boolean upsideDown = FlightTells.upsideDown(body);
    boolean diving = stateCtx.getCalculatedPitch() >= 70.0f;

    boolean antiRoll = !upsideDown && !diving;
    boolean neckPhysics = !upsideDown;

    return new FlightAnimationState(upsideDown, diving, antiRoll, neckPhysics);
  }
}
