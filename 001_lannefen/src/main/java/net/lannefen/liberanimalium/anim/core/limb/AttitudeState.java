package net.lannefen.liberanimalium.anim.core.limb;

import java.util.HashMap;
import java.util.Map;

import net.lannefen.liberanimalium.anim.api.SignalView;
import net.lannefen.liberanimalium.anim.molang.SpringChannels;
import net.lannefen.liberanimalium.anim.rig.Attitude;

/**
 * The attitude solver's per-body state: attitude angles, gait variables, per-bone delta
 * baselines, the spring channels and the ground-probe results. Hosts keep one per body (the
 * chassis registers it as a component).
 */
public class AttitudeState {

    /** Body tick the pose was advanced at; {@code Integer.MIN_VALUE} before the first pass. */
    public int tick = Integer.MIN_VALUE;

    /** Body tilt angles, radians. */
    public double pitch, roll, lean;

    /** The raw, undamped lean. */
    public double leanRaw;

    /** Body height; NaN until first set. */
    public double height = Double.NaN;

    /** The footing the state was measured on. */
    public Object footing;

    /** Previous frame's values. */
    public double pitchO, rollO, leanO;

    /** NaN until the first frame, like {@link #height}. */
    public double heightO = Double.NaN;

    /** The body springs and channels. */
    public final SpringChannels body = new SpringChannels();

    /** Gait-derived variables, indexed by {@link GaitQueries.Var}. */
    public final double[] gaitVars = new double[GaitQueries.Var.COUNT];

    /** Root-frame motion for this frame. */
    public final MotionTrack motion = new MotionTrack();

    /** The tick the motion was last read; {@code Integer.MIN_VALUE} for never. */
    public int motionTick = Integer.MIN_VALUE;

    /** Per-bone writes of the current frame, six axes each. */
    public final Map<String, float[]> bodyWrites = new HashMap<>();

    /** Previous emitted values per bone. */
    public final Map<String, float[]> bodyLast = new HashMap<>();

    /** Last per-axis delta per bone, six axes each. */
    public final Map<String, float[]> bodyLastDelta = new HashMap<>();

    /** The last delta written on {@code axis} (0..5) of {@code bone}; 0 when none was. */
    public float lastDelta(String bone, int axis) {
        float[] d = bodyLastDelta.get(bone);
        return d == null ? 0f : d[axis];
    }

    public void setLastDelta(String bone, int axis, float delta) {
        bodyLastDelta.computeIfAbsent(bone, b -> new float[6])[axis] = delta;
    }

    public Attitude.Cross cross = Attitude.Cross.NONE;

    public Attitude.Write write = Attitude.Write.NONE;

    public String writes;

    /** The signals the springs were last stepped with. */
    public SignalView snapshot;

    /** The root bone the attitude writes through. */
    public Attitude.Applied applied;

    /** Whether a pose was written this frame. */
    public boolean wrote;

    public boolean shifting;

    public double speed, yawRate;

    public boolean gate;

    /** Whether the spring state is valid. */
    public boolean springs;

    public boolean measured, falling, dropping;
    public double fallen, fallBase, fallShare, fallShareO;

    /** Cached reference cast; castX is NaN while nothing is cached. */
    public double castX = Double.NaN, castZ, castY, castYaw;

    /** {@code Integer.MIN_VALUE} while no cast has been taken. */
    public int castTick = Integer.MIN_VALUE;

    public int reused;

    /** Ground probes; the arrays below run parallel to it, five slots each. */
    public final Attitude.Probe[] probes = new Attitude.Probe[5];
    public final double[] grounds = new double[5];
    public final boolean[] voids = new boolean[5];
    public final double[] bands = new double[5];
    public final double[] ups = new double[5];
    public final double[] starts = new double[5];
    public double centreX, centreY, centreZ;
    public double forwardArm, backArm, sideArm, maxSlope, reach, jitterPitch;
}
