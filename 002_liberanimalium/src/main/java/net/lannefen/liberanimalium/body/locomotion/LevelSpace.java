package net.lannefen.liberanimalium.body.locomotion;

import java.util.function.UnaryOperator;

import javax.annotation.Nullable;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3d;

/**
 * The frame of a moving floor.
 *
 * <p>A body on a moving thing has two positions: a <em>stand</em>, the point held in the thing's
 * own frame, and the world origin, which moves and turns with the thing. This tracks both across
 * the last two samples and hands back the carry that reads a point from the old frame in the new
 * one.
 *
 * <p>Pure: quaternions and points in, points out, with no world around it.
 */
public final class LevelSpace {
  // Below this the attitude counts as unturned between samples and no carry is built.
  private static final double TURNED = 1.0e-9;

  private Vec3 origin = Vec3.ZERO;
  private Vec3 originO = Vec3.ZERO;
  private Vec3 stand = Vec3.ZERO;
  private Vec3 standO = Vec3.ZERO;
  private float yaw;
  private float yawO;
  private final Quaterniond frame = new Quaterniond();
  private final Quaterniond frameO = new Quaterniond();
  // Carries a point from the previous sample's frame into the current one.
  @Nullable
  private UnaryOperator<Vec3> ride;

  /** Begin on the ground at {@code standing}, bearing {@code facing}. */
  public void start(Vec3 standing, float facing) {
    this.stand = standing;
    this.origin = standing;
    this.yaw = facing;
    this.frame.identity();
  }

  /** Read this tick's sample and move the stand by the origin's motion in the new frame. */
  public void step(Vec3 nowOrigin, Quaternionf nowFrame, float nowYaw) {
    this.originO = origin;
    this.standO = stand;
    this.yawO = yaw;
    // The previous frame is copied in place because frame is about to be overwritten.
    this.frameO.set(frame);
    this.origin = nowOrigin;
    this.frame.set(nowFrame.x, nowFrame.y, nowFrame.z, nowFrame.w);
    // The origin's world motion, read in the new frame, moves the stand by the same displacement
    // as seen from the moving thing.
    Vector3d moved = frame.transformInverse(
        new Vector3d(origin.x - originO.x, origin.y - originO.y, origin.z - originO.z));
    this.stand = standO.add(moved.x, moved.y, moved.z);
    this.yaw = nowYaw;
    // For unit quaternions, |dot| near 1 means the same rotation. The absolute value is needed
    // because q and -q turn alike.
    this.ride = Math.abs(frame.dot(frameO)) < 1 - TURNED
        ? carry(frameO, originO, standO, frame, origin, stand)
        : null;
  }

  public Vec3 stand() {
    return stand;
  }

  public Vec3 standO() {
    return standO;
  }

  public float yaw() {
    return yaw;
  }

  public float yawO() {
    return yawO;
  }

  /**
   * How a point held in the level's frame rides between the last two samples. Null when the
   * attitude did not turn.
   */
  @Nullable
  public UnaryOperator<Vec3> ride() {
    return ride;
  }

  /**
   * How a point held in the level's current frame rides out into the unturned world frame.
   */
  public UnaryOperator<Vec3> out() {
    // Goes to the identity frame with the origin as the destination stand. A point relative to the
    // stand lands the same offset, turned, from the origin.
    return carry(frame, origin, stand, new Quaterniond(), origin, origin);
  }

  /**
   * Map a point from the level's frame, relative to the stand, into the world.
   */
  public Vec3 toWorld(Vec3 p) {
    // toWorld and toLevel undo each other for the same sample.
    Vector3d d = frame.transform(new Vector3d(p.x - stand.x, p.y - stand.y, p.z - stand.z));
    return new Vec3(origin.x + d.x, origin.y + d.y, origin.z + d.z);
  }

  /**
   * Map a world point into the level's frame, relative to the stand.
   */
  public Vec3 toLevel(Vec3 p) {
    Vector3d d = frame.transformInverse(new Vector3d(p.x - origin.x, p.y - origin.y, p.z - origin.z));
    return new Vec3(stand.x + d.x, stand.y + d.y, stand.z + d.z);
  }

  /**
   * Carry a point fixed relative to a source point in one frame into the frame of a destination
   * point in another. The quaternions are copied, so later changes to them do not leak in.
   */
  private static UnaryOperator<Vec3> carry(Quaterniond fromFrame, Vec3 fromOrigin, Vec3 fromStand,
      Quaterniond toFrame, Vec3 toOrigin, Vec3 toStand) {
    // Copied because frame and frameO are rewritten in place on every step. The Vec3 points are
    // immutable, so they are captured as they are.
    Quaterniond from = new Quaterniond(fromFrame);
    Quaterniond to = new Quaterniond(toFrame);
    return p -> {
      Vector3d d = from.transform(new Vector3d(p.x - fromStand.x, p.y - fromStand.y, p.z - fromStand.z));
      d.add(fromOrigin.x - toOrigin.x, fromOrigin.y - toOrigin.y, fromOrigin.z - toOrigin.z);
      to.transformInverse(d);
      return new Vec3(toStand.x + d.x, toStand.y + d.y, toStand.z + d.z);
    };
  }

  /**
   * The render matrix that turns the model about the stand rather than its own origin: yaw, a lift
   * by {@code standOff}, the conjugated attitude and a drop by {@code halfHeight}, applied before
   * {@code modelToWorld}.
   */
  public static Matrix4f modelToStand(Matrix4f modelToWorld, float yaw, double standOff,
      Quaternionf attitude, float halfHeight) {
    // JOML post-multiplies, so points pass through modelToWorld first, then the drop, the
    // conjugated attitude, the lift, and the yaw last.
    return new Matrix4f()
        .rotationY((180.0F - yaw) * Mth.DEG_TO_RAD)
        .translate(0.0F, (float) standOff, 0.0F)
        .rotate(new Quaternionf(attitude).conjugate())
        .translate(0.0F, -halfHeight, 0.0F)
        .mul(modelToWorld);
  }
}
