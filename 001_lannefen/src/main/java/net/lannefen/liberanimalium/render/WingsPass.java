package net.lannefen.liberanimalium.render;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.lannefen.liberanimalium.anim.rig.Ease;
import net.lannefen.liberanimalium.anim.core.rig.BoneAxis;
import net.lannefen.liberanimalium.anim.rig.RigFrame;
import net.lannefen.liberanimalium.anim.rig.RigPass;
import net.lannefen.liberanimalium.body.anim.DriveStage;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.FaunaFlightRotationComponent;
import net.lannefen.liberanimalium.chassis.component.RollComponent;
import net.lannefen.liberanimalium.config.RideSettings;
import net.minecraft.util.Mth;

/**
 * The wing roll, as a {@link RigPass}: while gliding, the body's roll is turned into a Z rotation on the
 * {@code left_wing} and {@code right_wing} bones, added to whatever else is written to them rather than overwriting it.
 *
 * <p>While a roll is in progress each wing follows its own side of the roll; otherwise the wings bank against it. The
 * whole effect is eased in and out and faded away when the body is inverted, diving, or dodging.</p>
 */
final class WingsPass implements RigPass {

    /** Each wing's rotation while rolling, as a fraction of the roll. */
    private static final float ROLL_SHARE = 0.65F;
    /** Each wing's rotation against the roll when not rolling, as a fraction of the roll. */
    private static final float BANK_SHARE = 0.75F;
    /**
     * Ticks for the glide gate to rise, and the rate each wing eases at in both directions.
     */
    private static final double IN_TICKS = 6;
    /**
     * Ticks for the glide gate to fall. It is twice IN_TICKS, so the wings let go more slowly than
     * they engage.
     */
    private static final double OUT_TICKS = 12;
    /** How long the wing takes to move between its rolling and banking shapes. */
    private static final double SHAPE_TICKS = 6;
    /** How long the wings take to fade out and back in around a dodge roll. */
    private static final double DODGE_TICKS = 3;
    /**
     * Lag constant given to Ease.lag for the glide gate and for each wing.
     */
    private static final double SMOOTH_TICKS = 2.5;
    /** The longest step taken at once; a longer gap between frames is clamped to this. */
    private static final double MAX_STEP_TICKS = 4;
    /**
     * Keyed by entity id. An entry lives until forget or forgetAll removes it.
     */
    private static final Map<Integer, State> STATES = new ConcurrentHashMap<>();

    /** Per-body smoothed channels. */
    private static final class State {
        /**
         * NaN marks a state never stepped, so the first solve uses dt 0 and nothing moves on that
         * frame.
         */
        double time = Double.NaN;

        double glide;
        double shape;
        double dodge;

        double left;
        double right;
    }

    /**
     * Drop state for an entity that has gone, so a departed body does not pin its memory for the lifetime of the client.
     */
    static void forget(int entityId) {
        STATES.remove(entityId);
    }

    /** Drop all state, for when the world is released. */
    static void forgetAll() {
        STATES.clear();
    }

    @Override
    public String name() {
        return "wings";
    }

    @Override
    public void solve(RigFrame frame) {
        FaunaBase body = (FaunaBase) frame.body;

        FaunaFlightRotationComponent rotation
                = body.componentRegistry.get(FaunaFlightRotationComponent.class);
        if (rotation == null) {
            return;
        }

        State s = STATES.computeIfAbsent(body.getId(), id -> new State());
        double now = body.tickCount + frame.partialTick;
        // A clock that went backwards gives 0. A stall is capped, so a 10-tick gap steps the
        // channels by only 4 ticks.
        double dt = Double.isNaN(s.time) ? 0 : Mth.clamp(now - s.time, 0, MAX_STEP_TICKS);
        s.time = now;

        boolean rolling = rotation.isRolling();
        // Only a steady glide: not while accelerating, boosting, or breaking out of a dive.
        boolean gliding = body.isFlying()
                && !body.isAccelerating()
                && !body.isBoosting()
                && !body.getStateContext().isDiveBreaking();
        // While a barrel roll is active the wings only follow it if the rotation component reports the roll itself.
        boolean allowed = gliding && (rolling || !body.isActivelyRolling() || !RideSettings.isBarrelRollEnabled());
        double gate = allowed ? glideShare(body) : 0.0;
        s.glide = Ease.step(s.glide, gate, Ease.lag(dt, SMOOTH_TICKS), dt / IN_TICKS, dt / OUT_TICKS);
        // Shape is 1 when rolling and 0 when banking. It blends between the two sets of terms
        // below.
        s.shape = Ease.step(s.shape, rolling ? 1.0 : 0.0, 1.0, dt / SHAPE_TICKS, dt / SHAPE_TICKS);
        RollComponent rolls = body.componentRegistry.get(RollComponent.class);
        // With no RollComponent there is never a dodge, and the dodge channel eases back to 0.
        double target = rolls != null && rolls.rollingOver() ? 1.0 : 0.0;
        s.dodge = Ease.step(s.dodge, target, 1.0, dt / DODGE_TICKS, dt / DODGE_TICKS);

        // The total roll, roll plus strafe lean, wrapped to [-180, 180) degrees and converted to radians.
        float roll = Mth.wrapDegrees(rotation.getRoll(frame.partialTick) + rotation.getStrafeLean(frame.partialTick))
                * Mth.DEG_TO_RAD;
        // One scale for the whole pass: the glide gate, a dodge, inversion, and diving all fade it out.
        double fade = s.glide * (1 - s.dodge) * invertedFade(roll)
                * (1 - Mth.clamp(diveShare(frame, body) * 2, 0, 1))
                * (divingHard(body) ? 0 : 1);
        // Example with roll +0.5 rad and fade 1. At shape 1, right is 0.325 and left is 0, so only
        // the wing on the roll's side moves. At shape 0, right is 0 and left is -0.375, so the
        // opposite wing banks against the roll.
        double rightTarget = (Math.max(0, roll) * ROLL_SHARE * s.shape - Math.min(0, roll) * BANK_SHARE * (1 - s.shape)) * fade;
        double leftTarget = (Math.min(0, roll) * ROLL_SHARE * s.shape - Math.max(0, roll) * BANK_SHARE * (1 - s.shape)) * fade;

        // Each wing eases toward its target rather than jumping to it.
        s.left = Ease.step(s.left, leftTarget, Ease.lag(dt, SMOOTH_TICKS), dt / IN_TICKS, dt / IN_TICKS);
        s.right = Ease.step(s.right, rightTarget, Ease.lag(dt, SMOOTH_TICKS), dt / IN_TICKS, dt / IN_TICKS);

        String left = FaunaProceduralAnimator.first(frame, "left_wing");
        String right = FaunaProceduralAnimator.first(frame, "right_wing");
        // Written through the rig frame's accumulator: the wing is composing with the wearer's bone, not overwriting it.
        if (left != null && s.left != 0) {
            frame.write.add(left, BoneAxis.ROT_Z, (float) s.left);
        }
        if (right != null && s.right != 0) {
            frame.write.add(right, BoneAxis.ROT_Z, (float) s.right);
        }
    }

    /**
     * How much of the effect the glide allows: the choreography's glide weight when it drives the body, otherwise all of it.
     */
    private static double glideShare(FaunaBase body) {
        return DriveStage.drives(body) ? DriveStage.weight(body, "glide") : 1.0;
    }

    /**
     * How much of the body's current pose is a dive: the choreography's dive weight when it drives the body, otherwise
     * the smoothed X rotation of the spec's dive layer, or nothing when the spec names none.
     */
    private static float diveShare(RigFrame frame, FaunaBase body) {
        if (DriveStage.drives(body)) {
            return (float) DriveStage.weight(body, "dive");
        }
        String layer = frame.spec.wings().diveLayer();
        // The fade doubles this share, so a share of 0.5 or more silences the wings completely.
        return layer == null ? 0 : (float) body.getBoneAccessCache().getSmoothedRotation(layer).x;
    }

    /** Whether a body not driven by a choreography is pitched 70 degrees or more. */
    private static boolean divingHard(FaunaBase body) {
        // Unlike the dive share, this cuts the fade to 0 at once rather than easing it.
        return !DriveStage.drives(body) && body.getStateContext().getCalculatedPitch() >= 70;
    }

    /**
     * How much of the roll the wings are allowed to act on: all of it up to 90 degrees, falling smoothly to none at 140.
     */
    static float invertedFade(float rollRadians) {
        float degrees = Math.abs(rollRadians) * Mth.RAD_TO_DEG;
        // Smoothstep over 90 to 140 degrees. At 115 degrees t is 0.5 and the fade is 0.5. The
        // wrapped roll is never above 180 degrees, so t clamps to 1 from 140 up.
        float t = Mth.clamp((degrees - 90) / 50, 0, 1);
        return 1 - t * t * (3 - 2 * t);
    }
}
