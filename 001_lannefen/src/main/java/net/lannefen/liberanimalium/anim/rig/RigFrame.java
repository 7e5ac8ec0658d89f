package net.lannefen.liberanimalium.anim.rig;

import com.google.gson.JsonObject;

import net.lannefen.liberanimalium.anim.core.rig.RigWrite;
import net.lannefen.liberanimalium.anim.core.rig.Skeleton;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Everything one {@link RigPass} needs for this frame, in one carrier.
 *
 * <p>It does not name a species. It hands a pass the body, the model it poses, the steps and
 * footing, and the render transform.
 */
public final class RigFrame {

  /** The body being posed. {@code null} for a frame with no body behind it. */
  public final RiggedBody body;
  /** The model to pose. */
  public final Skeleton skeleton;
  /** The shared frame write. */
  public final RigWrite write;
  /** This species' rig spec this frame. */
  public final RigSpec spec;
  /** The body's step spec, empty with no body. */
  public final StepsSpec steps;
  /** The frame's partial tick. */
  public final float partialTick;

  /**
   * The render transform from model space to world. Defaults to identity for a caller with no
   * world pose.
   */
  public final Matrix4f modelToWorld;
  /** The frame's drawn position. */
  public final Vec3 drawnPosition;

  /** This body's footing, read lazily from the body, or null for a frame with no body behind it. */
  private Footing footing;

  /**
   * The model-to-stand transform for this frame, computed on first read and then kept.
   */
  private Matrix4f modelToStand;

  /**
   * The stand's drawn position, computed on first read and then kept.
   */
  private Vec3 drawnStand;

  /** This body's footing, or null for a frame with no body behind it. */
  public Footing footing() {
    // Asked of the body on first call. If the body returns null, it is asked again on every call.
    if (footing == null && body != null) footing = body.animFooting();
    return footing;
  }

  /**
   * This frame's model-to-world transform lifted into model-to-stand through the footing, or
   * {@link #modelToWorld} itself when there is no footing.
   */
  public Matrix4f modelToStand() {
    if (modelToStand == null) {
      Footing f = footing();
      // Fixed for the life of this frame. With no footing it is the same Matrix4f instance as
      // modelToWorld, so mutating one mutates the other.
      modelToStand = f == null ? modelToWorld : f.modelToStand(modelToWorld, partialTick);
    }
    return modelToStand;
  }

  /**
   * The stand's drawn position through the footing, or the frame's drawn position when there is
   * no footing.
   */
  public Vec3 drawnStand() {
    if (drawnStand == null) {
      Footing f = footing();
      // Fixed on first read, like modelToStand.
      drawnStand = f == null ? drawnPosition : f.drawn(drawnPosition, partialTick);
    }
    return drawnStand;
  }

  /** A frame at the world origin with an identity transform, for a caller with no world pose. */
  public RigFrame(
      RiggedBody body, Skeleton skeleton, RigWrite write, RigSpec spec, float partialTick) {
    // A fresh identity matrix per frame, so a pass mutating it touches no other frame.
    this(body, skeleton, write, spec, partialTick, new Matrix4f(), Vec3.ZERO);
  }

  public RigFrame(
      RiggedBody body,
      Skeleton skeleton,
      RigWrite write,
      RigSpec spec,
      float partialTick,
      Matrix4f modelToWorld,
      Vec3 drawnPosition) {
    this.body = body;
    this.skeleton = skeleton;
    this.write = write;
    this.spec = spec;
    // A null body falls back to the empty steps spec.
    this.steps = body == null ? StepsSpec.EMPTY : body.animSteps();
    this.partialTick = partialTick;
    this.modelToWorld = modelToWorld;
    this.drawnPosition = drawnPosition;
  }

  /** Config for a pass, passthrough to the {@link RigSpec} so the pass is
   *  unaware of the species it is running for. */
  public JsonObject config(String pass) {
    return spec.config(pass);
  }
}
