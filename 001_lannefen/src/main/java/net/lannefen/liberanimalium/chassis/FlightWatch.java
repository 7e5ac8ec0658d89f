/*
 * Writes debug lines about one entity's flight for a limited number of server ticks. watch picks
 * the entity by id, sets the tick budget and resets the yaw and client-tick memories. Each
 * serverTick call spends one tick of that budget and logs server-side motion, while clientFrame
 * logs at most one line per entity tick and spends none. All state is static and shared, so only
 * one entity is watched at a time and a new watch replaces the old one.
 */
package net.lannefen.liberanimalium.chassis;

import java.util.Locale;

import net.lannefen.liberanimalium.fauna.api.MoveIntent;
import net.lannefen.liberanimalium.platform.Logs;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.slf4j.Logger;

/**
 * Flight diagnostics: debug logging of one watched entity's flight state, on the server and
 * the client, for a set number of ticks.
 */
public final class FlightWatch {

    private static final Logger LOGGER = Logs.get();

    /**
     * -1 means no entity is selected; once serverTick brings remaining to zero, watching turns
     * false on both sides.
     */
    private static volatile int watched = -1;
    private static volatile int remaining = 0;

    /**
     * NaN marks no earlier sample, so the first logged tick reports a turn of zero instead of a
     * jump from an unrelated yaw.
     */
    private static float lastYaw = Float.NaN;
    private static int lastClientTick = Integer.MIN_VALUE;
    private static volatile String renderBranch = "?";

    private FlightWatch() {
    }

    public static void watch(int entityId, int ticks) {
        watched = entityId;
        remaining = ticks;
        lastYaw = Float.NaN;
        lastClientTick = Integer.MIN_VALUE;
        LOGGER.debug("[FlightWatch] watching entity {} for {} ticks", entityId, ticks);
    }

    public static boolean watching(int entityId) {
        return watched == entityId && remaining > 0;
    }

    // --- Server side: one line per server tick ---

    public static void serverTick(FaunaBase d, MoveIntent intent) {
        // The spin watch is ticked on every call, whether or not this entity is watched.
        SpinWatch.serverTick(d, intent);
        if (!watching(d.getId())) return;
        remaining--;

        float yaw = d.yBodyRot;
        // Wrapping keeps the per-tick turn short: a yaw going from 350 to 10 reports 20, not -340.
        float turned = Float.isNaN(lastYaw) ? 0 : Mth.wrapDegrees(yaw - lastYaw);
        lastYaw = yaw;

        Vec3 v = d.getDeltaMovement();
        String intentText = intent == null ? "none" : String.format(Locale.ROOT,
                "dir=(%.2f,%.2f,%.2f) speed=%.2f mode=%s moving=%s",
                intent.direction().x, intent.direction().y, intent.direction().z,
                intent.speed(), intent.mode(), intent.moving());

        LOGGER.debug(
                "[FlightWatch S] {} t={} transport={} flying={} stoodOn={} steered={} vehicle={} | intent {} | "
                        + "syncedPitch={} syncedRoll={} xRot={} yBodyRot={} turned={}/t calcPitch={} throttle={} | "
                        + "vel=({},{},{}) onGround={}",
                d.getName().getString(), d.tickCount, d.getTransportMode(), d.isFlying(), d.stoodOn(),
                d.steeredByRider(), d.isVehicle(), intentText,
                f(d.getSyncedPitch()), f(d.getSyncedRoll()), f(d.getXRot()), f(yaw), f(turned),
                f(d.getStateContext() == null ? Float.NaN : d.getStateContext().getCalculatedPitch()),
                f(d.getThrottleLevel()), f((float) v.x), f((float) v.y), f((float) v.z), d.onGround());

        if (remaining == 0) LOGGER.debug("[FlightWatch] done");
    }

    // --- Client side: animator values plus the resulting orientation, once per tick ---

    public static void clientFrame(FaunaBase d, float targetPitch, float targetRoll,
                                   float smoothedPitch, float smoothedRoll,
                                   boolean rolling, Quaternionf orientation) {
        if (!watching(d.getId())) return;
        // Several frames can render within one tick; only the first frame of each tick is logged.
        if (d.tickCount == lastClientTick) return;
        lastClientTick = d.tickCount;

        // A null orientation prints NaN for all three angles instead of failing.
        Vector3f euler = orientation == null
                ? new Vector3f(Float.NaN)
                : orientation.getEulerAnglesXYZ(new Vector3f());

        LOGGER.debug(
                "[FlightWatch C] {} t={} transport={} flying={} | targets pitch={} roll={} (rad) | smoothed pitch={} roll={} | "
                        + "isRolling={} | syncedPitch={} syncedRoll={} xRot={} | orientation euler=({},{},{}) deg | renderFlightBranch={}",
                d.getName().getString(), d.tickCount, d.getTransportMode(), d.isFlying(),
                f(targetPitch), f(targetRoll), f(smoothedPitch), f(smoothedRoll), rolling,
                f(d.getSyncedPitch()), f(d.getSyncedRoll()), f(d.getXRot()),
                f((float) Math.toDegrees(euler.x)), f((float) Math.toDegrees(euler.y)),
                f((float) Math.toDegrees(euler.z)), renderBranch);
    }

    public static void renderBranch(FaunaBase d, String what) {
        // Stored without checking the tick budget; the next client line reports whatever value was
        // set last.
        if (watched == d.getId()) renderBranch = what;
    }

    private static String f(float v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }
}
