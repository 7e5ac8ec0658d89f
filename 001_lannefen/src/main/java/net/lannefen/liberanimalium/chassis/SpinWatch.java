package net.lannefen.liberanimalium.chassis;

import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.lannefen.liberanimalium.body.state.TransportMode;
import net.lannefen.liberanimalium.fauna.api.MoveIntent;
import net.lannefen.liberanimalium.fauna.core.FaunaMind;
import net.lannefen.liberanimalium.platform.Logs;
import net.lannefen.liberanimalium.platform.Services;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * A cheap guard rail for navigation.
 *
 * <p>Watches a grounded body that is steering itself, sums how far it turns inside a short window, and when it
 * turns a lot without getting anywhere, logs its whole navigation state so a reader can see what was driving it.
 *
 * <p>It never changes the outcome, it reports. Disarmed in production.
 */
public final class SpinWatch {

    private static final Logger LOGGER = Logs.get();

    /** Length of one measuring window, in ticks. */
    static final int WINDOW_TICKS = 100;
    /** Turning inside one window, in degrees, at or above which the body counts as spinning. */
    static final float TURN_DEGREES = 720F;
    /** A spinning body that moved less than this many blocks in the window is reported. */
    static final double MOVED_BLOCKS = 1.5D;
    /** A spin is reported once, then left alone for this long, in ticks, so a long confusion reads as one event. */
    static final int QUIET_TICKS = 600;

    /**
     * Weak keys, so a body that is gone from the world no longer holds its state in the map.
     */
    private static final Map<FaunaBase, State> STATES = new WeakHashMap<>();

    private SpinWatch() {
    }

    /**
     * Looks at one body. Runs every tick, so it is kept cheap: a small map write, with the output behind the guard.
     */
    static void serverTick(FaunaBase body, MoveIntent intent) {
        if (Services.platform().isProduction()) {
            return;
        }
        // Only a body on its own feet is measured. A phase, a rider, or a hitchhike is somebody else's
        // drive and read from inside would only ever cry wolf.
        if (body.getTransportMode() != TransportMode.GROUNDED || body.steeredByRider() || body.isPassenger()) {
            // Dropping the state means that when the body is grounded again it starts a fresh
            // window, with no stale yaw or anchor.
            STATES.remove(body);
            return;
        }
        State s = STATES.computeIfAbsent(body, b -> new State());
        float yaw = body.getYRot();
        // On the first sample the yaw is still NaN, so no turning is counted against an unknown
        // start.
        if (!Float.isNaN(s.yaw)) {
            // Wrapping keeps a turn across the ±180 seam small: 179 to -179 adds 2 degrees, not
            // 358.
            s.turned += Math.abs(Mth.wrapDegrees(yaw - s.yaw));
        }
        s.yaw = yaw;
        int now = body.tickCount;
        // The first call has no anchor yet, so it falls through and opens the first window.
        if (s.anchor != null && now - s.since < WINDOW_TICKS) {
            return;
        }
        // 720 degrees is two full turns in 100 ticks. The quiet period only suppresses the report;
        // windows still close and reset.
        if (s.anchor != null && s.turned >= TURN_DEGREES && now >= s.quietUntil) {
            double moved = body.position().distanceTo(s.anchor);
            if (moved < MOVED_BLOCKS) {
                s.quietUntil = now + QUIET_TICKS;
                say(body, intent, s.turned, now - s.since, moved);
            }
        }
        // Every closed window starts a new one from here, whether or not it was reported.
        s.anchor = body.position();
        s.since = now;
        s.turned = 0F;
    }

    private static void say(FaunaBase body, MoveIntent intent, float turned, int ticks, double moved) {
        FaunaMind mind = body.faunaMind();
        String holder = mind == null || mind.holder() == null ? "none" : mind.holder().id();
        String route = mind == null ? "no mind" : mind.route().idle() ? "idle" : mind.route().progress();
        Vec3 node = mind == null ? null : mind.route().currentNodePoint();
        Vec3 at = body.position();
        String intentText = intent == null ? "none"
                : String.format(Locale.ROOT, "dir=(%.2f,%.2f) speed=%.2f moving=%s",
                        intent.direction().x, intent.direction().z, intent.speed(), intent.moving());
        LOGGER.debug("[Spin] {} #{} at ({}, {}, {}) turned {} deg in {} ticks, moved {} "
                        + "| drive={} route={} node={} | intent {} | yaw={} onGround={} wall={} on={} water={}",
                body.getName().getString(), body.getId(),
                f(at.x), f(at.y), f(at.z), Math.round(turned), ticks, f(moved),
                holder, route, node == null ? "none" : "(" + f(node.x) + ", " + f(node.y) + ", " + f(node.z) + ")",
                intentText,
                f(body.getYRot()), body.onGround(), body.horizontalCollision,
                body.getBlockStateOn().getBlock().getDescriptionId(), body.isInWater());
    }

    private static String f(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    private static final class State {
        float yaw = Float.NaN;
        /** Turning summed since the last judged step, degrees. */
        float turned;
        Vec3 anchor;
        int since;
        /**
         * Starting at the minimum lets the first spin report at any tick count.
         */
        int quietUntil = Integer.MIN_VALUE;
    }
}
