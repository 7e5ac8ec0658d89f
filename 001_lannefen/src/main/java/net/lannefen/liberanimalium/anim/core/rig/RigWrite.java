package net.lannefen.liberanimalium.anim.core.rig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The single door through which the rig writes a bone, via the {@link BoneSink} it writes through.
 *
 * <p>Every write is recorded, so the rig can replay it on frames that do not run a rig pass, and it can detect more than one pass setting the same bone axis.
 */
public final class RigWrite {

    private BoneSink sink;
    /**
     * Last value written per bone, one slot per BoneAxis ordinal, null where nothing was written
     * since the last reset. Replay walks it in the order bones were first written.
     */
    private final Map<String, Float[]> written = new LinkedHashMap<>();
    /** Who set each bone axis since the last {@link #reset}. */
    private final Map<String, String[]> claims = new LinkedHashMap<>();
    private final List<String> violations = new ArrayList<>();
    /**
     * Writes made before any beginPass are attributed to "?".
     */
    private String pass = "?";

    /** When armed by {@link #armTrace}, each write is recorded so the trace can say who
     *  moved what. Off by default. */
    private List<String> trace;

    public RigWrite(BoneSink sink) {
        this.sink = sink;
    }

    /** Start a fresh frame. The sink itself is left untouched. */
    public void reset() {
        written.clear();
        claims.clear();
        violations.clear();
        pass = "?";
    }

    /** Name the pass that writes next, so a violation can say who raced whom. */
    public void beginPass(String name) {
        pass = name;
    }

    /** Point later reads and writes at the given sink. */
    public void use(BoneSink sink) {
        this.sink = sink;
    }

    /** The current value through the sink. Reading records nothing. */
    public float read(String bone, BoneAxis axis) {
        return sink.read(bone, axis);
    }

    /** Whether a bone exists. No model hard-codes a name, so the door has to ask. */
    public boolean has(String bone) {
        return sink.has(bone);
    }

    /** Set a bone axis to an absolute value, flagging a second pass that does the same to an axis this frame already wrote. */
    public void set(String bone, BoneAxis axis, float value) {
        // An unknown bone is skipped entirely, so it is neither claimed nor recorded for replay.
        if (!sink.has(bone)) {
            return;
        }
        // One claim slot per axis, created on the bone's first set this frame.
        String[] owners = claims.computeIfAbsent(bone, b -> new String[BoneAxis.COUNT]);
        String prior = owners[axis.ordinal()];
        // Only a claim by a different pass counts; the same pass may set an axis again.
        if (prior != null && !prior.equals(pass)) {
            violations.add(bone + "." + axis + " set by '" + prior + "' and again by '" + pass + "'");
        }
        // The latest setter takes the claim, so a third setter is reported against the second, not
        // the first.
        owners[axis.ordinal()] = pass;
        apply(bone, axis, value);
    }

    /** Record a bone axis's current value as written, without claiming it. */
    public void correct(String bone, BoneAxis axis) {
        if (!sink.has(bone)) {
            return;
        }
        // Records the value as it stands so replay restores it. It takes no claim, so it never
        // conflicts with a set.
        apply(bone, axis, sink.read(bone, axis));
    }

    /** Push a bone axis by a delta. */
    public void add(String bone, BoneAxis axis, float delta) {
        if (!sink.has(bone)) {
            return;
        }
        // The delta lands on whatever is in the sink now and takes no claim, so several adds on
        // top of a set stack without a violation.
        apply(bone, axis, sink.read(bone, axis) + delta);
    }

    private void apply(String bone, BoneAxis axis, float value) {
        if (trace != null) {
            // The old value is read before the write, so each line reads from -> to. Locale.ROOT
            // keeps '.' as the decimal mark; 0.5 prints as +0.5000.
            trace.add(String.format(Locale.ROOT, "%-10s %s.%s %+.4f -> %+.4f", pass, bone, axis, sink.read(bone, axis), value));
        }
        sink.write(bone, axis, value);
        written.computeIfAbsent(bone, b -> new Float[BoneAxis.COUNT])[axis.ordinal()] = value;
    }

    /** Begin recording the writes since for the next trace. */
    public void armTrace() {
        trace = new ArrayList<>();
    }

    /** The recorded writes, handed off once and reset. */
    public List<String> drainTrace() {
        // Never armed gives an empty list. Draining disarms, so each arm yields at most one trace.
        List<String> out = trace == null ? List.of() : List.copyOf(trace);
        trace = null;
        return out;
    }

    /**
     * Reapply the recorded writes to the sink, so the bones hold the pose on a frame that runs
     * no pass.
     */
    public void replay() {
        // Replay goes straight to the sink, so it takes no claims, adds no violations and records
        // no trace lines.
        for (Map.Entry<String, Float[]> entry : written.entrySet()) {
            Float[] values = entry.getValue();
            for (BoneAxis axis : BoneAxis.values()) {
                Float value = values[axis.ordinal()];
                if (value != null) {
                    sink.write(entry.getKey(), axis, value);
                }
            }
        }
    }

    /** The bone axes two or more passes set, with who raced whom. */
    public List<String> violations() {
        return List.copyOf(violations);
    }

    /** The number of channels written since the last reset. */
    public int channelsWritten() {
        int n = 0;
        for (Float[] values : written.values()) {
            for (Float value : values) {
                if (value != null) {
                    n++;
                }
            }
        }
        return n;
    }

    /** The last value a pass wrote to a channel this frame, or null when it wrote none there. */
    public Float recorded(String bone, BoneAxis axis) {
        Float[] values = written.get(bone);
        return values == null ? null : values[axis.ordinal()];
    }
}
