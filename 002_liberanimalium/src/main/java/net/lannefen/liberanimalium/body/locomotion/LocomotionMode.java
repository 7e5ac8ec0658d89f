package net.lannefen.liberanimalium.body.locomotion;

import net.lannefen.liberanimalium.body.state.TransportMode;

/**
 * All of the modes of movement an entity can perform.
 */
public enum LocomotionMode{
  /**
   * Land.
   */
  WALK,
  
  /**
   * Air.
   */

  FLY,
  
  /**
   * Water surface.
   */
  SWIM,
  
  /**
   * Water beneath.
   */
  DIVE,
  
  /**
   * Wall and ceiling clinging.
   */
  CLIMB;
  
  /**
   * Return the {@link LocomotionMode} as the corresponding
   * {@link TransportMode}.
   * 
   * @return this directly as an {@link TransportMode}.
   */
  public TransportMode toTransportMode() {
    // Switch expressions over enums must be exhaustive, so a new constant will not compile until
    // it is mapped here.
    return switch (this) {
      case WALK -> TransportMode.GROUNDED;
      case FLY -> TransportMode.AIRBORNE;
      // SWIM and DIVE share AQUATIC, so this mapping cannot be reversed exactly.
      case SWIM, DIVE -> TransportMode.AQUATIC;
      case CLIMB -> TransportMode.CLIMBING;
    };
  }
  
  /**
   * Return the {@link TransportMode} argument as the
   * corresponding {@link LocomotionMode}.
   * @param mode the transport mode to convert
   * @return the state as a {@link LocomotionMode}.
   */
  public static LocomotionMode fromTransportMode(TransportMode mode) {
    return switch (mode) {
      case GROUNDED -> WALK;
      case AIRBORNE -> FLY;
      // AQUATIC always comes back as SWIM, so a DIVE does not survive a round trip.
      case AQUATIC -> SWIM;
      case CLIMBING -> CLIMB;
    };
  }
}
