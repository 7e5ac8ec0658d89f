/*
 * Holds one body's flight and transport state and decides each tick who computes it. On the client
 * that controls the body, update runs FaunaStateEvaluator, which fills these fields and calls
 * syncWithServer. The mode is then published as a layer ordinal and animations are driven. On
 * other clients, and on the server when a rider steers, update instead copies the published
 * transport mode, dive-break flag and synced pitch back into this context. The lastSynced fields
 * remember what was last sent, so a message goes out only when something changed.
 */
package net.lannefen.liberanimalium.body.state;

import net.lannefen.liberanimalium.body.anim.binding.AnimationBindingResolver;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.FaunaDispatcher;
import net.lannefen.liberanimalium.network.FaunaNetwork;
import net.lannefen.liberanimalium.network.FlightTellsSyncMessage;
import net.lannefen.liberanimalium.util.Quantum;
import net.minecraft.world.phys.Vec3;

public class FaunaStateContext {

  private final FaunaBase body;

  private TransportMode transportMode = TransportMode.GROUNDED;
  private boolean isDiveBreaking = false;
  private float calculatedPitch = 0;
  /**
   * -1 means no ground distance is known; the evaluator resets it to -1 whenever the body is not
   * diving.
   */
  private float cachedGroundDistance = -1;

  // Follow-filter memory for the flight pitch tell: the filtered velocity of the previous tick
  // (see FlightGait.followVelocity).
  private Vec3 tellVelocity;

  // Hysteresis memory for FlightTells.climbing: whether the previous reading was a climb.
  private boolean climbTold;

  private TransportMode lastSyncedTransport = TransportMode.GROUNDED;
  private float lastSyncedPitch = 0;
  private boolean lastSyncedDiveBreak = false;
  // Last quantized motion sent to the server.
  private float lastSyncedMotionX, lastSyncedMotionY, lastSyncedMotionZ;

  private final AnimationBindingResolver bindingResolver = new AnimationBindingResolver();

  public FaunaStateContext(FaunaBase body) {
    this.body = body;
  }

  public void update() {
    // The controlling client is the source of truth: it computes the state, publishes the mode,
    // animates, and returns before the copy-back path below.
    if (body.level().isClientSide() && body.isControlledByLocalInstance()) {
      FaunaStateEvaluator.evaluate(body, this);

      body.setLayerTransportModeOrdinal(transportMode.ordinal());

      driveAnimations(body.getDispatcher());
      return;
    }

    // Replica path: other clients always copy the published state back; the server does so only
    // for rider-steered bodies. A server body without a rider steering gets nothing from this
    // method.
    if (body.level().isClientSide() || body.steeredByRider()) {
      setTransportMode(TransportMode.fromOrdinal(body.getLayerTransportModeOrdinal()));
      isDiveBreaking = body.isDiveBreaking();

      if (body.supportsFlying()) {
        // A server-side flier with no controlling passenger keeps its own calculated pitch instead
        // of reading the synced one.
        boolean isAIOnServer = !body.level().isClientSide()
            && body.getControllingPassenger() == null;

        if (!isAIOnServer) {
          calculatedPitch = body.getSyncedPitch();
        }
      }

      if (body.level().isClientSide()) {
        driveAnimations(body.getDispatcher());
      }
    }
  }

  public TransportMode getTransportMode() {
    return transportMode;
  }

  public void setTransportMode(TransportMode mode) {
    this.transportMode = mode;
  }

  public boolean isDiveBreaking() {
    return isDiveBreaking;
  }

  public void setDiveBreaking(boolean diveBreaking) {
    this.isDiveBreaking = diveBreaking;
  }

  public float getCalculatedPitch() {
    return calculatedPitch;
  }

  public void setCalculatedPitch(float p) {
    this.calculatedPitch = p;
  }

  public Vec3 getTellVelocity() {
    return tellVelocity;
  }

  public void setTellVelocity(Vec3 v) {
    this.tellVelocity = v;
  }

  public float getCachedGroundDistance() {
    return cachedGroundDistance;
  }

  /** The climb hysteresis memory (see {@link #climbTold}); read by {@code FlightTells.climbing}. */
  public boolean climbTold() {
    return climbTold;
  }

  public void tellClimb(boolean climbing) {
    this.climbTold = climbing;
  }

  public void setCachedGroundDistance(float dist) {
    this.cachedGroundDistance = dist;
  }

  public void syncWithServer() {
    if (!body.level().isClientSide() || !body.isControlledByLocalInstance()) return;

    // Motion is quantized and compared quantized, so small jitter does not resend every tick.
    Vec3 motion = body.getDeltaMovement();
    // Each motion axis is stepped by 0.005, and the change test compares the stepped values with
    // the last ones sent.
    float q = 0.005f;
    float mx = Quantum.step((float) motion.x, q);
    float my = Quantum.step((float) motion.y, q);
    float mz = Quantum.step((float) motion.z, q);

    // Pitch needs a change of more than 1.0 to count: 10.0 to 10.8 sends nothing, while 10.0 to
    // 11.2 sends a message.
    boolean changed = transportMode != lastSyncedTransport
        || Math.abs(calculatedPitch - lastSyncedPitch) > 1.0f
        || isDiveBreaking != lastSyncedDiveBreak
        || mx != lastSyncedMotionX || my != lastSyncedMotionY || mz != lastSyncedMotionZ;
    if (changed) {
      FaunaNetwork.sendToServer(new FlightTellsSyncMessage(
          body.getId(), transportMode.ordinal(), calculatedPitch, isDiveBreaking, mx, my, mz));

      // The remembered values update only after a send, so a small change that did not trigger a
      // message still counts toward the next comparison.
      lastSyncedTransport = transportMode;
      lastSyncedPitch = calculatedPitch;
      lastSyncedDiveBreak = isDiveBreaking;
      lastSyncedMotionX = mx;
      lastSyncedMotionY = my;
      lastSyncedMotionZ = mz;
    }
  }

  public void driveAnimations(FaunaDispatcher dispatcher) {
    // Animation is client-only, and it is skipped when the body has no dispatcher.
    if (!body.level().isClientSide() || dispatcher == null) return;
    bindingResolver.resolve(body, this, dispatcher);
  }

  public AnimationBindingResolver getBindingResolver() {
    return bindingResolver;
  }
}
