package net.lannefen.liberanimalium.anim.rig;

import com.mojang.logging.LogUtils;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import mod.azure.azurelib.common.model.AzBakedModel;

import net.lannefen.liberanimalium.util.PerfClock;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.slf4j.Logger;

/**
 * Drives a {@link RigSpec} against a model for a {@link RiggedBody}: on the
 * first pass of a frame each declared pass solves in order; later passes
 * replay the recorded writes.
 */
public final class RigRunner {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final BoneSink sink;
    private final RigWrite write;

    public RigRunner() {
        this(new AzBoneSink());
    }

    public RigRunner(BoneSink sink) {
        this.sink = sink;
        this.write = new RigWrite(sink);
    }

    /**
     * Starts below any real tick value, so the first violation always logs. A body whose tick is
     * MIN_VALUE is the one exception.
     */
    private int lastComplaint = Integer.MIN_VALUE;

    /**
     * One-shot trace request slot: the next first-pass solve hands its
     * ordered write log here and clears the slot.
     */
    private Consumer<List<String>> traceSink;

    /**
     * Runs the rig against {@code model}. Only the first pass of a frame
     * runs the solvers; the rest replay the recorded writes and let each
     * pass re-apply.
     */
    public void run(RiggedBody body, AzBakedModel model, float pt, boolean firstPass,
            Map<String, RigPass> registry) {
        run(body, model, pt, firstPass, registry, new Matrix4f(), Vec3.ZERO);
    }

    /** As above, with the draw transform and drawn position handed to the frame. */
    public void run(RiggedBody body, AzBakedModel model, float pt, boolean firstPass,
            Map<String, RigPass> registry, Matrix4f modelToWorld, Vec3 drawnPosition) {
        // The sink must point at this model before the audit, writes or replay touch it.
        sink.bind(model);
        RigSpec spec = body.animRig();
        RigFrame frame = new RigFrame(body, model, write, spec, pt, modelToWorld, drawnPosition);
        // Replay passes skip reset(), so they re-apply the record of the last first-pass solve.
        if (!firstPass) {
            long r = CLOCK_REPLAY.start();
            write.replay();
            for (String name : spec.passes()) {
                RigPass pass = registry.get(name);
                if (pass != null) {
                    pass.repeat(frame);
                }
            }
            CLOCK_REPLAY.end(r);
            return;
        }
        String species = body.animSpeciesId();
        // Pre-test so animPartBones() is not built on every frame. check() also guards against
        // repeats.
        if (!RigReport.checked(species)) {
            RigReport.check(species, spec, body.animPartBones(), sink);
        }
        // Clears last frame's claims, so violations only ever cover one solve.
        write.reset();
        // A pending trace request arms the write log for this solve.
        Consumer<List<String>> trace = traceSink;
        if (trace != null) {
            write.armTrace();
        }
        long t = CLOCK.start();
        for (String name : spec.passes()) {
            RigPass pass = registry.get(name);
            // Names with no registered pass are skipped silently and claim nothing.
            if (pass == null) {
                continue;
            }
            // Set before solve so any collision is blamed on this pass.
            write.beginPass(name);
            // Keyed by pass identity. The section takes the name under which that instance was
            // first seen.
            PerfClock.Section section = PASS_CLOCKS.computeIfAbsent(pass, p -> PerfClock.client("rig." + name));
            long s = section.start();
            pass.solve(frame);
            section.end(s);
        }
        CLOCK.end(t);
        if (trace != null) {
            // The request is one-shot: clear it and hand over the log.
            traceSink = null;
            trace.accept(write.drainTrace());
        }
        // Runs after every pass, so it sees the whole frame's collisions.
        complain(body);
    }

    /** Requests the write log of the next first-pass solve. */
    public void traceNextFrame(Consumer<List<String>> sink) {
        traceSink = sink;
    }

    /** Profiler clocks — {@code rig} brackets the whole solve, each
     *  {@code rig.<pass>} one declared pass, and {@code rig.replay} the
     *  repeats. */
    private static final PerfClock.Section CLOCK = PerfClock.client("rig");
    private static final PerfClock.Section CLOCK_REPLAY = PerfClock.client("rig.replay");
    private static final Map<RigPass, PerfClock.Section> PASS_CLOCKS = new IdentityHashMap<>();

    /** Warns at most once per tick that two passes wrote the same
     *  bone-axis this frame. */
    private void complain(RiggedBody body) {
        List<String> violations = write.violations();
        // Several frames in one tick log at most once.
        if (violations.isEmpty() || body.animTick() == lastComplaint) {
            return;
        }
        lastComplaint = body.animTick();
        LOGGER.warn("[Rig] {}: {} bone-axis written by two passes: {}",
                body.animSpeciesId(), violations.size(), String.join("; ", violations));
    }

    /** Two passes wrote the same bone-axis in the latest frame; empty = clean. */
    public List<String> violations() {
        return write.violations();
    }

    /** The write recorder, for reading the raw written values. */
    public RigWrite writes() {
        return write;
    }
}
