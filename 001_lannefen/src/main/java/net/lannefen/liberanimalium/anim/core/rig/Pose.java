package net.lannefen.liberanimalium.anim.core.rig;

import java.util.Arrays;

/**
 * The mutable pose: {@link #CHANNELS channels} per bone over one immutable {@link Rig}.
 *
 * <p>Channels are indexed by the constants below, in the order of {@link BoneAxis}; a bone's row
 * starts at {@code bone * CHANNELS}.
 *
 * <p>{@link #set} writes a value and marks it written and changed; {@code put} is the raw write,
 * for seeding.
 */
public final class Pose {

    /**
     * set() relies on these ranges: 0–2 are rotation, 3–5 position and 6–8 scale.
     */
    public static final int ROT_X = 0, ROT_Y = 1, ROT_Z = 2, POS_X = 3, POS_Y = 4, POS_Z = 5, SCALE_X = 6, SCALE_Y = 7, SCALE_Z = 8;

    /** The number of channels a bone carries — the width of a pose row. */
    public static final int CHANNELS = 9;

    private final Rig rig;

    private final float[] values;

    /** The channels written through {@link #set}, to tell "set" from "untouched". */
    private final boolean[] written;

    /** What of each bone's rotation, position or scale was changed — {@code CHANGED_*} bits. */
    private final byte[] changed;

    /** A bone's rotation changed — {@link #changed}. */
    public static final int CHANGED_ROTATION = 1;

    /** A bone's position changed — {@link #changed}. */
    public static final int CHANGED_POSITION = 2;

    /** A bone's scale changed — {@link #changed}. */
    public static final int CHANGED_SCALE = 4;

    public Pose(Rig rig) {
        this.rig = rig;
        // One row of 9 floats per bone. Example: bone 2's POS_Y sits at 2 * 9 + 4 = 22.
        this.values = new float[rig.size() * CHANNELS];
        this.written = new boolean[values.length];
        this.changed = new byte[rig.size()];
        // A new pose starts at rest, with nothing written and every change mask zero.
        rest();
    }

    public Rig rig() {
        return rig;
    }

    public float get(int bone, int channel) {
        return values[bone * CHANNELS + channel];
    }

    /**
     * Sets the channel to {@code value}. The channel is marked {@linkplain #written(int, int)
     * written}, and the bone's {@linkplain #changed(int) change mask} gains its kind.
     */
    public void set(int bone, int channel, float value) {
        // channel must be 0..8. A larger value lands in the next bone's row rather than failing.
        int at = bone * CHANNELS + channel;
        values[at] = value;
        written[at] = true;
        // a bone moves or turns or swells — note which
        changed[bone] |= (byte) (channel < 3 ? CHANGED_ROTATION : (channel < 6 ? CHANGED_POSITION : CHANGED_SCALE));
    }

    /** The raw write, never marked. */
    public void put(int bone, int channel, float value) {
        values[bone * CHANNELS + channel] = value;
    }

    /** Whether this channel was written through {@link #set}. */
    public boolean written(int bone, int channel) {
        return written[bone * CHANNELS + channel];
    }

    /** Forgets what was written. */
    public void clearWritten() {
        Arrays.fill(written, false);
    }

    /** What of this bone's rotation, position or scale changed — {@code CHANGED_*} bits. */
    public int changed(int bone) {
        // The bits fit in the low three bits, so widening the byte never makes the value negative.
        return changed[bone];
    }

    /** Replaces the bone's change mask with {@code bits}. */
    public void changed(int bone, int bits) {
        // Replaces the mask rather than OR-ing into it; only the low 8 bits of bits are kept.
        changed[bone] = (byte) bits;
    }

    /** Back to rest: rotation the bone's rest rotation, position zeroed, scale one. */
    public void rest() {
        // Resets values only; written flags and change masks stay as they were.
        for (RigBone bone : rig.bones()) {
            int at = bone.index() * CHANNELS;
            values[at + ROT_X] = bone.restX();
            values[at + ROT_Y] = bone.restY();
            values[at + ROT_Z] = bone.restZ();
            values[at + POS_X] = 0;
            values[at + POS_Y] = 0;
            values[at + POS_Z] = 0;
            values[at + SCALE_X] = 1;
            values[at + SCALE_Y] = 1;
            values[at + SCALE_Z] = 1;
        }
    }

    /** Adopt another pose's values, written flags and change masks; both must share the rig. */
    public void copyFrom(Pose other) {
        // The rigs are compared by identity, not equality; the array lengths below depend on
        // sharing one rig.
        if (other.rig != rig) {
            throw new IllegalArgumentException("a pose of another rig");
        }
        System.arraycopy(other.values, 0, values, 0, values.length);
        System.arraycopy(other.written, 0, written, 0, written.length);
        System.arraycopy(other.changed, 0, changed, 0, changed.length);
    }
}
