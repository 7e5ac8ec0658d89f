package net.lannefen.liberanimalium.ride.client;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.LockComponent;
import net.lannefen.liberanimalium.config.RideSettings;
import net.lannefen.liberanimalium.network.ControlMessageLock;
import net.lannefen.liberanimalium.network.FaunaNetwork;
import net.lannefen.liberanimalium.platform.event.CameraAngles;
import net.lannefen.liberanimalium.ride.flight.rotation.FaunaCameraState;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The free-look ride camera. While the free view is held, the view turns by its own yaw/pitch
 * instead of following the mount; with target lock armed, pressing picks the living entity
 * nearest the view centre and asks the server to lock onto it, and the view then eases towards
 * the target. Engaging and releasing blend smoothly between the natural and the held view.
 */
public final class RideCamera {

    private RideCamera() {} // state static, per-client

    // ---------------- ACTIVATION ----------------

    private static boolean free;
    /**
     * True while a lock request has been sent and not yet cancelled with −1.
     */
    private static boolean asked;

    /**
     * True from the first held frame until the blend weight has fallen back to 0.
     */
    private static boolean steering;
    /**
     * The previous frame's holding state, used to detect engage and release edges.
     */
    private static boolean wasHolding;

    /**
     * Blend weight: 0 is the engine's view, 1 is the held view.
     */
    private static float weight;
    /** Slew rate of the blend weight (1/s), set on each engage or release edge. */
    private static double rate;
    // Held view angles in degrees.
    private static float yaw, pitch;
    /**
     * Time constant of the lock easing. After 0.25 s, about 63 % of the gap to the target is
     * closed.
     */
    private static final float LAG_SEC = 0.25F;
    /** Wall time of the previous angles() call. */
    private static long lastNanos;
    /**
     * Vertical field of view in degrees, used only by project(). It stays at 70 until fov() is
     * called.
     */
    private static double fov = 70d;
    private static boolean armed;

    /**
     * Flips target-lock arming and returns the new state.
     */
    public static boolean toggleLock() {
        armed = !armed;
        // Disarm-while-locked releases the target.
        if (!armed && asked) {
            FaunaNetwork.sendToServer(new ControlMessageLock(-1));
            asked = false;
        }
        return armed;
    }

    /**
     * Unarmed, or armed with no candidate in the cone, this still opens the free view, just
     * without a lock request.
     */
    public static void press(Minecraft mc, FaunaBase body) {
        Entity picked = armed ? pick(mc, body) : null;
        if (picked == null) {
            free = true;
            return;
        }
        FaunaNetwork.sendToServer(new ControlMessageLock(picked.getId()));
        free = true;
        asked = true;
    }

    /** Ends the free view and drops any requested lock. */
    public static void release() {
        free = false;
        if (asked) {
            FaunaNetwork.sendToServer(new ControlMessageLock(-1));
        }
        asked = false;
    }

    /** Full disengage: drops the lock request and all view state. */
    public static void reset() {
        if (asked) {
            FaunaNetwork.sendToServer(new ControlMessageLock(-1));
        }
        asked = false;
        free = false;
        steering = false;
        weight = 0f;
        wasHolding = false;
    }

    /** True while the free view is held with no lock target, so mouse motion turns the view. */
    public static boolean turnsView(FaunaBase body) {
        // With a lock target, the easing in angles() drives the view instead of the mouse.
        return free && LockComponent.targetOf(body) == null;
    }

    /** Turns the held view by the given steps, pitch clamped to ±89°. */
    public static void turn(float yawStep, float pitchStep) {
        yaw = Mth.wrapDegrees(yaw + yawStep);
        pitch = Mth.clamp(pitch + pitchStep, -89F, 89F);
    }

    public static void fov(double value) {
        fov = value;
    }

    // ---------------- ENGINE HOOKS ----------------

    /**
     * Per-frame camera angles. While the view is free or locked on a target, blends from the
     * natural view towards the held yaw/pitch; on release blends back. The blend time scales
     * with the angle between the two views.
     */
    public static void angles(CameraAngles event, FaunaBase body) {

        long now = System.nanoTime();
        // lastNanos starts at 0, so the first call steps a nominal 60 fps frame.
        double dt = (lastNanos == 0) ? (1.0 / 60.0) : (now - lastNanos) / 1_000_000_000.0;
        lastNanos = now;
        if (dt <= 0d || dt > 0.1d) dt = 1.0 / 60.0; // first-frame / focus-return guard: never step a wild dt
        Minecraft mc = Minecraft.getInstance();
        Entity target = LockComponent.targetOf(body);
        // Reverse third person never holds the view; it only lets an ongoing blend run out.
        boolean holding = (free || target != null) && !FaunaCameraState.isThirdPersonReverse();
        if (!holding && !steering) return;

        float naturalYaw = event.getYaw();
        float naturalPitch = event.getPitch();
        float naturalRoll = event.getRoll();
        if (!steering) {
            // Adopt the engine's pose as the starting point so engaging does not snap, and start
            // from weight 0.
            yaw = naturalYaw;
            pitch = Mth.clamp(naturalPitch, -89f, 89f);
            weight = 0f;
            wasHolding = !holding; // forces an edge so the slew rate is primed below
            steering = true;
        }

        if (target != null && mc.player != null) {
            // Lock: ease yaw/pitch towards the target's centre.
            Vec3 from = mc.player.getEyePosition(event.getPartialTick());
            Vec3 to = target.getPosition(event.getPartialTick())
                    .add(0d, target.getBbHeight() * 0.5d, 0d)
                    .subtract(from);
            if (to.lengthSqr() > 1.0e-8d) {
                // Converts to game yaw, where 0 faces +Z. A target straight along +Z gives
                // atan2(1, 0) = 90°, minus 90 = 0.
                float wantYaw = (float) (Mth.atan2(to.z, to.x) * Mth.RAD_TO_DEG) - 90.0F;
                // Negated because positive game pitch looks down.
                float wantPitch = (float) -(Mth.atan2(to.y, to.horizontalDistance()) * Mth.RAD_TO_DEG);
                // Exponential lag with a fixed time constant in wall time, so the approach does
                // not depend on the frame rate.
                double alpha = 1.0 - Math.exp(-dt / LAG_SEC);
                // Wrapping the difference makes the ease take the short way round. Yaw 170 towards
                // −170 moves +20, not −340.
                yaw = Mth.wrapDegrees((float) (yaw + Mth.wrapDegrees(wantYaw - yaw) * alpha));
                pitch = Mth.clamp((float) (pitch + (wantPitch - pitch) * alpha), -89f, 89f);
            }
        }

        // The held view as a quaternion; when the camera state carries an orientation, the blend
        // is a slerp between the two.
        Quaternionf held = new Quaternionf()
                .rotationYXZ(Mth.PI - yaw * Mth.DEG_TO_RAD, -pitch * Mth.DEG_TO_RAD, 0);
        // May be null; then the start of the blend is rebuilt from the event's plain angles.
        Quaternionf natural = FaunaCameraState.getOrientationQuaternion();
        if (holding != wasHolding) {
            // On each engage or release edge, set the slew rate from the angle between the
            // natural and held views, scaled so 90 degrees takes the configured swing time,
            // with at least 0.15 s.
            wasHolding = holding;
            Quaternionf home = (natural != null) ? natural
                    : new Quaternionf().rotationYXZ(Mth.PI - naturalYaw * Mth.DEG_TO_RAD, -naturalPitch * Mth.DEG_TO_RAD, 0);
            // The angle between two rotations is 2·acos|dot|. abs picks the shorter arc and min(1,
            // …) keeps acos defined against rounding. For example, a 0.5 s swing time and 45° give
            // 0.25 s, so rate 4/s.
            double degrees = Math.toDegrees(2.0 * Math.acos(Math.min(1.0, Math.abs(home.dot(held)))));
            if (natural == null) {
                // Without a quaternion the roll is not part of home, so it is counted separately.
                degrees = Math.max(degrees, Math.abs(naturalRoll));
            }
            double secs =
                    RideSettings.getViewSwingSeconds() * degrees / 90.0;
            // The 0.15 s floor caps the rate at about 6.7/s, so a near-zero angle still blends
            // instead of snapping.
            rate = 1.0 / Math.max(0.15, secs);
        }
        // Rises while holding and falls after release, at the rate set on the last edge.
        weight = Mth.clamp(weight + (float) (dt * rate) * (holding ? 1f : -1f), 0f, 1f);
        if (!holding && weight <= 0f) {
            steering = false;
            return; // fully released: the camera is the engine's again
        }

        // For example, weight 0.25 gives 0.156 and weight 0.5 gives 0.5, easing both ends of the
        // blend.
        float w = weight * weight * (3f - 2f * weight); // smoothstep
        if (natural != null) {
            Quaternionf slerped = new Quaternionf(natural).slerp(held, w);
            // −Z is forward for this orientation.
            Vector3f look = new Vector3f(0f, 0f, -1f).rotate(slerped);
            float sYaw = (float) (Mth.atan2(look.z(), look.x()) * Mth.RAD_TO_DEG) - 90.0F;
            float sPitch = (float) -(Mth.atan2(look.y(), Math.sqrt(look.x() * look.x() + look.z() * look.z())) * Mth.RAD_TO_DEG);
            float sRoll = naturalRoll * (1f - w);
            event.setYaw(sYaw);
            event.setPitch(sPitch);
            event.setRoll(sRoll);
            // Writes the blended pose back to the camera state so it matches what the event shows.
            FaunaCameraState.setStableAngles(sYaw, sPitch, sRoll);
            FaunaCameraState.setOrientationQuaternion(slerped);
            return;
        }
        // Without an orientation quaternion, blend the plain angles and fade the roll out.
        event.setYaw(naturalYaw + Mth.wrapDegrees(yaw - naturalYaw) * w);
        event.setPitch(naturalPitch + (pitch - naturalPitch) * w);
        event.setRoll(naturalRoll * (1f - w));
    }

    // ---------------- TARGET PICK ----------------

    private static final double LOCK_CONE = 30d;
    private static final double LOCK_RANGE = 64d;

    @Nullable
    private static Entity pick(Minecraft mc, FaunaBase body) {
        if (mc.level == null || mc.player == null) return null;
        Camera camera = mc.gameRenderer.getMainCamera();
        if (!camera.isInitialized()) {
            return null;
        }
        Vec3 origin = camera.getPosition();
        Vec3 look = new Vec3(camera.getLookVector());
        Entity best = null;
        // Starting at LOCK_CONE means only entities within 30° of the view centre can win.
        double bestAngle = LOCK_CONE; // degrees; the smallest angle inside the cone wins
        for (Entity entity : mc.level.entitiesForRendering()) {
            if (!(entity instanceof LivingEntity)) continue;
            // Skips the player, the mount itself and anything riding the mount.
            if (!entity.isAlive() || entity == mc.player || entity == body || entity.isSpectator() || entity.getVehicle() == body || entity.isInvisibleTo(mc.player)) continue;
            Vec3 rel = entity.getBoundingBox().getCenter().subtract(origin);
            double distance = rel.length();
            // The 0.01 floor keeps the division below from blowing up.
            if (distance < 0.01 || distance > LOCK_RANGE) continue;
            // Clamp keeps acos inside its domain despite rounding.
            double angle = Math.toDegrees(Math.acos(Mth.clamp(rel.dot(look) / distance, -1.0, 1.0)));
            if (angle < bestAngle) { bestAngle = angle; best = entity; }
        }
        return best;
    }

    /** Projects a world point to screen coordinates using the main camera and the last known fov.
     *  @return {x, y, 1 if on screen else 0}, or null when the camera is not ready or h is not positive. */
    @Nullable
    public static double[] project(Vec3 point, int w, int h) {
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        if (!camera.isInitialized() || h <= 0) return null;
        Vec3 rel = point.subtract(camera.getPosition());
        // Camera-space coordinates: depth along the look vector, right and up.
        double z = rel.dot(new Vec3(camera.getLookVector()));
        double x = -rel.dot(new Vec3(camera.getLeftVector()));
        double y = rel.dot(new Vec3(camera.getUpVector()));
        // The 0.05 margin also treats points almost in the camera plane as behind.
        if (z < 0.05d) {
            // Behind the camera: push the point past the screen edge, reported as off screen.
            return new double[]{w * 0.5 - Math.signum(x) * w, h * 0.5 + Math.signum(y) * h, 0d};
        }
        // Perspective divide by the tangent of half the vertical field of view.
        double d = Math.tan(Math.toRadians(fov) * 0.5d);
        // Horizontal is divided by the aspect ratio. On a 1920×1080 screen, a point straight ahead
        // gives sx = 1, so x = 960.
        double sx = (x / z / d) / ((double) w / h) + 1d;
        double sy = 1d - (y / z / d);
        double sxf = sx * 0.5d * w;
        double syf = sy * 0.5d * h;
        double visible = (sxf >= 0 && sxf <= w && syf >= 0 && syf <= h) ? 1d : 0d;
        return new double[]{sxf, syf, visible};
    }

}
