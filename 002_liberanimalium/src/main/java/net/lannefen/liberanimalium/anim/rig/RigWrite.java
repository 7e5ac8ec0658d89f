package net.lannefen.liberanimalium.anim.rig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The rig's write surface. Every write goes to the sink and is recorded per
 * bone axis, so later passes of the frame can replay it. {@link #set} claims
 * the bone-axis for the current pass; a second pass setting an already
 * claimed bone-axis is recorded into {@link #violations()}.
 */
public final class RigWrite {
    private final BoneSink sink;
    /** Final values per bone axis — the record, and the source of the replay. */
    private final Map<String, Float[]> written = new LinkedHashMap<>();
    /** Owner pass per bone axis this frame — collision detection. */
    private final Map<String, String[]> claims = new LinkedHashMap<>();
    private final List<String> violations = new ArrayList<>();
    /**
     * Writes made before any beginPass are blamed on "?".
     */
    private String pass = "?";
    /** Write-log sink for one-shot tracing, allocated on demand. */
    private List<String> trace;

    public RigWrite(BoneSink sink) {
        this.sink = sink;
    }

    /** New frame: records, claims and violations clear. */
    public void reset() {
        // The trace is left alone, so an armed log survives the reset.
        written.clear();
        claims.clear();
        violations.clear();
        pass = "?";
    }

    /** The pass writes from here on; collisions blame this name. */
    public void beginPass(String name) {
        this.pass = name;
    }

    /** Current sink value of a bone axis; claims nothing. */
    public float read(String bone, BoneAxis axis) {
        return sink.read(bone, axis);
    }

    /** Distinguishes "not rigged" from "rigged at rest". */
    public boolean has(String bone) {
        return sink.has(bone);
    }

    /**
     * Absolute claimed write. Bones the model lacks are skipped, and nothing
     * is claimed for a write that did not happen.
     */
    public void set(String bone, BoneAxis axis, float deg) {
        // Checked before claiming, so a missing bone never holds a claim.
        if (!sink.has(bone)) {
            return;
        }
        String[] owners = claims.computeIfAbsent(bone, b -> new String[BoneAxis.COUNT]);
        String prior = owners[axis.ordinal()];
        // The write still goes ahead and the later pass takes the claim. Three passes on one axis
        // record two violations.
        if (prior != null && !prior.equals(pass)) {
            violations.add(bone + "." + axis + " set by '" + prior + "' and again by '" + pass + "'");
        }
        owners[axis.ordinal()] = pass;
        apply(bone, axis, deg);
    }

    /** Re-applies the bone axis's current sink value through the record,
     *  without claiming it. */
    public void correct(String bone, BoneAxis axis) {
        if (!sink.has(bone)) {
            return;
        }
        // Copies the sink value into the record so replay restores it. It claims nothing, so a
        // later set does not collide.
        apply(bone, axis, sink.read(bone, axis));
    }

    /** Offset-add write: adds {@code deg} to the sink's current value,
     *  without claiming the bone axis. */
    public void add(String bone, BoneAxis axis, float deg) {
        if (!sink.has(bone)) {
            return;
        }
        // Stacks on whatever the sink holds. For example, set 10 then add 5 records 15.
        apply(bone, axis, sink.read(bone, axis) + deg);
    }

    private void apply(String bone, BoneAxis axis, float deg) {
        if (trace != null) {
            // The old value is read before the write, so the log shows old -> new.
            trace.add(String.format(Locale.ROOT, "%-10s %s.%s %+.4f -> %+.4f",
                    pass, bone, axis, sink.read(bone, axis), deg));
        }
        sink.write(bone, axis, deg);
        // The record keeps only the last value per axis.
        written.computeIfAbsent(bone, b -> new Float[BoneAxis.COUNT])[axis.ordinal()] = deg;
    }

    /** Arms the write log for the next solve. */
    public void armTrace() {
        // Arming again drops any log that has not been drained.
        trace = new ArrayList<>();
    }

    /** Hands out and clears the armed trace (empty when none was armed). */
    public List<String> drainTrace() {
        List<String> out = trace == null ? List.of() : List.copyOf(trace);
        trace = null;
        return out;
    }

    /** Re-applies this frame's record without running any pass. Replay
     *  writes are not trace-logged. */
    public void replay() {
        // Writes only final values, bones in first-write order. Adds are not re-added, because the
        // record holds their sums.
        for (Map.Entry<String, Float[]> e : written.entrySet()) {
            Float[] row = e.getValue();
            for (BoneAxis axis : BoneAxis.values()) {
                Float deg = row[axis.ordinal()];
                if (deg != null) {
                    sink.write(e.getKey(), axis, deg);
                }
            }
        }
    }

    /** Collisions recorded this frame — two passes, one bone-axis. */
    public List<String> violations() {
        return List.copyOf(violations);
    }

    /** Number of bone axes written this frame. */
    public int channelsWritten() {
        int n = 0;
        for (Float[] row : written.values()) {
            for (Float deg : row) {
                if (deg != null) {
                    n++;
                }
            }
        }
        return n;
    }

    /** This frame's recorded write, or {@code null} if none. */
    public Float recorded(String bone, BoneAxis axis) {
        Float[] row = written.get(bone);
        return row == null ? null : row[axis.ordinal()];
    }
}
