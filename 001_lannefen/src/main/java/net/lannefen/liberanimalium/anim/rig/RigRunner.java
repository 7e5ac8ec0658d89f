package net.lannefen.liberanimalium.anim.rig;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.lannefen.liberanimalium.anim.core.rig.BoneSink;
import net.lannefen.liberanimalium.anim.core.rig.RigWrite;
import net.lannefen.liberanimalium.anim.core.rig.Skeleton;
import net.lannefen.liberanimalium.platform.Logs;
import net.lannefen.liberanimalium.util.PerfClock;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.slf4j.Logger;

/**
 * Runs a {@link RigSpec}'s ordered passes, timing each one, holding the frame write, and reporting cross-pass bone-axis conflicts at most once per tick.
 *
 * All name-to-call binding is the spec's job, so this runner names no concrete pass and never branches on species.
 *
 * <p>It reads the spec through the {@link RiggedBody#animRig} seam, holds the frame write, and points it at the live skeleton each frame.
 */
public final class RigRunner {

    private static final Logger LOGGER = Logs.get();
    private final RigWrite write;
    private final BoneSink sink;

    public RigRunner() {
        this(new PoseSink());
    }

    /** The sink the frame is driven through. */
    public RigRunner(BoneSink sink) {
        this.sink = sink;
        this.write = new RigWrite(sink);
    }

    /** Last game tick the conflict warning fired for, so it is rate-limited to once a tick. */
    private int lastComplaint = Integer.MIN_VALUE;

    /** A one-shot hook handing the next first-pass frame's write trace to whoever asked.
     *  Cleared as it fires. */
    private java.util.function.Consumer<List<String>> traceSink;

    /**
     * Run {@code body}'s passes for {@code model} this frame: on a first pass solve each pass and
     * record its writes; otherwise replay the recorded writes and let each pass repeat.
     */
    public void run(RiggedBody body, Skeleton model, float partialTick, boolean firstPass, Map<String, RigPass> registry) {
        run(body, model, partialTick, firstPass, registry, new org.joml.Matrix4f(), Vec3.ZERO);
    }

    /**
     * As {@link #run}, with the frame's render transform and drawn position.
     */
    public void run(RiggedBody body, Skeleton model, float partialTick, boolean firstPass, Map<String, RigPass> registry, Matrix4f modelToWorld, Vec3 drawnPosition) {
        // Bound before any replay or solve, so every read and write this frame addresses this
        // model.
        sink.bind(model);
        write.use(sink);
        RigSpec spec = body.animRig();
        RigFrame frame = new RigFrame(body, model, write, spec, partialTick, modelToWorld, drawnPosition);
        // The replay path does not reset, claim, check bones, trace or complain. It reuses what
        // the last first pass recorded.
        if (!firstPass) {
            // A frame that is not the first pass replays the writes the last solve recorded,
            // then lets each pass repeat.
            long mark = CLOCK_REPLAY.start();
            write.replay();
            CLOCK_REPLAY.end(mark);
            for (String name : spec.passes()) {
                RigPass pass = registry.get(name);
                // A pass name the registry lacks is skipped without notice.
                if (pass == null) {
                    continue;
                }
                pass.repeat(frame);
            }
            return;
        }
        // The first time a species runs, check its bones against the sink the frame actually
        // drives.
        String species = body.animSpeciesId();
        // Checked once per species, against the sink this runner actually drives.
        if (!RigReport.checked(species)) {
            RigReport.check(species, spec, body.animPartBones(), sink);
        }
        // Cleared before solving, so claims and violations cover this frame's passes only.
        write.reset();
        // The request is captured before solving. Only it receives this frame's trace.
        java.util.function.Consumer<List<String>> request = traceSink;
        if (request != null) write.armTrace();
        long rigMark = CLOCK.start();
        for (String name : spec.passes()) {
            RigPass pass = registry.get(name);
            if (pass == null) {
                continue;
            }
            // Named before solve so every claim and trace line carries this pass's name.
            write.beginPass(name);
            PerfClock.Section clock =
                    PASS_CLOCKS.computeIfAbsent(pass, p -> PerfClock.client("rig." + name));
            long mark = clock.start();
            pass.solve(frame);
            clock.end(mark);
        }
        CLOCK.end(rigMark);
        if (request != null) {
            // Cleared before the hand-off so the hook fires exactly once.
            traceSink = null;
            request.accept(write.drainTrace());
        }
        // Runs after every pass so it sees the whole frame's violations.
        complain(body);
    }


    /** Hand the next first-pass frame's write trace to {@code sink}. */
    public void traceNextFrame(java.util.function.Consumer<List<String>> sink) {
        traceSink = sink;
    }

    /** The frame total and the replay path. One clock per pass, created on its first solve. */
    private static final PerfClock.Section CLOCK = PerfClock.client("rig");
    private static final PerfClock.Section CLOCK_REPLAY = PerfClock.client("rig.replay");
    private static final Map<RigPass, PerfClock.Section> PASS_CLOCKS = new IdentityHashMap<>();

    /** Warn at most once per tick if any pass contested a bone-axis channel this frame. */
    private void complain(RiggedBody body) {
        List<String> violations = write.violations();
        // Nothing is logged when nothing was contested, or when this tick has already logged.
        if (violations.isEmpty() || body.animTick() == lastComplaint) {
            return;
        }
        lastComplaint = body.animTick();
        LOGGER.warn("[Rig] {}: {} bone-axis written by two passes: {}", body.animSpeciesId(), violations.size(), String.join("; ", violations));
    }

    /** The bone-axis channels two or more passes set, with who raced whom. */
    public List<String> violations() {
        return write.violations();
    }

    /** The frame write, so a guard can read what moved a bone axis. */
    public RigWrite writes() {
        return write;
    }

}
