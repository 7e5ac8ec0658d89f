package net.lannefen.liberanimalium.fauna.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.Arms;
import net.lannefen.liberanimalium.fauna.api.MoveMode;
import net.lannefen.liberanimalium.fauna.know.Representation;
import net.minecraft.world.phys.Vec3;

/**
 * Where an animal looks — a bounded heuristic, not a model. Per window it picks a visible creature,
 * else a glance aside from its current heading, else a bearing toward where it is going, and holds
 * that pick until the window turns.
 *
 * <p>Seeded ({@link Seeds}) so a pick holds for whole windows and two animals looking at the same
 * scene pick differently — no random calls, no wall clock.
 */
final class Gaze {

    private Gaze() {}

    /** The window the current pick is held for, and the pick itself. */
    static final class Hold {
        /**
         * Starts below any real window, so the first tick always picks.
         */
        private long window = Long.MIN_VALUE;
        @Nullable private Vec3 point;
        @Nullable private UUID creature;

        boolean holds(long window) {
            return this.window == window;
        }

        void take(long window, @Nullable Vec3 point, @Nullable UUID creature) {
            this.window = window;
            this.point = point;
            this.creature = creature;
        }

        /**
         * Let go of the held pick while keeping its window, so nothing is re-picked until the window
         * turns.
         */
        void rest() {
            this.point = null;
            this.creature = null;
        }

        @Nullable
        Vec3 point() {
            return point;
        }

        @Nullable UUID creature() {
            return creature;
        }
    }

    /** Runs in BEHAVIOR, after the arbiter picks. */
    static void tick(FaunaMind mind) {
        AnimalHandle mob = mind.handle();
        Hold hold = mind.gazeHold();
        // Asleep or down: the pick is dropped and the eyes released on every tick while it lasts.
        if (mob.asleep() || mob.incapacitated()) {
            hold.rest();
            mob.gazeAt(null);
            return;
        }
        long now = window(mob.faunaId(), mind.age());
        if (!hold.holds(now)) {
            choose(mind, mob, hold, now);
        }
        // A held creature is re-estimated every tick and dropped once it is no longer visible; a
        // held point is dropped once the eye has reached it.
        Vec3 at = hold.point();
        if (hold.creature() != null) {
            Representation rep = mind.knowledge().about(hold.creature());
            // Re-estimated each tick from knowledge, so the gaze follows the creature's estimated
            // position within the window.
            at = rep != null && rep.visible() ? mind.knowledge().estimate(rep, mind.age(), mob.species()) : null;
        } else if (at != null && passed(mob.eyePosition(), at)) {
            at = null;
        }
        // A standing ground animal always turns; any other animal looks only where its arms can aim.
        boolean standing = mind.route().idle()
                && mob.currentMode() == net.lannefen.liberanimalium.fauna.api.MoveMode.GROUND;
        if (at != null && (standing || Arms.of(mob).canAimAt(at))) {
            mob.gazeAt(at, hold.creature());
        } else {
            // Dropping the pick keeps its window, so a point the arms cannot aim at is not
            // re-picked until the window turns.
            hold.rest();
            mob.gazeAt(null);
        }
    }

    /**
     * Whether the eye has come horizontally within {@link GazeTuning#GAZE_NEAR} of the point.
     */
    static boolean passed(Vec3 eye, Vec3 point) {
        double dx = point.x - eye.x;
        double dz = point.z - eye.z;
        // Squared distances avoid a root; with GAZE_NEAR 2 the threshold is 4. Height is ignored.
        return dx * dx + dz * dz < GazeTuning.GAZE_NEAR * GazeTuning.GAZE_NEAR;
    }

    /**
     * Picks and holds this window's gaze target, tagging it with the creature's id when the pick is
     * one of the visible creatures.
     */
    private static void choose(FaunaMind mind, AnimalHandle mob, Hold hold, long now) {
        long window = window(mob.faunaId(), mind.age());
        // Visible creatures, ordered by their seeded interest for this window.
        List<Representation> seen = new ArrayList<>();
        for (Representation rep : mind.knowledge().all()) {
            if (rep.visible()) {
                seen.add(rep);
            }
        }
        // Ascending, so index 0 is the most interesting creature, the one pick returns.
        seen.sort(java.util.Comparator.comparingDouble(rep -> interest(rep.id(), window)));
        List<Vec3> creatures = new ArrayList<>(seen.size());
        for (Representation rep : seen) {
            creatures.add(mind.knowledge().estimate(rep, mind.age(), mob.species()));
        }
        // Where the route is heading, if the animal is travelling.
        Vec3 going = mind.route().idle() ? null : mind.route().pursuitTarget(mob);
        Vec3 target = pick(mob.faunaId(), mind.age(), mob.eyePosition(), mob.lookDirection(),
                creatures, going);
        // Only a pick that is one of the creatures' own points carries that creature's id.
        int which = target == null ? -1 : creatures.indexOf(target);
        // indexOf matches by equals, so the identity check keeps an id off a level point that
        // merely equals a creature's estimate.
        hold.take(now, target, which < 0 || creatures.get(which) != target ? null : seen.get(which).id());
    }

    /** Window index for an animal's next re-pick, jittered per animal. */
    private static long window(java.util.UUID id, long now) {
        // floorMod keeps the jitter in 0..99 even for a negative mix. E.g. a jitter of 30 turns
        // the window at ages 70, 170, 270.
        long jitter = Math.floorMod(Seeds.mix(id, GazeTuning.WINDOW_SALT), GazeTuning.WINDOW_TICKS);
        return Math.floorDiv(now + jitter, GazeTuning.WINDOW_TICKS);
    }

    /** A stable per-creature, per-window value: smaller means more interesting. */
    private static double interest(java.util.UUID creature, long window) {
        // Keyed by the creature and the viewer's window, so it is fixed within a window and
        // reshuffles when the window turns.
        return Seeds.unit(creature, window + GazeTuning.PICK_SALT);
    }

    /**
     * The window's point, or null to look nowhere: the most interesting visible creature, else a
     * glance aside from the current heading, else a bearing toward where the animal is going.
     */
    @Nullable
    static Vec3 pick(java.util.UUID id, long now, Vec3 eye, Vec3 facing, List<Vec3> creatures,
            @Nullable Vec3 going) {
        long window = window(id, now);
        // A creature is chosen in about 70% of windows that have one visible.
        if (!creatures.isEmpty() && Seeds.unit(id, window) < GazeTuning.CREATURE_SHARE) {
            return creatures.get(0);
        }
        // A glance aside from the current heading, narrower while going somewhere.
        if (Seeds.unit(id, window + GazeTuning.ASIDE_SALT) < GazeTuning.ASIDE_SHARE) {
            // Yaw runs from +x toward +z, matching the cos and sin in level.
            double ahead = Math.atan2(facing.z, facing.x);
            double reach = going != null ? GazeTuning.ASIDE_DEG_WALKING : GazeTuning.ASIDE_DEG;
            // unit*2-1 maps to -1..1, so e.g. 0.75 gives +60 degrees idle, or +12.5 while going.
            double aside = Math.toRadians((Seeds.unit(id, window + GazeTuning.PICK_SALT) * 2 - 1) * reach);
            return level(eye, ahead + aside);
        }
        if (going != null) {
            double dx = going.x - eye.x;
            double dz = going.z - eye.z;
            // Too close to the goal to give a meaningful bearing.
            if (dx * dx + dz * dz < 1.0) {
                return null;
            }
            return level(eye, Math.atan2(dz, dx));
        }
        return null;
    }

    /** A point {@link GazeTuning#GAZE_REACH} away on the eye's horizontal plane, at the given bearing. */
    private static Vec3 level(Vec3 eye, double yaw) {
        return eye.add(Math.cos(yaw) * GazeTuning.GAZE_REACH, 0.0, Math.sin(yaw) * GazeTuning.GAZE_REACH);
    }
}
