package net.lannefen.liberanimalium.fauna.steer;

import java.util.List;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.MoveIntent;
import net.lannefen.liberanimalium.fauna.api.MoveMode;
import net.lannefen.liberanimalium.fauna.api.Wings;
import net.lannefen.liberanimalium.fauna.identity.Temper;
import net.lannefen.liberanimalium.fauna.identity.Trait;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Turns a goal, threats, flock mates, neighbours and the local terrain into a single {@link MoveIntent}.
 *
 * <p>{@link #steer} runs in this fixed order: <b>threats → flock → separation → goal interest →
 * terrain probe → slot decision → pacing by energy and urgency → take-off, turn and arrival brakes →
 * vertical demand → {@code MoveIntent}</b>.
 */
public final class Steering {

    private Steering() {
    }

    /**
     * Toward the goal ({@code null} to hold), with no threats.
     */
    @Nullable
    public static MoveIntent steer(AnimalHandle handle, ContextRing ring,
            @Nullable Vec3 goal, float urgency, double distanceToRouteEnd, Temper temper) {
        return steer(handle, ring, goal, urgency, distanceToRouteEnd, List.of(), temper);
    }

    /**
     * Toward the goal, avoiding the {@code threats}. The Temper's traits shape how threats are skirted
     * and how the speed is paced.
     */
    public static MoveIntent steer(AnimalHandle handle, ContextRing ring,
            @Nullable Vec3 goal, float urgency, double distanceToRouteEnd, List<Vec3> threats,
            Temper temper) {
        // A fresh Approach is built on each call, so no braking state carries over between calls
        // through this overload, and running is always false.
        return steer(handle, ring, new Approach(), goal, urgency, false, distanceToRouteEnd, threats, List.of(), temper);
    }

    /**
     * Toward the goal, avoiding the {@code threats}, cohering to the {@code mates}, braking through the
     * {@code approach}. The Temper's traits shape how threats are skirted and how the speed is paced.
     */
    public static MoveIntent steer(AnimalHandle handle, ContextRing ring, Approach approach,
            @Nullable Vec3 goal, float urgency, boolean running, double distanceToRouteEnd,
            List<Vec3> threats, List<Flock.Mate> mates, Temper temper) {
        return steer(handle, ring, approach, goal, urgency, running, distanceToRouteEnd, threats, mates, List.of(), temper);
    }

    /** With close {@code neighbours} to keep apart from. */
    public static MoveIntent steer(AnimalHandle handle, ContextRing ring, Approach approach,
            @Nullable Vec3 goal, float urgency, boolean running, double distanceToRouteEnd,
            List<Vec3> threats, List<Flock.Mate> mates, List<Flock.Neighbour> neighbours,
            Temper temper) {
        return steer(handle, ring, approach, goal, urgency, running, distanceToRouteEnd, threats, mates,
                neighbours, false, temper);
    }

    public static MoveIntent steer(AnimalHandle handle, ContextRing ring, Approach approach,
            @Nullable Vec3 goal, float urgency, boolean running, double distanceToRouteEnd,
            List<Vec3> threats, List<Flock.Mate> mates, List<Flock.Neighbour> neighbours,
            boolean planned, Temper temper) {
        ring.begin();                                              // the ring starts fresh each call
        writeThreats(handle, ring, threats, temper.get(Trait.NERVOUSNESS));  // threats are written first
        Flock.write(handle, ring, mates);                          // cohere with flock mates
        Flock.separate(handle, ring, neighbours);                  // keep apart from close neighbours
        // Threats, flock and separation have already been written into the ring before this early
        // return.
        if (goal == null) {
            return MoveIntent.hold(handle.currentMode());
        }
        Vec3 at = handle.bodyPosition();
        Vec3 toGoal = goal.subtract(at);
        double flatDistance = Math.sqrt(toGoal.x * toGoal.x + toGoal.z * toGoal.z);
        // This also keeps the division by flatDistance below from dividing by zero.
        if (flatDistance < 0.001) {
            if (handle.currentMode() != MoveMode.AIR) {
                return MoveIntent.hold(handle.currentMode());
            }
            // Flying and at the goal column: stay in place and only adjust altitude.
            // Uses holdVertical, not `verticalDemand` — there is no horizontal travel toward the goal.
            return new MoveIntent(new Vec3(0, holdVertical(handle, goal.y - at.y), 0),
                    0f, handle.currentMode(), false);
        }
        Vec3 desired = new Vec3(toGoal.x / flatDistance, 0, toGoal.z / flatDistance);

        // Where to steer: interest toward the goal, danger from the terrain probe, then the best slot,
        // applied as a deflection from the desired bearing.
        ring.addInterest(desired, 1f, ring.slots() / SteerTuning.GOAL_SPREAD_FRACTION);
        probeTerrain(handle, ring);
        double chosenSlot = ring.decideSlot();
        // A NaN slot means the ring found no usable direction.
        if (Double.isNaN(chosenSlot)) {
            return MoveIntent.hold(handle.currentMode());               // no usable slot — hold
        }
        // The deflection is counted from the slot of the goal bearing, so a chosen slot equal to
        // that slot leaves the heading on the goal.
        Vec3 chosen = deflect(desired, ring.deflectionFrom(chosenSlot, ring.slotOf(desired)) * ring.slotAngle());

        float paced = SteerTuning.pacedByEnergy(urgency, temper.get(Trait.ENERGY));
        // Speed never exceeds 1, whatever the energy pacing and ring confidence produce.
        float speed = Math.min(1f, paced * ring.confidence());
        // Brakes take the smallest factor rather than multiplying. A take-off at 0.3 and a turn at
        // 0.5 give 0.3, not 0.15.
        float cut = 1f;                                                 // min of all brakes, applied once

        if (breakingGround(handle)) {
            cut = Math.min(cut, SteerTuning.GROUND_BREAK_FORWARD);      // slow while taking off from the ground
        }
        cut = Math.min(cut, turnSlowdown(handle, chosen));              // a hard turn slows first

        float arrival = 1f;                                             // only non-ground modes brake on arrival
        if (handle.currentMode() != MoveMode.GROUND) {
            arrival = arrivalSlowdown(handle, approach, distanceToRouteEnd);
            cut = Math.min(cut, arrival);
        } else {
            approach.reset();                                           // on the ground the approach is reset
        }

        if (handle.currentMode() == MoveMode.AIR) {
            // Squaring makes each brake stronger in flight. For example, an arrival factor of 0.5
            // becomes 0.25 and the 0.3 floor becomes 0.09.
            cut *= cut;       // in the air the brakes bite harder (squared); swim and ground apply them as is
        }
        speed *= cut;

        // Vertical: partly the bearing to the goal, plus the ring's vertical bias, plus — unless the
        // route is planned — the floor lift.
        double vertical = verticalDemand(handle, ring, goal, at, flatDistance, planned);
        return new MoveIntent(new Vec3(chosen.x, vertical, chosen.z), speed, handle.currentMode(), running);
    }

    /**
     * Extra climb while there is less than 8 blocks of air under the body, scaled by how much is missing
     * and reduced the further the goal lies below.
     */
    private static double floorLift(AnimalHandle handle, Vec3 goal, Vec3 at) {
        double under = Wings.of(handle).airUnder(at, SteerTuning.FLIGHT_FLOOR);
        // With 6 blocks of air under the body, the deficit is 0.25. With 8 or more blocks, no lift
        // is added.
        double deficit = 1.0 - under / SteerTuning.FLIGHT_FLOOR;           // 0 when 8 blocks of air are clear
        if (deficit <= 0.0) {
            return 0.0;
        }
        // The further the goal lies below (up to 4 blocks), the less lift is added.
        double descent = Math.min(1.0, Math.max(0.0, (at.y - goal.y) / 4.0));
        return deficit * (1.0 - descent);
    }

    /** Rotates a horizontal heading by {@code radians} into a steering bearing. */
    private static Vec3 deflect(Vec3 heading, double radians) {
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        return new Vec3(heading.x * cos + heading.z * sin, 0, heading.z * cos - heading.x * sin);
    }

    /**
     * Lays one danger per threat within 12 blocks, along the direction to it and weighted by how close
     * it is. The skirt width comes from the ring size and the nervousness.
     */
    private static void writeThreats(AnimalHandle handle, ContextRing ring, List<Vec3> threats,
            float nervousness) {
        if (threats.isEmpty()) {
            return;
        }
        int skirt = SteerTuning.threatSkirt(ring.slots(), nervousness);
        Vec3 at = handle.bodyPosition();
        for (Vec3 point : threats) {
            Vec3 toward = point.subtract(at);       // full 3D distance
            double distance = toward.length();
            // A threat at the body's own position has no direction to flee from.
            if (distance < 0.001) {
                continue;
            }
            float weight = (float) Mth.clamp(
                    1.0 - distance / SteerTuning.THREAT_DANGER_RANGE, 0, 1);
            if (weight <= 0f) {
                continue;
            }
            ring.addDanger(toward.normalize(), weight * SteerTuning.THREAT_DANGER_WEIGHT, skirt);
        }
    }

    /**
     * Speed factor from the angle between the body's {@code lookDirection} and the chosen bearing. On the
     * ground turns up to 25° keep full speed, the factor falls to 0.5 at 90° and on toward 0.05 at 135°.
     * In other modes it falls from 1 at 0° to 0.35 at 90° and beyond.
     */
    private static float turnSlowdown(AnimalHandle handle, Vec3 chosen) {
        Vec3 facing = handle.lookDirection();
        double facingFlat = Math.sqrt(facing.x * facing.x + facing.z * facing.z);
        if (facingFlat < 0.001) {
            return 1f;                                                   // no measurable facing — do not brake
        }
        // The chosen bearing is unit length, so dividing by the facing's horizontal length gives
        // the cosine of the turn. The clamp keeps acos inside its domain despite rounding.
        double dot = (facing.x * chosen.x + facing.z * chosen.z) / facingFlat;
        double errorDegrees = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, dot))));
        boolean ground = handle.currentMode() == MoveMode.GROUND;
        // On the ground the slowdown starts at 25°; elsewhere at 0°. Both reach the floor at 90°.
        float from = ground ? SteerTuning.GROUND_TURN_DEAD_BAND_DEGREES : 0f;
        // On the ground, 57.5° gives t = 0.5 and a factor of 0.75. Elsewhere, 45° gives t = 0.5
        // and a factor of 0.675.
        float t = (float) Math.max(0.0, Math.min(1.0, (errorDegrees - from) / (SteerTuning.TURN_SLOWDOWN_ANGLE - from)));
        float floor = ground ? SteerTuning.GROUND_TURN_SPEED_FLOOR : SteerTuning.TURN_SPEED_FLOOR;
        if (ground && errorDegrees > SteerTuning.TURN_SLOWDOWN_ANGLE) {
            // Sharper than 90° on the ground: slow further, down to a crawl at 135°.
            float k = (float) Math.min(1.0, (errorDegrees - SteerTuning.TURN_SLOWDOWN_ANGLE)
                    / (SteerTuning.GROUND_TURN_STOP_ANGLE - SteerTuning.TURN_SLOWDOWN_ANGLE));
            return floor
                    - k * (floor - SteerTuning.GROUND_TURN_CREEP);
        }
        return 1f - t * (1f - floor);
    }

    /**
     * Brakes the run into the end of the route. The {@code Approach} turns the remaining distance and
     * {@code ds} — the body's width or one second of travel, whichever is larger — into a runway; inside
     * it the speed scales with the remaining distance, never below 0.3; outside it, full cruise.
     */
    private static float arrivalSlowdown(AnimalHandle handle, Approach approach, double distanceToRouteEnd) {
        Vec3 vel = handle.velocity();
        double perTick = vel.length();
        // Velocity is per tick, and 20 ticks make one second. At 0.2 blocks per tick, ds is 4
        // blocks unless the body is wider.
        double ds = Math.max(handle.bounds().getXsize(),
                perTick * (SteerTuning.DECEL_RUNWAY_SECONDS * SteerTuning.TICKS_PER_SECOND));   // at least the body's width, else one second of travel

        double runway = approach.runwayFor(distanceToRouteEnd, ds);
        if (distanceToRouteEnd >= runway) {
            return 1f;
        }
        // With a runway of 8 and 2 blocks left, 0.25 is raised to the 0.3 floor. With 4 blocks
        // left, the factor is 0.5.
        return (float) Math.max(SteerTuning.DECEL_FLOOR, distanceToRouteEnd / runway);
    }

    /**
     * At a blocked point ahead, compares how many steps up and down the column clears and biases the
     * ring vertically toward the side that clears sooner. The weight is the grade times the margin
     * {@code |up − down| / 4}. A tie writes nothing.
     */
    private static void verticalRelief(AnimalHandle handle, ContextRing ring, Vec3 ahead, float grade) {
        double step = SteerTuning.verticalRelief(handle.bounds().getYsize());
        int up = clearanceSteps(handle, ahead, step, 1);
        int down = clearanceSteps(handle, ahead, step, -1);
        if (up == down) {
            return;                                             // equal either way — no relief to pick
        }
        // If the way up clears in 1 step and the way down never clears (5), the margin is 1.0. The
        // flag is true when the way down clears in fewer steps.
        float margin = Math.abs(up - down) / (float) SteerTuning.VERTICAL_RELIEF_STEPS;
        ring.addVerticalDanger(down < up, grade * margin);
    }

    /**
     * Counts the {@code step}s along the {@code sign} (+1 up, −1 down) to the first clear point over the
     * blocked point, checking up to 4 steps.
     */
    private static int clearanceSteps(AnimalHandle handle, Vec3 ahead, double step, int sign) {
        for (int out = 1; out <= SteerTuning.VERTICAL_RELIEF_STEPS; out++) {
            if (!handle.isBlockedAt(ahead.add(0, sign * step * out, 0))) {
                return out;
            }
        }
        // The value 5 still yields a margin against a side that did clear. If both sides return 5,
        // it is a tie and nothing is written.
        return SteerTuning.VERTICAL_RELIEF_STEPS + 1;           // blocked for every step checked
    }

    /**
     * Vertical input. None on the ground and full climb while taking off. In the air: the slope to the
     * goal, capped at the maximum flight angle and scaled by speed, plus the ring's vertical bias and,
     * unless {@code planned}, the floor lift. Otherwise the height difference over 4 blocks plus the bias,
     * with a goal within half a block of height counting as reached.
     */
    private static double verticalDemand(AnimalHandle handle, ContextRing ring, Vec3 goal, Vec3 at,
            double flatDistance, boolean planned) {
        if (handle.currentMode() == MoveMode.GROUND) {
            return 0;
        }
        if (breakingGround(handle)) {
            return 1;                                                // taking off: full climb
        }
        double relief = ring.verticalBias();
        if (handle.currentMode() == MoveMode.AIR) {
            // Climb or descend along the slope to the goal, capped at the maximum flight angle, at a rate
            // set by the horizontal speed against the top air speed.
            double angle = Math.atan2(goal.y - at.y, flatDistance);
            // A goal 3 blocks up over 4 flat blocks has a slope of 0.75, provided that angle is
            // under the cap.
            double slope = Math.tan(Math.max(-SteerTuning.MAX_FLIGHT_ANGLE, Math.min(SteerTuning.MAX_FLIGHT_ANGLE, angle)));
            Vec3 velocity = handle.velocity();
            double carried = Math.sqrt(velocity.x * velocity.x + velocity.z * velocity.z);
            // The floor of 0.001 keeps a zero top speed from dividing by zero.
            double top = Math.max(0.001, handle.topSpeed(MoveMode.AIR));
            double rate = Math.max(carried / top, hoverFraction(handle));     // a hover still climbs, slowly
            // This sum is not clamped, unlike the non-air result below, which always stays within
            // [-1, 1].
            return slope * rate + relief + (planned ? 0 : floorLift(handle, goal, at));
        }
        double difference = goal.y - at.y;
        double wanted;
        // Within half a block of height the goal counts as reached. Beyond that, a difference of 2
        // blocks asks for 0.5.
        if (Math.abs(difference) < SteerTuning.VERTICAL_DEADZONE) {
            wanted = 0;
        } else {
            wanted = Math.max(-1, Math.min(1, difference / 4.0));
        }
        return Math.max(-1, Math.min(1, wanted + relief));
    }

    /** True while a mover that is not on foot still stands on the ground and is taking off. */
    private static boolean breakingGround(AnimalHandle handle) {
        // Only a mode other than ground can be taking off, so a walker never gets the take-off
        // climb or the take-off brake.
        return handle.currentMode() != MoveMode.GROUND
                && handle.bodyOnGround()
                && Wings.of(handle).takingOff();
    }

    /** The unit bearing the body is moving along (horizontal) — velocity first, falling back to where it faces. */
    private static Vec3 travelDirection(AnimalHandle handle) {
        Vec3 velocity = handle.velocity();
        double horizontal = Math.sqrt(velocity.x * velocity.x + velocity.z * velocity.z);
        if (horizontal > 0.001) {
            return new Vec3(velocity.x / horizontal, 0, velocity.z / horizontal);
        }
        Vec3 facing = handle.lookDirection();
        double faceFlat = Math.sqrt(facing.x * facing.x + facing.z * facing.z);
        if (faceFlat > 0.001) {
            return new Vec3(facing.x / faceFlat, 0, facing.z / faceFlat);
        }
        // This fallback is used when neither velocity nor facing has a measurable horizontal part.
        return new Vec3(0, 0, 1);
    }

    /**
     * Vertical input toward a height {@code rise} blocks above the body, over 4 blocks and scaled by the
     * hover fraction; full climb while taking off.
     */
    private static double holdVertical(AnimalHandle handle, double rise) {
        if (breakingGround(handle)) {
            return 1;                                                // taking off: full climb
        }
        // A rise of 2 blocks wants 0.5, which is then scaled by the hover fraction. With a
        // fraction of zero, the hold adds no vertical input.
        double wanted = Math.max(-1, Math.min(1, rise / 4.0));
        return wanted * hoverFraction(handle);
    }

    /** The wings' stall fraction, never negative. */
    private static double hoverFraction(AnimalHandle handle) {
        return Math.max(0, Wings.of(handle).stallFraction());
    }

    /**
     * Probes three points along every slot, out to a reach that grows with the slot's alignment to the
     * travel direction. Flying or swimming, the first blocked point marks danger and the most aligned one
     * feeds {@link #verticalRelief}. On the ground, a step that cannot be reached or a drop deeper than
     * three step heights marks danger.
     */
    private static void probeTerrain(AnimalHandle handle, ContextRing ring) {
        Vec3 at = handle.bodyPosition();
        double half = handle.bounds().getXsize() * 0.5;
        boolean grounded = handle.currentMode() == MoveMode.GROUND;
        double slotAngle = 2.0 * Math.PI / ring.slots();
        double sideReach = half * SteerTuning.PROBE_SIDE_BODIES;
        // The front reads further ahead the faster the body moves: 1.5 blocks at rest up to 2.5, and never
        // less than twice the side reach.
        double frontReach = Math.max(sideReach * SteerTuning.PROBE_FRONT_MIN_RATIO,
                Math.min(SteerTuning.PROBE_MAX_REACH,
                        SteerTuning.PROBE_BASE + Math.min(1, handle.velocity().horizontalDistance())));
        // A drop deeper than three step heights counts as a cliff.
        double cliffDrop = SteerTuning.CLIFF_DROP_STEPS * handle.stepHeight();

        Vec3 heading = travelDirection(handle);
        Vec3 reliefAt = null;
        float reliefGrade = 0f;
        double reliefAlignment = -1.0;
        for (int slot = 0; slot < ring.slots(); slot++) {
            Vec3 dir = ring.direction(slot);
            // Alignment with travel drives the probe's reach: straight ahead goes deep, the sides only
            // reach the side reach.
            double alignment = Math.max(0, heading.x * dir.x + heading.z * dir.z);
            // Alignment is squared, so a slot 45° off travel (alignment 0.707) gets halfway
            // between the side and front reach. Slots facing backwards get the side reach only.
            double reach = sideReach + (frontReach - sideReach) * alignment * alignment;
            double groundY = at.y;                 // the height to climb the next sample against
            double lastDistance = 0;               // distance to that sample, for the per-segment climb
            double span = half + reach;            // from the centre past the body's edge out to the reach
            for (int sample = 1; sample <= SteerTuning.PROBE_SAMPLES; sample++) {
                // The samples sit at one, two and three thirds of the span.
                double distance = span * sample / SteerTuning.PROBE_SAMPLES;
                Vec3 ahead = at.add(dir.scale(distance));
                // Sample grades run 1.0, 0.675 and 0.35, so nearer obstacles weigh more.
                float grade = 1.0f - 0.65F
                        * (sample - 1) / Math.max(1, SteerTuning.PROBE_SAMPLES - 1);
                // The skirt is the number of slots that the body's half width covers at this
                // distance. With half 0.3 at distance 0.3 (45°) and slots 22.5° apart, the skirt
                // is 2.
                int skirt = (int) Math.round(Math.atan2(half, distance) / slotAngle);
                if (!grounded) {
                    // Flying or swimming: any blocked point is danger.
                    if (handle.isBlockedAt(ahead)) {
                        ring.addDangerAt(slot, grade, skirt);
                        // Strict comparison means that, on equal alignment, the first blocked slot
                        // keeps the relief.
                        if (alignment > reliefAlignment) {
                            reliefAlignment = alignment;
                            reliefAt = ahead;          // the most aligned wall drives the vertical relief
                            reliefGrade = grade;
                        }
                        // Points beyond the first blocked one on this slot are not probed.
                        break;
                    }
                    continue;
                }
                // The climb allowed grows with the run from the last walkable sample, and never falls
                // below the hop height.
                double travelled = distance - lastDistance;
                // With a step height of 0.6 and 0.5 blocks travelled, up to 0.9 of rise is
                // accepted, unless the hop height is larger.
                double maxRise = Math.max(handle.stepHeight() * (1 + travelled), handle.hopHeight());
                double next = handle.groundHeightNear(ahead, groundY, maxRise);
                if (Double.isNaN(next)) {
                    ring.addDangerAt(slot, grade, skirt);
                    break;                             // the line ends where the walk did
                }
                // With a step height of 0.6, any drop over 1.8 blocks counts as a cliff. A cliff
                // weighs 0.8 of a blocked step.
                if (groundY - next > cliffDrop) {
                    ring.addDangerAt(slot, SteerTuning.DANGER_CLIFF * grade, skirt);
                    break;
                }
                groundY = next;
                lastDistance = distance;
            }
        }

        if (reliefAt != null) {
            verticalRelief(handle, ring, reliefAt, reliefGrade);
        }
    }

}
