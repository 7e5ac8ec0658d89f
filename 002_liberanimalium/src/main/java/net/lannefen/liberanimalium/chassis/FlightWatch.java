package net.lannefen.liberanimalium.chassis;

import com.mojang.logging.LogUtils;

import java.util.Locale;

import net.lannefen.liberanimalium.fauna.api.MoveIntent;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.slf4j.Logger;

/**
 * Debug trace of one entity's flight, off until a watch is set with
 * {@link #watch}.
 *
 * <p>Stages:
 * <ul>
 *   <li>S — server tick: the move intent, synced attitude, yaw change,
 *       throttle and velocity</li>
 *   <li>C — client frame, once per tick: target and smoothed pitch/roll and
 *       the orientation quaternion as Euler angles</li>
 *   <li>I — the render branch last reported through {@link #renderBranch}</li>
 * </ul>
 */
public final class FlightWatch {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Volatile, so a watch armed on one thread is seen by the server and render threads.
     */
    private static volatile int watched = -1;
    private static volatile int remaining = 0;

    /**
     * Shared by every entity, since only one entity is watched at a time. watch() resets both.
     */
    private static float lastYaw = Float.NaN;
    private static int lastClientTick = Integer.MIN_VALUE;
    private static volatile String renderBranch = "?";

    private FlightWatch() {}

    /** Arm the watch: the next {@code ticks} server ticks of {@code entityId}. */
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

    /** Stage S — one line per server tick of the watched entity. */
    public static void serverTick(FaunaBase d, MoveIntent intent) {
        // SpinWatch shares this hook.
        SpinWatch.serverTick(d, intent);
        // SpinWatch has already run by this point, so it sees every entity, watched or not.
        if (!watching(d.getId())) return;
        // Only server ticks count down. Once the count reaches 0, client frames stop logging too.
        remaining--;

        float yaw = d.yBodyRot;
        // The first logged tick reports no turn. wrapDegrees keeps a step from 350 to 10 at +20
        // rather than -340.
        float turned = Float.isNaN(lastYaw) ? 0f : Mth.wrapDegrees(yaw - lastYaw);
        lastYaw = yaw;

        Vec3 v = d.getDeltaMovement();
        // A null intent logs as "none".
        String intentText = intent == null ? "none" : String.format(Locale.ROOT,
                "dir=(%.2f,%.2f,%.2f) speed=%.2f mode=%s moving=%s",
                intent.direction().x,
                intent.direction().y,
                intent.direction().z,
                intent.speed(),
                intent.mode(),
                intent.moving());
        LOGGER.debug(
                "[FlightWatch S] {} t={} transport={} flying={} stoodOn={} steered={} vehicle={} | intent {} | syncedPitch={} syncedRoll={} xRot={} yBodyRot={} turned={}/t calcPitch={} throttle={} | vel=({},{},{}) onGround={}",
                d.getName().getString(),
                d.tickCount,
                d.getTransportMode(),
                d.isFlying(),
                d.stoodOn(),
                d.steeredByRider(),
                d.isVehicle(),
                intentText,
                f(d.getSyncedPitch()),
                f(d.getSyncedRoll()),
                f(d.getXRot()),
                f(yaw),
                f(turned),
                f(d.getStateContext() == null ? Float.NaN : d.getStateContext().getCalculatedPitch()),
                f(d.getThrottleLevel()),
                f((float) v.x),
                f((float) v.y),
                f((float) v.z),
                d.onGround());
        // Logged once, on the tick that spends the last count.
        if (remaining == 0) LOGGER.debug("[FlightWatch] done");
    }

    /**
     * Stage C — called with this frame's target and smoothed attitude and the
     * composed orientation quaternion.
     */
    public static void clientFrame(
            FaunaBase d,
            float tPitch,
            float tRoll,
            float cPitch,
            float cRoll,
            boolean isRolling,
            Quaternionf orientation) {
        if (!watching(d.getId())) return;
        // One line per client tick (several frames land between ticks).
        if (d.tickCount == lastClientTick) return;
        lastClientTick = d.tickCount;

        // A null orientation logs its Euler angles as NaN.
        Vector3f euler = orientation == null
                ? new Vector3f(Float.NaN)
                : orientation.getEulerAnglesXYZ(new Vector3f());
        LOGGER.debug(
                "[FlightWatch C] {} t={} transport={} flying={} | targets pitch={} roll={} (rad) | smoothed pitch={} roll={} | isRolling={} | syncedPitch={} syncedRoll={} xRot={} | orientation euler=({},{},{}) deg | renderFlightBranch={}",
                d.getName().getString(),
                d.tickCount,
                d.getTransportMode(),
                d.isFlying(),
                f(tPitch),
                f(tRoll),
                f(cPitch),
                f(cRoll),
                isRolling,
                f(d.getSyncedPitch()),
                f(d.getSyncedRoll()),
                f(d.getXRot()),
                f((float) Math.toDegrees(euler.x)),
                f((float) Math.toDegrees(euler.y)),
                f((float) Math.toDegrees(euler.z)),
                renderBranch);
    }

    /** Stage I — records the render branch taken for the watched entity. */
    public static void renderBranch(FaunaBase d, String what) {
        // Records by id alone, even after the count runs out. watch() does not reset this, so the
        // last branch carries into the next watch.
        if (watched == d.getId()) renderBranch = what;
    }

    private static String f(float v) {
        // Locale.ROOT keeps the decimal separator a period in every locale.
        return String.format(Locale.ROOT, "%.2f", v);
    }
}
