package net.lannefen.liberanimalium.chassis;

import com.mojang.logging.LogUtils;

import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.lannefen.liberanimalium.body.state.TransportMode;
import net.lannefen.liberanimalium.fauna.api.MoveIntent;
import net.lannefen.liberanimalium.fauna.core.FaunaMind;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * Diagnoses a fauna spinning in place. When a body turns many degrees inside a
 * short window while barely going anywhere, report the state behind it: which
 * mind holds the wheel, what its route is doing, which node it chases, where
 * it stands and what its intent says.
 */
public final class SpinWatch {

  private static final Logger LOGGER = LogUtils.getLogger();

  /** The window size in ticks. */
  static final int WINDOW_TICKS = 100;

  /** Heading change that counts as spinning, in degrees. */
  static final float TURN_DEGREES = 720f;

  /** Travel under which a turn counts as going nowhere. */
  static final double MOVED_BLOCKS = 1.5;

  /** Quiet period after a report, so one fault prints one line, not one per tick. */
  static final int QUIET_TICKS = 600;

  /**
   * Weak keys let a body that is no longer referenced elsewhere drop out of the map without an
   * explicit remove.
   */
  private static final Map<FaunaBase, State> STATES = new WeakHashMap<>();

  private SpinWatch() {}

  /** Call once per server tick. */
  static void serverTick(FaunaBase body, MoveIntent intent) {
    if (body.getTransportMode() != TransportMode.GROUNDED
        || body.steeredByRider()
        || body.isPassenger()) {
      // Leaving the grounded, unridden state discards the window, so a later return starts over
      // with no anchor and an unset yaw.
      STATES.remove(body);
      return;
    }

    State s = STATES.computeIfAbsent(body, b -> new State());
    float yaw = body.getYRot();
    // The first tick of a window state has a NaN yaw and adds no turn. wrapDegrees takes the short
    // way round, so a change from 350 to 10 adds 20, not 340.
    if (!Float.isNaN(s.yaw)) {
      s.turned += Math.abs(Mth.wrapDegrees(yaw - s.yaw));
    }
    s.yaw = yaw;

    int now = body.tickCount;
    // Yaw is summed every tick, but the window is judged only once it has run WINDOW_TICKS. A
    // state with no anchor falls through at once to set one.
    if (s.anchor != null && now - s.since < WINDOW_TICKS) return;

    // 720 degrees in 100 ticks averages 7.2 degrees per tick.
    if (s.anchor != null && s.turned >= TURN_DEGREES
        && now >= s.quietUntil) {
      double moved = body.position().distanceTo(s.anchor);
      if (moved < MOVED_BLOCKS) {
        // The quiet period starts before logging, so a failure while logging cannot cause a report
        // on every tick.
        s.quietUntil = now + QUIET_TICKS;
        say(body, intent, s.turned, now - s.since, moved);
      }
    }
    // The window resets whether or not it was reported.
    s.anchor = body.position();
    s.since = now;
    s.turned = 0f;
  }

  private static void say(FaunaBase body, MoveIntent intent, float turned,
      int ticks, double moved) {
    FaunaMind mind = body.faunaMind();

    String holder = mind == null || mind.holder() == null
        ? "none" : mind.holder().id();
    String route = mind == null ? "no mind"
        : mind.route().idle() ? "idle" : mind.route().progress();
    Vec3 node = mind == null ? null : mind.route().currentNodePoint();
    Vec3 at = body.position();

    String intentText = intent == null ? "none"
        : String.format(Locale.ROOT,
            "dir=(%.2f,%.2f) speed=%.2f moving=%s",
            intent.direction().x, intent.direction().z,
            intent.speed(), intent.moving());

    LOGGER.debug("[Spin] {} #{} at ({}, {}, {}) turned {} deg in {} ticks,"
            + " moved {} | drive={} route={} node={} | intent {}"
            + " | yaw={} onGround={} wall={} on={} water={}",
        body.getName().getString(), body.getId(),
        f(at.x), f(at.y), f(at.z), Math.round(turned), ticks, f(moved),
        holder, route,
        node == null ? "none" : "(" + f(node.x) + ", " + f(node.y)
            + ", " + f(node.z) + ")",
        intentText,
        f(body.getYRot()), body.onGround(), body.horizontalCollision,
        body.getBlockStateOn().getBlock().getDescriptionId(),
        body.isInWater());
  }

  private static String f(double v) {
    return String.format(Locale.ROOT, "%.2f", v);
  }

  /** Accumulated window state, held per body. */
  private static final class State {
    float yaw = Float.NaN;
    float turned;
    Vec3 anchor;
    int since;
    /**
     * MIN_VALUE lets the very first full window report.
     */
    int quietUntil = Integer.MIN_VALUE;
  }
}
