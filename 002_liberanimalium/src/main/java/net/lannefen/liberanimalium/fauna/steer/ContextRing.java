package net.lannefen.liberanimalium.fauna.steer;

import java.util.Arrays;

import net.minecraft.world.phys.Vec3;

/**
 * Per-tick steering scratch: a ring of horizontal direction slots carrying danger (things
 * that must not be entered), interest (things that should be), a vertical bias, and the
 * previous tick's interest (for temporal smoothing). Every producer of the tick writes into
 * it between {@link #begin()} calls.
 */
public final class ContextRing {

    private final int slots;
    private final float[] interest;
    private final float[] danger;
    private final float[] previousInterest;
    private float peakInterest;

    private float dangerUp;
    private float dangerDown;
    private final float[] score;

    /** Temporal low-pass of the vertical bias. */
    private float verticalBias;

    /** Committed vertical preference (-1/0/+1): the vertical side latched to. */
    private int verticalChoice;

    /**
     * Slots must be positive, because the slot maths divides by this count and takes floorMod of
     * it.
     */
    public ContextRing(int slots) {
        this.slots = slots;
        this.interest = new float[slots];
        this.danger = new float[slots];
        this.previousInterest = new float[slots];
        this.score = new float[slots];
    }

    public int slots() {
        return slots;
    }

    /** Reset for a new tick, rolling interest into the variance memory. */
    public void begin() {
        // Copied before clearing. decideSlot blurs and blends interest in place, so what rolls
        // over is last tick's already-smoothed interest, and the blend compounds across ticks.
        System.arraycopy(interest, 0, previousInterest, 0, slots);
        Arrays.fill(interest, 0f);
        Arrays.fill(danger, 0f);
        peakInterest = 0f;
        dangerUp = 0f;
        dangerDown = 0f;
    }

    /** Horizontal unit direction of slot {@code s}. */
    public Vec3 direction(int s) {
        // Slot 0 points along +z and angles grow toward +x. With 16 slots, each slot spans 22.5°.
        double a = 2 * Math.PI * s / slots;
        return new Vec3(Math.sin(a), 0, Math.cos(a));
    }

    /** Slot index of a horizontal direction. */
    public int slotOf(Vec3 dir) {
        double a = Math.atan2(dir.x, dir.z);
        if (a < 0) a += 2 * Math.PI;
        // Rounds to the nearest slot. The modulo folds an angle just under a full turn, which
        // rounds to slots, back to slot 0.
        return (int) Math.round(a / (2 * Math.PI) * slots) % slots;
    }

    /** Add interest toward a horizontal direction, spread over neighbour slots (falloff). */
    public void addInterest(Vec3 dir, float weight, int spreadSlots) {
        // Records the raw weight before falloff, blur or blending, so confidence can exceed any
        // slot's final interest.
        peakInterest = Math.max(peakInterest, weight);
        writeFalloff(interest, slotOf(dir), weight, spreadSlots);
    }

    /** Add danger toward a horizontal direction, spread over neighbour slots (falloff). */
    public void addDanger(Vec3 dir, float weight, int spreadSlots) {
        writeFalloff(danger, slotOf(dir), weight, spreadSlots);
    }

    /**
     * Add danger at an integer slot, spread over neighbour slots (falloff) — the writer for
     * producers that work in slot space rather than world space.
     */
    public void addDangerAt(int slot, float weight, int spreadSlots) {
        // floorMod accepts negative or out-of-range slots, so -1 is the last slot.
        writeFalloff(danger, Math.floorMod(slot, slots), weight, spreadSlots);
    }

    /** Vertical danger: above (pushes down) or below (pushes up). */
    public void addVerticalDanger(boolean above, float weight) {
        if (above) {
            // Max, not sum: several sources on one side never add up beyond the strongest.
            dangerUp = Math.max(dangerUp, weight);
        } else {
            dangerDown = Math.max(dangerDown, weight);
        }
    }

    /** Signed vertical preference: positive = rise, negative = sink, smoothed over frames. */
    public float verticalBias() {
        float instantaneous = dangerDown - dangerUp;
        // Each call advances the low-pass, so calling this more than once per tick smooths more
        // than once.
        verticalBias = instantaneous * 0.65f + verticalBias * 0.35f;
        // Commit to one side when both above and below are hot: without latching, the bias
        // alternates every few frames and the body just buzzes in place.
        float deadband = SteerTuning.VERTICAL_RELEASE;
        // Below 0.25 the latch drops. Between 0.25 and 0.5, an opposite-signed bias keeps the old
        // side, and only 0.5 or more flips it.
        if (Math.abs(verticalBias) < deadband) {
            verticalChoice = 0;
        } else if (verticalChoice == 0) {
            verticalChoice = verticalBias > 0 ? 1 : -1;
        } else if (Math.signum(verticalBias) != verticalChoice && Math.abs(verticalBias) >= SteerTuning.VERTICAL_FLIP_MARGIN) {
            verticalChoice = verticalBias > 0 ? 1 : -1;
        }
        if (verticalChoice == 0) return verticalBias; // deadband: light signal, no latch
        // Keep the magnitude (it carries the climb/dive urgency), latch the sign.
        return Math.copySign(Math.abs(verticalBias), verticalChoice);
    }

    /** Which vertical side is latched: {@code +1} rise, {@code -1} sink, {@code 0} none. */
    public int verticalChoice() {
        return verticalChoice;
    }

    private void writeFalloff(float[] map, int center, float weight, int spreadSlots) {
        for (int k = -spreadSlots; k <= spreadSlots; k++) {
            int s = Math.floorMod(center + k, slots);
            // Linear falloff that reaches zero one slot past the spread. A spread of 3 gives 1,
            // 0.75, 0.5 and 0.25 outward from the centre.
            float falloff = spreadSlots == 0 ? 1f : 1f - Math.abs(k) / (float) (spreadSlots + 1);
            float value = weight * falloff;
            // Keeps the largest write per slot, so overlapping sources never add up.
            if (value > map[s]) {
                map[s] = value;
            }
        }
    }

    /** The decided horizontal unit direction, or {@code null} if nothing is wanted at all. */
    public Vec3 decide() {
        double slot = decideSlot();
        return Double.isNaN(slot) ? null : directionAt(slot);
    }

    /**
     * The continuous decided slot (NaN when nothing is wanted): the highest-scoring direction,
     * subslot-leaned toward the better neighbour so the result is not quantised to the slot
     * grid. {@code directionAt(slot)} is the world direction.
     */
    public double decideSlot() {
        // Blur and blend run in place, so call this at most once per tick; a second call would
        // smooth the same data again.
        blur(interest);
        blur(danger);
        // Variance memory: blend toward last tick's interest so the agent does not twitch.
        for (int s = 0; s < slots; s++) {
            interest[s] = interest[s] * (1f - SteerTuning.TEMPORAL_BLEND) + previousInterest[s] * SteerTuning.TEMPORAL_BLEND;
        }
        // Nothing wanted in any direction: no decision.
        float wanted = 0f;
        for (float w : interest) wanted = Math.max(wanted, w);
        // NaN signals that no slot carries interest, and decide turns it into null.
        if (wanted <= 0f) return Double.NaN;

        int best = -1;
        float bestScore = 0f;
        for (int s = 0; s < slots; s++) {
            // Danger scales the score down linearly and zeroes it at DANGER_BLOCKED (1.0). For
            // example, danger 0.8 leaves a fifth of the interest.
            score[s] = interest[s] <= 0f ? 0f : interest[s] * (1f - Math.min(1f, danger[s] / SteerTuning.DANGER_BLOCKED));
            if (score[s] > bestScore) {
                bestScore = score[s];
                best = s;
            }
        }
        // No slot scores above zero: fall back to the least dangerous wanted slot.
        return leaned(best >= 0 ? best : leastDangerousWanted(), bestScore > 0f);
    }

    /** The world horizontal unit direction of a (possibly fractional) slot. */
    public Vec3 directionAt(double slot) {
        // Fractional and out-of-range slots work here because the trig wraps: on 16 slots, -0.5
        // and 15.5 give the same direction.
        double a = 2 * Math.PI * slot / slots;
        return new Vec3(Math.sin(a), 0, Math.cos(a)).normalize();
    }

    /** Signed ring distance of {@code slot} from {@code reference}, in slots, in [-slots/2, slots/2]. */
    public double deflectionFrom(double slot, double reference) {
        // Example on 16 slots: slot 15 against reference 1 gives -2, not 14.
        double d = slot - reference;
        double half = slots * 0.5d;
        while (d > half) d -= slots;
        while (d < -half) d += slots;
        return d;
    }

    public double slotAngle() {
        return 2 * Math.PI / slots;
    }

    /** When every wanted direction is hot, take the least dangerous one. */
    private int leastDangerousWanted() {
        // When called from decideSlot, at least one slot has positive interest, so the result is
        // always a wanted slot.
        int best = 0;
        float least = Float.MAX_VALUE;
        for (int s = 0; s < slots; s++) {
            if (interest[s] <= 0f) continue;
            if (danger[s] < least) {
                least = danger[s];
                best = s;
            }
        }
        return best;
    }

    /** The strongest interest weight written since {@link #begin()}. */
    public float confidence() {
        return peakInterest;
    }

    /**
     * Subslot lean: nudge the winner toward its better neighbour. When a slot scored, compares
     * the neighbours' scores relative to the winner's; otherwise leans away from the more
     * dangerous neighbour.
     */
    private double leaned(int best, boolean scored) {
        int left = Math.floorMod(best - 1, slots);
        int right = Math.floorMod(best + 1, slots);
        float lean;
        float span;
        if (scored) {
            lean = score[right] - score[left];
            // The floor stops a division by zero when the winner's score is zero.
            span = Math.max(0.0001f, score[best]);
        } else {
            lean = danger[left] - danger[right];
            span = 1f;
        }
        // Clamped to ±1 and then scaled, so the result stays within SUBSLOT_LEAN slots of the
        // winner and may fall below 0 or past the last slot.
        double clamped = Math.max(-1d, Math.min(1d, lean / span));
        return best + clamped * SteerTuning.SUBSLOT_LEAN;
    }

    /** Spatial low-pass over the ring so a single spiky ray does not stair-step. */
    private void blur(float[] map) {
        // Reads from a copy so each slot blurs against unblurred neighbours. With BLUR at 0.25, a
        // slot keeps 0.75 of itself and takes 0.125 from each side.
        float[] in = map.clone();
        for (int s = 0; s < slots; s++) {
            float left = in[Math.floorMod(s - 1, slots)];
            float right = in[Math.floorMod(s + 1, slots)];
            map[s] = in[s] * (1f - SteerTuning.BLUR) + (left + right) * (SteerTuning.BLUR * 0.5f);
        }
    }

    public float dangerAt(int slot) {
        return danger[Math.floorMod(slot, slots)];
    }

    /** Interest of a slot; after a decision, this is the blurred and temporally blended value. */
    public float interestAt(int slot) {
        return interest[Math.floorMod(slot, slots)];
    }
}
