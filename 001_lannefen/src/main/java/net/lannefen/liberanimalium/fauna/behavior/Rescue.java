package net.lannefen.liberanimalium.fauna.behavior;

import java.util.List;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.Halter;
import net.lannefen.liberanimalium.fauna.api.MoveMode;
import net.lannefen.liberanimalium.fauna.api.Wings;
import net.lannefen.liberanimalium.fauna.debug.RescueLog;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Flies to the owner and carries them: the bird chases a meeting point
 * predicted from the owner's velocity, hovers above the owner once close,
 * and, once the owner is held, comes down and sets them on the ground.
 * Driven through the companion's {@link Halter}.
 */
public final class Rescue implements Behavior {

    /**
     * Last sampled owner and body positions. Both are null until the first sample after a start or
     * stop, and they are always set and cleared together.
     */
    private @Nullable Vec3 ownerWas;
    private @Nullable Vec3 bodyWas;
    private long ownerWasAt;
    private Vec3 ownerGoing = Vec3.ZERO;
    private double pace;
    private @Nullable Vec3 aimed;
    private boolean settling;
    private long nextAlight;
    private long carriedSince;

    @Override
    public void tick(AnimalHandle handle, MoveVerbs move, long now) {
        Halter halter = Halter.of(handle);
        boolean flying = handle.currentMode() == MoveMode.AIR;
        if (halter.holdsOwner()) {
            settle(handle, halter, move, flying, now);
            return;
        }
        settling = false;
        Vec3 owner = halter.ownerPosition();
        if (owner == null) {
            return;
        }
        // The bird's own last step, from its previous sampled position.
        Vec3 going = handle.bodyPosition().subtract(bodyWas == null ? handle.bodyPosition() : bodyWas);
        // Must run after the line above: watch overwrites bodyWas with the current position, which
        // would make going zero.
        watch(handle, owner, now);
        RescueLog.flight(now, handle.currentMode().name(), owner.subtract(handle.bodyPosition()),
                ownerGoing, pace);
        halter.reachForOwner();
        if (!flying) {
            halter.liftOff();
            return;
        }
        Vec3 at = handle.bodyPosition();
        Vec3 meet = meeting(handle, at, owner);
        Vec3 line = meet.subtract(at);
        // The meeting point is within 1 block, so there is nothing to steer toward this tick.
        if (line.lengthSqr() < 1.0) {
            return;
        }
        // Already heading roughly toward the meeting point.
        boolean lined = going.lengthSqr() > 1.0E-4
                && going.normalize().dot(line.normalize()) >= BehaviorTuning.RESCUE_LINED;
        // Turning radius at the current pace.
        double ring = Math.max(pace, BehaviorTuning.RESCUE_MIN_PACE)
                / Math.toRadians(handle.turnRateDegrees(pace));
        // Close to the owner: hover above them instead of chasing the meeting point.
        if (owner.subtract(at).horizontalDistance() <= Math.max(ring, BehaviorTuning.RESCUE_UNDER)) {
            halter.surge(false);
            double clear = Wings.of(handle).landHeightUnder(at) + 6.0;
            // Hovers at least 6 blocks above the land under the bird and at least 4 above the
            // owner.
            Vec3 under = new Vec3(owner.x, Math.max(clear, owner.y + BehaviorTuning.RESCUE_RISE), owner.z);
            // Re-issues the hover only when the target has moved 2 blocks or more.
            if (aimed == null || aimed.distanceTo(under) >= BehaviorTuning.RESCUE_REAIM) {
                aimed = under;
                move.hoverAt(under);
            }
            return;
        }
        // Boosts when already lined up, or when the meeting point is beyond one turning radius.
        boolean boost = lined || line.horizontalDistance() > ring;
        halter.surge(boost);
        float urgency = boost ? 1.0F : BehaviorTuning.RESCUE_TURN_URGENCY;
        // Re-aim only on a real shift or when the mover has gone idle, so the
        // planner is not restarted each tick.
        if (aimed == null || aimed.distanceTo(meet) >= BehaviorTuning.RESCUE_REAIM || move.idle()) {
            aimed = meet;
            // A third point 24 blocks past the meeting point, along the same line, makes the path
            // continue through it.
            Vec3 past = meet.add(line.normalize().scale(BehaviorTuning.RESCUE_PAST));
            // If the three-point path is refused, tries the plain two-point path, then falls back
            // to cruising toward the meeting block.
            if (!move.through(List.of(at, meet, past), urgency)
                    && !move.through(List.of(at, meet), urgency)) {
                move.cruise(BlockPos.containing(meet), urgency);
            }
        }
    }

    private void settle(AnimalHandle handle, Halter halter, MoveVerbs move, boolean flying, long now) {
        halter.surge(false);
        // First tick of the carry: records when it began and drops the chase that was running.
        if (!settling) {
            settling = true;
            carriedSince = now;
            move.stop();
        }
        // Once on the ground, the owner is set down.
        if (!flying) {
            move.stop();
            halter.setOwnerDown();
        } else if (move.idle() || now >= nextAlight) {
            // Retry the landing every 40 ticks; after a long carry, push
            // straight down instead of a soft alight.
            nextAlight = now + BehaviorTuning.RESCUE_REALIGHT_TICKS;
            if (now - carriedSince >= BehaviorTuning.RESCUE_CARRY_TICKS) {
                move.hoverAt(handle.bodyPosition().subtract(0.0, BehaviorTuning.RESCUE_DESCENT, 0.0));
            } else {
                move.alight(BehaviorTuning.RESCUE_SETTLE_URGENCY);
            }
        }
    }

    private void watch(AnimalHandle handle, Vec3 owner, long now) {
        Vec3 at = handle.bodyPosition();
        // Owner velocity and own pace per tick since the last sample.
        if (ownerWas != null && now > ownerWasAt) {
            double ticks = now - ownerWasAt;
            // For example, an owner who moved 3 blocks over 2 ticks gives a velocity of 1.5 blocks
            // per tick.
            ownerGoing = owner.subtract(ownerWas).scale(1.0 / ticks);
            pace = at.distanceTo(bodyWas) / ticks;
        }
        ownerWas = owner;
        bodyWas = at;
        ownerWasAt = now;
    }

    private Vec3 meeting(AnimalHandle handle, Vec3 at, Vec3 owner) {
        // Never plans slower than the bird's top air speed.
        double speed = Math.max(pace, handle.topSpeed(MoveMode.AIR));
        // Keep the meeting point at least 3 blocks above the land beneath it.
        Vec3 meet = owner.add(ownerGoing.scale(meetingTime(owner.subtract(at), ownerGoing, speed)));
        double floor = Wings.of(handle).landHeightUnder(meet) + BehaviorTuning.RESCUE_FLOOR;
        return meet.y < floor ? new Vec3(meet.x, floor, meet.z) : meet;
    }

    /**
     * Time until a carrier moving at {@code carrierSpeed} can meet a target
     * whose offset from the carrier is {@code relativePosition} and which moves
     * at {@code targetVelocity}: the smallest non-negative root of
     * {@code |g + v t| = carrierSpeed * t}, clamped to 60. With no such root the
     * time of the target's closest approach is used instead.
     */
    static double meetingTime(Vec3 relativePosition, Vec3 targetVelocity, double carrierSpeed) {
        // Expanding |g + v t|² = s² t² gives (v·v − s²) t² + 2 g·v t + g·g = 0, with a, b and c as
        // its coefficients.
        double a = targetVelocity.lengthSqr() - carrierSpeed * carrierSpeed;
        double b = 2.0 * relativePosition.dot(targetVelocity);
        double c = relativePosition.lengthSqr();
        // Closest approach is at t = −g·v / |v|², never negative. It is 0 when the target is
        // nearly still.
        double closest = targetVelocity.lengthSqr() < 1.0E-6
                ? 0.0 : Math.max(0.0, -relativePosition.dot(targetVelocity) / targetVelocity.lengthSqr());
        double t = closest;
        // Equal speeds make the equation linear, b t + c = 0. It has a forward root only when b <
        // 0, meaning the target is closing.
        if (Math.abs(a) < 1.0E-6) {
            if (b < 0.0) {
                t = -c / b;
            }
        } else {
            // For example, g = (10,0,0), v = 0 and s = 1 give a = −1, b = 0, c = 100 and disc =
            // 400. The roots are ±10, so t = 10.
            double disc = b * b - 4.0 * a * c;
            if (disc >= 0.0) {
                double root = Math.sqrt(disc);
                double low = Math.min((-b - root) / (2.0 * a), (-b + root) / (2.0 * a));
                double high = Math.max((-b - root) / (2.0 * a), (-b + root) / (2.0 * a));
                if (low >= 0.0) {
                    t = low;
                } else if (high >= 0.0) {
                    t = high;
                }
            }
        }
        // Velocity is per tick, so this caps the prediction at 60 ticks ahead.
        return Math.min(t, BehaviorTuning.RESCUE_LOOKAHEAD_TICKS);
    }

    @Override
    public void stop(AnimalHandle handle, MoveVerbs move, long now) {
        Halter halter = Halter.of(handle);
        halter.surge(false);
        halter.stopReaching();
        // ownerWasAt and carriedSince are kept, because a null ownerWas and a false settling make
        // both be rewritten before use.
        ownerWas = null;
        bodyWas = null;
        pace = 0;
        ownerGoing = Vec3.ZERO;
        aimed = null;
        settling = false;
        nextAlight = 0;
    }

}
