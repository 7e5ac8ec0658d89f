package net.lannefen.liberanimalium.body.anim;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.lannefen.liberanimalium.anim.ExpressionEventClient;
import net.lannefen.liberanimalium.anim.clip.BoneMemory;
import net.lannefen.liberanimalium.anim.core.flow.Drive;
import net.lannefen.liberanimalium.anim.core.flow.DriveSpec;
import net.lannefen.liberanimalium.anim.core.molang.AnimQueries;
import net.lannefen.liberanimalium.anim.api.SignalView;
import net.lannefen.liberanimalium.anim.core.rig.Skeleton;
import net.lannefen.liberanimalium.body.anim.binding.AnimationBindingLoader;
import net.lannefen.liberanimalium.body.anim.binding.StateSnapshot;
import net.lannefen.liberanimalium.body.state.FaunaStateContext;
import net.lannefen.liberanimalium.chassis.FaunaAnimator;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.platform.Logs;
import net.minecraft.util.Mth;

import org.slf4j.Logger;

/**
 * Runs a creature's drive layer on top of the pose its animator produced.
 *
 * <p>A creature with an empty {@link DriveSpec} builds and drives nothing, and every reader here then answers
 * "not driven".
 *
 * <p>Per-body state is keyed by <b>entity id</b>, not by the {@code FaunaBase} instance. The registry is a
 * {@code ConcurrentHashMap} so it can be reached from more than one thread.
 */
public final class DriveStage {

    /**
     * Longest time step, in ticks, fed to a drive in one apply.
     */
    private static final double MAX_STEP_TICKS = 4.0;
    /**
     * Entries are created on the first apply of a driven body and stay until forget or forgetAll.
     * Nothing here evicts them.
     */
    private static final Map<Integer, Body> BODIES = new ConcurrentHashMap<>();
    private static final Logger LOG = Logs.get("DRIVELOG");

    /**
     * One body's drive together with the animator it was built for and that animator's generation at build time.
     */
    private static final class Body {
        /**
         * The entity-tick time of the last applied pose.
         */
        double time = Double.NaN;
        Drive drive;
        FaunaAnimator<?> animator;
        int generation;
    }

    private DriveStage() {
    }

    /**
     * Drop a body's entry.
     */
    public static void forget(int entityId) {
        BODIES.remove(entityId);
    }

    /**
     * Drop every entry ({@link #forget} on every body).
     */
    public static void forgetAll() {
        BODIES.clear();
    }

    /** Whether this creature declares a non-empty {@link DriveSpec} chain. */
    public static boolean drives(FaunaBase body) {
        return !body.animRig().drive().isEmpty();
    }

    /** The body's current drive, null when nothing has been built for it yet. */
    private static Drive of(FaunaBase body) {
        // This only looks up. The readers below never create an entry, so a body that was never
        // applied reads as not driven.
        Body b = BODIES.get(body.getId());
        return b == null ? null : b.drive;
    }

    /** Drive weight for a signal, 0 when nothing drives the body. */
    public static double weight(FaunaBase body, String name) {
        Drive d = of(body);
        return d == null ? 0.0 : d.weight(name);
    }

    /** Whether the drive allows stepping; false when nothing drives the body. */
    public static boolean stepsAllowed(FaunaBase body) {
        Drive d = of(body);
        return d != null && d.stepsAllowed();
    }

    /** Whether the drive reports moving steps; false when nothing drives the body. */
    public static boolean stepsMoving(FaunaBase body) {
        Drive d = of(body);
        return d != null && d.stepsMoving();
    }

    /** Whether the drive's clips carry the steps; false when nothing drives the body. */
    public static boolean clipSteps(FaunaBase body) {
        Drive d = of(body);
        return d != null && d.clipSteps();
    }

    /** The limbs the drive currently holds off, empty when nothing drives the body. */
    public static Set<String> limbsOff(FaunaBase body) {
        Drive d = of(body);
        return d == null ? Set.of() : d.limbsOff();
    }

    /**
     * A {@link Drive.Base} writing into the given {@link BoneMemory}: slot 0 rotation, 1 position, 2 scale.
     */
    public static Drive.Base base(BoneMemory memory) {
        // A fresh adapter is made on each call. All three slots go to the same memory and differ
        // only by slot number.
        return new Drive.Base() {
            @Override
            public void rotation(int bone, float x, float y, float z) {
                memory.wrote(bone, 0, x, y, z);
            }

            @Override
            public void position(int bone, float x, float y, float z) {
                memory.wrote(bone, 1, x, y, z);
            }

            @Override
            public void scale(int bone, float x, float y, float z) {
                memory.wrote(bone, 2, x, y, z);
            }
        };
    }

    /**
     * Write the body's drive into its skeleton, advancing the body's entry to this pose's entity-tick time.
     * Does nothing without a drive chain, a skeleton or a bone memory. The drive is rebuilt whenever the spec,
     * the animator or the animator's generation changed since it was built.
     */
    public static void apply(FaunaBase body, FaunaAnimator<?> animator,
                             Skeleton skeleton, BoneMemory memory, float partialTick) {
        DriveSpec spec = body.animRig().drive();
        // This returns before touching the registry, so a skipped frame neither creates an entry
        // nor moves its time. The next apply's gap is then clamped like any other.
        if (spec.isEmpty() || skeleton == null || memory == null) {
            return;
        }
        // The first apply after a (re)build of the entry steps by 0; later gaps are clamped.
        Body entry = BODIES.computeIfAbsent(body.getId(), id -> new Body());
        // Fractional entity-tick time: tickCount 100 with partialTick 0.25 gives 100.25.
        double now = body.tickCount + partialTick;
        // Backwards gaps become 0 and long gaps stop at MAX_STEP_TICKS. Going from 10.5 to 17.0
        // steps 4.0, not 6.5.
        double dt = Double.isNaN(entry.time) ? 0.0 : Mth.clamp(now - entry.time, 0.0, MAX_STEP_TICKS);
        entry.time = now;
        String prefix = AnimationBindingLoader.get(body.animBindingKey()).speciesPrefix();
        // The spec is compared by identity, so an equal but newly built spec still rebuilds. A
        // rebuild keeps entry.time, so the new drive's first step is the ordinary clamped gap, not
        // 0.
        if (entry.drive == null
                || entry.drive.spec() != spec
                || entry.animator != animator
                || entry.generation != animator.generation()) {
            entry.animator = animator;
            entry.generation = animator.generation();
            // These callbacks capture this body and animator and live as long as this drive does.
            entry.drive = new Drive(spec, prefix,
                    name -> animator.clipFor(body, name),
                    body.getRandom()::nextInt,
                    event -> ExpressionEventClient.fireLocal(
                            body, body.getId(), event, body.level().getGameTime()),
                    woke -> LOG.debug(
                            "[DRIVELOG] {} t={} woke {} transport={} onGround={} speed={} vy={} pitch={}",
                            body.getName().getString(), body.tickCount, woke,
                            body.getTransportMode(), body.onGround(),
                            String.format(Locale.ROOT, "%.3f", body.getHorizontalSpeed()),
                            String.format(Locale.ROOT, "%.3f", body.getDeltaMovement().y),
                            body.getStateContext() == null ? "n/a" : String.format(Locale.ROOT, "%.1f",
                                    body.getStateContext().getCalculatedPitch())));
        }
        // Bind the body's own state snapshot for the drive's queries, restoring the previous view afterwards.
        FaunaStateContext context = body.getStateContext();
        // With no context or no resolver, the drive runs against whatever view is already bound.
        StateSnapshot snapshot =
                context == null
                || context.getBindingResolver() == null
                ? null : context.getBindingResolver().snapshot();
        SignalView saved = AnimQueries.bound();
        if (snapshot != null) {
            AnimQueries.bind(snapshot);
        }
        try {
            // Animation time is divided by 20, the game's ticks per second, so 60 becomes 3.0.
            entry.drive.apply(
                    dt, animator.animTime() / 20.0, skeleton, base(memory));
        } finally {
            // Restoring in finally keeps a throwing drive from leaving this body's snapshot bound.
            // With no snapshot nothing was bound, and nothing is restored.
            if (snapshot != null) {
                AnimQueries.bind(saved);
            }
        }
    }
}
