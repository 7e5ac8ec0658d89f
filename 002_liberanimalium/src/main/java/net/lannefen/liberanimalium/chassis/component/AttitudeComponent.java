package net.lannefen.liberanimalium.chassis.component;

import java.util.HashMap;
import java.util.Map;

import net.lannefen.liberanimalium.anim.api.SignalView;
import net.lannefen.liberanimalium.anim.molang.SpringChannels;
import net.lannefen.liberanimalium.anim.rig.Attitude;
import net.lannefen.liberanimalium.anim.rig.GaitQueries;
import net.lannefen.liberanimalium.anim.rig.MotionTrack;
import net.lannefen.liberanimalium.anim.rig.RiggedBody;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.render.AttitudePass;

/**
 * Mutable animation-pipeline state, kept per body: attitude angles, gait
 * variables, per-bone delta baselines and ground-probe results.
 */
public final class AttitudeComponent implements IFaunaComponent {
  /** The body's attitude state, or {@code null} for no body. */
  public static AttitudeComponent of(FaunaBase body) {
    // A null body gives null. Otherwise the result is whatever the host's registry holds for this
    // class.
    return body == null ? null
        : body.componentRegistry.get(AttitudeComponent.class);
  }

  /** Rig-family lookup — the palette hands us the {@code RiggedBody} side. */
  public static AttitudeComponent of(RiggedBody body) {
    // A FaunaBase always goes through its registry, and its animAttitude is not consulted.
    if (body instanceof FaunaBase fauna) return of(fauna);
    // Any other rigged body yields its animAttitude only when that is an AttitudeComponent.
    // Anything else gives null.
    if (body != null
        && body.animAttitude() instanceof AttitudeComponent ac) return ac;
    return null;
  }

  /**
   * Keeps no reference to the host, so every field here stands alone.
   */
  @Override public void onAttach(FaunaBase host) {}

  /** Body tick the pose was advanced at — {@code Integer.MIN_VALUE} = first
   *  pass. */
  public int tick = Integer.MIN_VALUE;

  /** Body tilt angles. */
  public double pitch, roll, lean;

  /** The raw, undamped lean. */
  public double leanRaw;

  /** Body height; {@code NaN} until first set. */
  public double height = Double.NaN;

  public Object footing;

  /** Previous frame's values. */
  public double pitchO, rollO, leanO;
  /**
   * NaN until the first frame, matching height.
   */
  public double heightO = Double.NaN;

  public final SpringChannels body =
      new SpringChannels();

  /** Gait-derived variables, indexed by {@code GaitQueries.Var}. */
  public final double[] gaitVars =
      new double[GaitQueries.Var.COUNT];

  /** Root-frame motion for this frame. */
  public final MotionTrack motion = new MotionTrack();

  /** The tick the root-frame motion was last read ({@code Integer.MIN_VALUE} =
   *  never). */
  public int motionTick = Integer.MIN_VALUE;

  /** Per-bone writes of the current frame. */
  public final Map<String, float[]> bodyWrites = new HashMap<>();

  /** Previous emitted values per bone. */
  public final Map<String, float[]> bodyLast = new HashMap<>();

  /** Last per-axis delta per bone, six axes each. */
  public final Map<String, float[]> bodyLastDelta = new HashMap<>();

  public float lastDelta(String bone, int axis) {
    float[] d = bodyLastDelta.get(bone);
    // A bone with no recorded deltas reads 0 on any axis. For a recorded bone the axis must be
    // 0..5, or the array access throws.
    return d == null ? 0f : d[axis];
  }

  public void setLastDelta(String bone, int axis, float delta) {
    // The six-axis array is created with zeros on the first write for a bone, so the other axes
    // read 0.
    bodyLastDelta.computeIfAbsent(bone, b -> new float[6])[axis] = delta;
  }

  public Attitude.Cross cross = Attitude.Cross.NONE;

  public Attitude.Write write =
      Attitude.Write.NONE;

  public String writes;

  public SignalView snapshot;

  public AttitudePass.Applied applied;

  /** Whether a pose was written this frame. */
  public boolean wrote;

  public boolean shifting;

  public double speed, yawRate;

  public boolean gate;

  /** Whether the spring state is valid. */
  public boolean springs;

  public boolean measured, falling, dropping;
  public double fallen, fallBase, fallShare, fallShareO;

  // Cached reference cast; castX is NaN while nothing is cached.
  public double castX = Double.NaN, castZ, castY, castYaw;
  /**
   * MIN_VALUE marks that no cast has been taken. castX is NaN in that state too.
   */
  public int castTick = Integer.MIN_VALUE;

  public int reused;

  // Ground probes and their per-probe results.
  public final Attitude.Probe[] probes = new Attitude.Probe[5];
  /**
   * These arrays run parallel to probes, so slot i in each belongs to probe i. All hold five
   * slots.
   */
  public final double[] grounds = new double[5];
  public final boolean[] voids = new boolean[5];
  public final double[] bands = new double[5];
  public final double[] ups = new double[5];
  public final double[] starts = new double[5];
  public double centreX, centreY, centreZ;
  public double forwardArm, backArm, sideArm, maxSlope, reach, jitterPitch;
}
