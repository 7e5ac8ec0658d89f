package net.lannefen.liberanimalium.chassis.component;

import net.lannefen.liberanimalium.body.physics.PhysicsSheet;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.network.ControlMessageDodge;
import net.lannefen.liberanimalium.network.DodgeRefusedMessage;
import net.lannefen.liberanimalium.network.FaunaNetwork;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/**
 * Holds the rider's accumulated roll and the sideways dodge with its roll-over spin. Only the
 * accumulated roll is saved, so a reload starts with no dodge, spin or cooldown.
 */
public class RollComponent implements IFaunaComponent {

    protected FaunaBase body;

    /**
     * How much roll the player has built up, in radians.
     * This is the accumulated rotation from the roll input.
     */
    private float accumulatedRoll = 0.0f;

    /**
     * Whether the fauna is actively rolling this tick (roll input held while flying).
     */
    private boolean isActivelyRolling = false;

    /**
     * The side of the running dodge, +1 or -1, or 0 when none is running.
     */
    private int dodgeSide;

    /**
     * Ticks the dodge has been running, and its length in ticks.
     */
    private int dodgeAge;
    private int dodgeLength;

    /**
     * Ticks left before another dodge may begin.
     */
    private int dodgeWait;

    @Override
    public void onAttach(FaunaBase f) {
        this.body = f;
    }

    /**
     * Called every tick from the control loop with the current control intent.
     * Accumulates the roll input while flying, or lets the roll decay back to level.
     *
     * @param rollInput    the roll input; its size must exceed 0.1 to count
     * @param isFlying     whether the fauna is currently flying
     * @param onGround     whether the fauna is currently on the ground
     * @param throttle     the throttle level, clamped to 0..2 before it slows the roll
     */
    public void tickRollAccumulation(float rollInput, boolean isFlying, boolean onGround, float throttle) {
        // Input of size 0.1 or less counts as none. The negated test also treats a NaN input as
        // none.
        if (!isFlying || onGround || !(Math.abs(rollInput) > 0.1f)) {
            // Not actively rolling: decay toward zero if any roll has built up
            if (isFlying) {
                isActivelyRolling = false;
                if (Math.abs(accumulatedRoll) > 0.001f) {
                    // With rollAutoCenter 0.1, the roll keeps 90% each tick, so 0.5 rad becomes
                    // 0.45. It snaps to zero below 0.005 so it does not shrink forever.
                    float decayFactor = 1.0f - PhysicsSheet.of(this.body).rider2d().rollAutoCenter();
                    accumulatedRoll *= decayFactor;
                    if (Math.abs(accumulatedRoll) < 0.005f)
                        accumulatedRoll = 0.0f;
                }
            } else {
                // Out of flight the roll holds its value and does not decay. On the ground while
                // flying it still decays.
                isActivelyRolling = false;
            }
            return;
        }

        isActivelyRolling = true;
        var r2 = PhysicsSheet.of(this.body).rider2d();
        // Throttle 1 and rollThrottleScale 0.25 give a scale of 0.75, so the roll turns 25% slower.
        float rollScale = 1.0f - Mth.clamp(throttle, 0.0f, 2.0f) * r2.rollThrottleScale();
        float effectiveRollSpeed = r2.rollSpeed() * rollScale;

        accumulatedRoll += rollInput * effectiveRollSpeed;

        // Wrap to [-PI, PI]; not clamped, so full rolls wrap around.
        final float PI_2 = Mth.TWO_PI;
        // Java's % keeps the dividend's sign, so the result lies in (-2PI, 2PI) and one correction
        // below brings it into range. For example, 4.0 wraps to 4.0 - 6.283 = -2.283.
        accumulatedRoll = accumulatedRoll % PI_2;
        if (accumulatedRoll > Math.PI) {
            accumulatedRoll -= PI_2;
        } else if (accumulatedRoll < -Math.PI) {
            accumulatedRoll += PI_2;
        }
    }

    /**
     * Gets the current accumulated roll angle in radians.
     *
     * @return accumulatedRoll in radians. Range is [-PI, PI].
     */
    public float getAccumulatedRoll() {
        return accumulatedRoll;
    }

    /**
     * Whether the fauna is actively executing a roll input this tick.
     *
     * @return true if roll input is held while flying
     */
    public boolean isActivelyRolling() {
        return isActivelyRolling;
    }

    /** Horizontal axis the current dodge moves along. */
    private Vec3 dodgeAxis = Vec3.ZERO;

    /**
     * The side the body is rolling over for a dodge, or 0 when it is not.
     */
    private int spinSide;

    /** Degrees rolled so far; around 360 while settling. */
    private float spinAngle;

    /** Roll rate in degrees per second. */
    private float spinRate;

    /** Frequency of the settling spring once the full turn is reached; 0 while still turning. */
    private float spinSettle;

    /** Lowest share of the full roll rate kept while nearing the end of the turn. */
    private static final float SPIN_FLOOR = 0.35F;

    /** Lowest roll gain a spin is driven with. */
    private static final double SPIN_MIN_GAIN = 0.05;

    private static final int SPIN_TICKS_MOST = 6;

    /** Integration step of the settling spring, in seconds. */
    private static final float SETTLE_STEP = 1.0f / 120.0f;

    /** Offset from the full turn, in degrees, under which the spin counts as settled. */
    private static final float SETTLED_DEGREES = 0.4F;

    /** Rate, in degrees per second, under which the spin counts as settled. */
    private static final float SETTLED_RATE = 3.0F;

    /** Highest roll gain accepted from a client. */
    private static final float WATCH_GAIN_MOST = 4.0F;

    /**
     * Roll gain of a spin being watched, set by watchDodge.
     */
    private float watchGain;

    /**
     * Synced angle held when a watched spin began; it follows the synced angle every frame while
     * no spin plays.
     */
    private float watchFrom;

    /**
     * Advances the running dodge or its cooldown, and starts a new dodge on the
     * client when one is asked for and allowed, sending it to the server.
     *
     * @param side +1 or -1 for the side asked for, 0 no dodge wanted
     */
    public void tickDodge(int side) {
        var ride = PhysicsSheet.of(body).ride();

        if (dodgeSide != 0) {
            // The dodge ends once its length is reached and the roll-over is done.
            var elapsed = ++dodgeAge >= dodgeLength;
            // It is cut short when flight ends or it runs six times its length.
            var unmade = !body.isFlying() || dodgeAge > 6 * dodgeLength;
            // Reads as (elapsed && !rollingOver()) || unmade. A dodge that ends normally keeps its
            // spin so it can finish settling.
            if (elapsed && !rollingOver() || unmade) {
                dodgeSide = 0;
                dodgeWait = ride.dodgeWaitTicks();
                if (unmade) {
                    spinSide = 0;
                }
                // Only the server writes the synced dodge roll.
                if (!body.level().isClientSide()) {
                    body.setDodgeRoll(0.0f);
                }
            }
            return;
        }
        // With no dodge running, leaving flight drops any spin still settling.
        if (!body.isFlying()) {
            spinSide = 0;
        }
        // The cooldown counts down only while no dodge runs.
        if (dodgeWait > 0) {
            dodgeWait--;
            return;
        }
        if (side == 0 || !begin(side)) {
            return;
        }
        // The roll gain is sent along when the body is rolling over.
        var roll = body.componentRegistry.get(FaunaFlightRotationComponent.class);
        // A nonzero gain is sent only when begin started a spin on this client.
        float gain = rollingOver() && roll != null ? (float) roll.dodgeRollGain() : 0.0F;
        FaunaNetwork.sendToServer(new ControlMessageDodge(side, gain));
    }

    /**
     * The server end of a dodge request: starts the dodge and publishes the
     * claimed roll gain, or tells the rider it was refused.
     *
     * @param side the relayed side
     * @param gain the roll gain the client claims
     */
    public void serverDodge(int side, float gain) {
        if (side == 0) {
            return;
        }
        // Any positive or negative relayed side is reduced to +1 or -1. A request made while a
        // dodge is running is refused.
        if (dodgeSide == 0 && begin(side > 0 ? 1 : -1)) {
            // Non-finite gains count as none; the rest is bounded.
            gain = Float.isFinite(gain) ? Mth.clamp(gain, 0, WATCH_GAIN_MOST) : 0.0f;
            // The published roll is signed by side, so side -1 with gain 2.5 publishes -2.5.
            body.setDodgeRoll(dodgeSide * gain);
            return;
        }
        // A refusal is sent only when a server player is steering.
        if (body.getControllingPassenger() instanceof ServerPlayer player) {
            FaunaNetwork.sendToPlayer(new DodgeRefusedMessage(body.getId()), player);
        }
    }

    /**
     * The server refused the dodge: drop it and start the cooldown.
     */
    public void refused() {
        // A refusal arriving after the dodge has ended changes nothing.
        if (dodgeSide == 0) {
            return;
        }
        dodgeSide = 0;
        spinSide = 0;
        dodgeWait = PhysicsSheet.of(body).ride().dodgeWaitTicks();
    }

    /**
     * Starts playing the roll-over of a dodge seen on another client.
     */
    public void watchDodge(int side, float gain) {
        beginSpin(side);
        watchGain = gain;
    }

    /**
     * Advances a watched spin for this frame and returns the angle to draw:
     * the synced angle while nothing is spinning, otherwise the spin added to
     * the angle held when it began.
     */
    public float watched(float synced) {
        if (spinSide == 0) {
            watchFrom = synced;
            return synced;
        }
        // 0.05 seconds is one tick at 20 ticks per second.
        spinStep(0.05f, watchGain);
        // If the spin settled during this step, the synced angle is drawn at once.
        return spinSide == 0 ? synced : watchFrom + spinDegrees();
    }

    /**
     * Starts a spin to the given side.
     */
    private void beginSpin(int side) {
        // A spin started during another carries its offset from the full turn over to the new side.
        spinAngle = spinSide == 0 ? 0.0f : (spinAngle - 360.0f) * spinSide * side;
        spinSide = side;
        spinRate = 0.0f;
        spinSettle = 0.0f;
    }

    /**
     * Starts a dodge to the given side if the body may dodge now, spending its stamina.
     */
    private boolean begin(int side) {
        var ride = PhysicsSheet.of(body).ride();

        if (!body.isFlying() || body.onGround() || !body.steeredByRider()) {
            return false;
        }
        // No dodge while a locomotion transition is playing.
        if (body.getLocomotionOrchestrator().isTransitionActive()) {
            return false;
        }

        // Only the locally controlled client checks speed: the higher of the throttle
        // and the current speed as a share of flying speed.
        boolean controlling = body.level().isClientSide() && body.isControlledByLocalInstance();
        // Only the controlling client checks speed and plays the roll-over, so the server's begin
        // never starts a spin.
        if (controlling) {
            double cruise = body.getAttributeValue(Attributes.FLYING_SPEED);
            // A throttle of 0.3 with speed 0.6 against a flying speed of 0.4 gives max(0.3, 1.5) =
            // 1.5. With no flying speed, only the throttle counts.
            double speed = Math.max(body.getThrottleLevel(),
                    cruise <= 0.0d ? 0.0d : body.getDeltaMovement().length() / cruise);
            if (speed < ride.dodgeMinSpeed()) {
                return false;
            }
        }
        var stamina = body.getStaminaSystem();
        // Stamina is spent only after every other check passes, so a refused dodge costs none. A
        // body without a stamina system dodges for free.
        if (stamina != null && !stamina.tryConsume(ride.dodgeStamina())) {
            return false;
        }

        dodgeSide = side;
        dodgeAge = 0;
        // Turns the sideways unit vector by the body's yaw (in radians) into a horizontal axis to
        // that side.
        dodgeAxis = new Vec3(side, 0.0d, 0.0d).yRot(-body.getYRot() * Mth.DEG_TO_RAD);

        var roll = body.componentRegistry.get(FaunaFlightRotationComponent.class);
        // The roll-over is played only by the controlling client, and only with enough roll authority.
        boolean rolled = controlling && roll != null && roll.dodgeAuthority() >= ride.dodgeRollGain();
        if (rolled) {
            beginSpin(side);
            // Long enough for the roll to come all the way round.
            dodgeLength = dodgeTicks(ride.dodgeTicks(),
                    rollSeconds(roll.dodgeRollGain(), ride.dodgeRollRate()));
        } else {
            dodgeLength = ride.dodgeTicks();
        }
        return true;
    }

    /**
     * Seconds a spin at this gain and roll rate takes to reach the full turn,
     * simulated at 60 frames per second; 20 if it never does.
     */
    public static double rollSeconds(double gain, float rate) {
        // Simulates with overshoot 1 and bounce 0.5, for at most 1200 steps. It stops at the first
        // step that enters settling or is done, and the angle advances only while turning.
        var angle = 0.0f;
        var seconds = 20.0d;
        for (var tick = 1; tick <= 20 * 60; tick++) {
            var next = spinNext(angle, 0.0f, 0.0f, 1.0f / 60.0f, gain, rate,
                    1.0f, 0.5f);
            if (next[2] > 0.0f || next[3] > 0.0f) {
                seconds = tick / 60.0d;
                break;
            }
            angle = next[0];
        }
        return seconds;
    }

    /**
     * The dodge length in ticks for a roll lasting the given seconds, kept
     * between the plain length and three times it.
     *
     * @param plain   the plain dodge length in ticks
     * @param seconds the roll's duration
     */
    public static int dodgeTicks(int plain, double seconds) {
        // With plain 10, 0.9 s gives 18 ticks and 2.0 s gives 40, which is clamped to 30.
        return Mth.clamp((int) Math.round(seconds * 20.0d), plain, 3 * plain);
    }

    /** Whether a dodge is running. */
    public boolean dodging() { return dodgeSide != 0; }

    /** The side of the running dodge, or 0 when none is running. */
    public int dodgeSide() { return dodgeSide; }

    /**
     * Smoothstep share of the dodge distance covered by the given tick.
     *
     * @param age the tick within the dodge
     * @param ticks the dodge's length
     * @return a share between 0 and 1
     */
    public static double dodgeShare(int age, int ticks) {
        // Max(1, ticks) keeps a zero length from dividing by zero. Smoothstep gives 0.5 at t =
        // 0.5, and the per-tick differences over the whole dodge add up to 1.
        double t = Mth.clamp(age / (double) Math.max(1, ticks), 0, 1);
        return t * t * (3.0d - 2.0d * t);
    }

    /**
     * A dodge's displacement this tick: the change of its share of the dodge
     * distance, plus the drift while the spin settles. Zero while nothing is playing.
     */
    public Vec3 dodgeStep() {
        var ride = PhysicsSheet.of(body).ride();
        double step = 0;
        // Movement stops once the age reaches the length, even while the dodge waits for the
        // roll-over to finish.
        if (dodgeSide != 0 && dodgeAge < dodgeLength) {
            step += ride.dodgeDistance() * (dodgeShare(dodgeAge + 1, dodgeLength) - dodgeShare(dodgeAge, dodgeLength));
        }
        // Drift keeps being added while the spin settles, even after the dodge itself has ended.
        if (spinSide != 0 && spinSettle > 0.0f) {
            step += drift(spinAngle - 360.0f, ride.dodgeOvershoot(),
                    ride.dodgeDrift(), ride.dodgeDistance(), dodgeLength);
        }
        return step == 0 ? Vec3.ZERO : dodgeAxis.scale(step);
    }

    /**
     * Drift per tick while settling, proportional to the offset from the full
     * turn relative to the overshoot.
     */
    public static double drift(float off, float overshoot, float share, float distance, int ticks) {
        // The negated test also rejects a NaN overshoot. 1.5 * distance / ticks is the dodge's
        // peak per-tick step. For example, share 0.2, distance 6, ticks 12, off 3 and overshoot 6
        // give 0.2 * 0.75 * 0.5 = 0.075.
        if (!(overshoot <= 0.0f) && ticks > 0) {
            return share * (1.5 * distance / ticks) * (off / overshoot);
        }
        return 0.0;
    }

    /**
     * This tick's dodge step as a share of the dodge's peak step, between 0 and 1;
     * zero while no dodge is moving.
     */
    public float dodgeSpeedShare() {
        if (dodgeSide != 0 && dodgeAge < dodgeLength) {
            double step = dodgeShare(dodgeAge + 1, dodgeLength) - dodgeShare(dodgeAge, dodgeLength);
            // Smoothstep's steepest slope is 1.5, so step * length / 1.5 peaks near 1. With length
            // 10, the step from age 4 to 5 is 0.5 - 0.352 = 0.148, giving 0.987.
            return (float) Mth.clamp(step * dodgeLength / 1.5, 0.0, 1.0);
        }
        return 0.0f;
    }

    /** Whether a spin is playing. */
    public boolean spinning() { return spinSide != 0; }

    /** Whether a spin is still turning over, before it settles. */
    public boolean rollingOver() { return spinSide != 0 && spinSettle <= 0.0f; }

    /** The spin angle in degrees, signed by its side. */
    public float spinDegrees() { return spinSide * spinAngle; }

    /**
     * Advances the spin by the given seconds and returns the signed degrees
     * turned; the spin ends once it has settled.
     *
     * @param frame seconds to advance
     * @param gain the roll gain
     */
    public float spinStep(float frame, double gain) {
        if (spinSide == 0) {
            return 0.0f;
        }
        var ride = PhysicsSheet.of(body).ride();
        var next = spinNext(spinAngle, spinRate, spinSettle, frame, gain,
                ride.dodgeRollRate(), ride.dodgeOvershoot(), ride.dodgeBounce());
        // The movement is measured before any reset, and the side is captured first, so the final
        // step still returns its signed degrees.
        float moved = next[0] - spinAngle;
        spinAngle = next[0];
        spinRate = next[1];
        spinSettle = next[2];
        int side = spinSide;
        if (next[3] > 0.0f) {
            spinSide = 0;
            spinAngle = 0.0f;
            spinRate = 0.0f;
            spinSettle = 0.0f;
        }
        return side * moved;
    }

    /**
     * One step of the spin, as {angle, rate, settle, done}. While turning, the
     * body rolls at the gained roll rate, slowing toward the end of the turn;
     * past 360 degrees a damped spring settles it back onto the full turn.
     */
    public static float[] spinNext(float angle, float rate, float settle, float seconds, double gain, float rollRate,
            float overshoot, float bounce) {
        if (settle <= 0.0f) {
            // The gain is floored at 0.05 so a zero gain still turns.
            float full = (float) (rollRate * Math.max(SPIN_MIN_GAIN, gain));
            float left = 360.0f - angle;
            // With a full rate of 720 deg/s, at 270 degrees (90 left) the rate is 720 * sqrt(0.25)
            // = 360. At 340 degrees, sqrt(20/360) = 0.24 falls under the 0.35 floor, giving 252.
            rate = full * Math.max(SPIN_FLOOR, (float) Math.sqrt(Math.max(0.0f, left) / 360.0f));
            angle += rate * seconds;
            if (angle < 360.0f) {
                return new float[] { angle, rate, 0.0f, 0.0f };
            }
            // The angle keeps whatever passed 360 on this step, and the spring starts from that
            // offset and rate.
            settle = settleFrequency(rate, overshoot, bounce);
            if (settle <= 0.0f) {
                // With no overshoot or no rate there is no spring, and the spin ends exactly at
                // the full turn.
                return new float[] { 360.0f, 0.0f, 0.0f, 1.0f };
            }
            return new float[] { angle, rate, settle, 0.0f };
        }
        float off = angle - 360.0f;
        // The clamped bounce serves as the damping ratio, so damping is 2 * ratio * frequency.
        float damping = 2.0f * Mth.clamp(bounce, 0.05f, 0.95f) * settle;
        float left = seconds;
        // Sub-steps of 1/120 s keep the spring stable, so a 0.05 s frame runs 6 of them. The rate
        // is updated before the offset.
        while (left > 1.0e-6f) {
            float step = Math.min(left, SETTLE_STEP);
            left -= step;
            rate += (-settle * settle * off - damping * rate) * step;
            off += rate * step;
        }
        boolean done = Math.abs(off) < SETTLED_DEGREES && Math.abs(rate) < SETTLED_RATE;
        // Once done, the angle snaps to exactly 360 and the rate to 0.
        return new float[] { done ? 360.0f : 360.0f + off, done ? 0.0f : rate, settle, done ? 1.0f : 0.0f };
    }

    /**
     * Spring frequency at which a body arriving at the full turn with this rate
     * overshoots it by the given degrees; 0 when there is no overshoot or rate.
     */
    public static float settleFrequency(float rate, float overshoot, float bounce) {
        if (!(overshoot <= 0.0f) && !(rate <= 0.0f)) {
            double z = Mth.clamp(bounce, 0.05f, 0.95f);
            // This is the first peak of a damped spring, relative to rate / frequency. With bounce
            // 0.5 it is exp(-0.6046) = 0.546, so a rate of 360 deg/s and an overshoot of 6 give a
            // frequency of 32.8 per second.
            double firstSwing = Math.exp(-z * Math.acos(z) / Math.sqrt(1.0 - z * z));
            return (float) (rate * firstSwing / overshoot);
        }
        return 0.0f;
    }

    @Override
    public void serverTick() {}

    @Override
    public void save(CompoundTag tag) {
        tag.putFloat("AccumulatedRoll", accumulatedRoll);
    }

    @Override
    public void load(CompoundTag tag) {
        accumulatedRoll = tag.getFloat("AccumulatedRoll");
    }
}
