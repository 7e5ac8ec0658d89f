package net.lannefen.liberanimalium.body.state;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The shared reading of a body's motion.
 *
 * <dl>
 *   <dt>Player-ridden and not controlled by this instance</dt><dd>the synced rider motion
 *       ({@code DATA_RIDER_MOTION}).</dd>
 *   <dt>Otherwise</dt><dd>the body's own delta movement.</dd>
 * </dl>
 */
public final class RiderMotion {
  /**
   * Static helpers only; no instances.
   */
  private RiderMotion() {}

  public static Vec3 of(FaunaBase body) {
    // Only remote copies of a player-ridden body use the synced vector. AI-controlled or locally
    // controlled bodies use their own delta movement.
    if (!body.isControlledByLocalInstance() && body.getControllingPassenger() instanceof Player) {
      // A remote replica reads the motion that was synced for it.
      Vector3f sent = body.getEntityData().get(FaunaBase.DATA_RIDER_MOTION);
      // The synced components are floats, so the result carries float precision.
      return new Vec3(sent.x(), sent.y(), sent.z());
    }
    return body.getDeltaMovement();
  }

  /** Writes the synced rider motion. */
  public static void set(FaunaBase body, float x, float y, float z) {
    // A new vector is built on each call, so the stored value is never the caller's object.
    body.getEntityData().set(FaunaBase.DATA_RIDER_MOTION, new Vector3f(x, y, z));
  }
}
