package net.lannefen.liberanimalium.ride.flight.rotation;

import net.lannefen.liberanimalium.body.physics.PhysicsSheet;

/**
 * Input deadzone for roll: small inputs accumulate in a decaying buffer and are only passed on once they exceed a
 * band, and the band shrinks smoothly as the averaged input rate rises towards the full-rate threshold.
 */
public final class RollDeadzone {

    /** Exponentially averaged input rate. */
    private double rate;

    /** The accumulated input still held back by the deadzone. */
    private double held;

    /** Filters one frame of raw {@code input}, using the axis-specific shape from {@code attitude}. */
    public double filter(double input, double dt, PhysicsSheet.Attitude attitude) {
        return filter(input, dt, attitude.rollDeadzone(), attitude.rollDeadzoneFull(), attitude.rollDeadzoneTime());
    }

    /**
     * Filters one frame of raw {@code input}, returning the part to actually apply. A {@code rollDeadzone <= 0}
     * passes the input through together with anything still held, and clears the state.
     */
    public double filter(double input, double dt, double rollDeadzone, double rollDeadzoneFull, double deadzoneTime) {
        if (rollDeadzone <= 0) {
            double direct = input + held;
            reset();
            return direct;
        }

        // a frame without elapsed time only accumulates
        if (dt <= 0) {
            held += input;
            return 0;
        }

        // exponential average of the input rate over deadzoneTime
        double decay = Math.exp(-dt / Math.max(1e-3, deadzoneTime));
        // The rate is input per unit of dt, so equal inputs over shorter frames count as a faster
        // rate.
        rate = rate * decay + (input / dt) * (1 - decay);

        // share of the full rate reached; without a full rate the deadzone is fully open
        double lockout = rollDeadzoneFull <= 0 ? 1.0 : Math.min(1.0, Math.abs(rate) / rollDeadzoneFull);

        // the band shrinks along a smoothstep as the rate approaches the full rate
        double deadzone = rollDeadzone * (1 - lockout * lockout * (3 - 2 * lockout));

        // Held input decays with the same factor as the rate, so small nudges fade out rather than
        // add up forever.
        held = held * decay + input;

        if (Math.abs(held) <= deadzone) {
            return 0;
        }
        // Only the excess beyond the band is emitted, and held stays at the band edge. With a band
        // of 0.3 and 0.5 held, 0.2 is emitted and 0.3 stays held.
        double emit = held - Math.copySign(deadzone, held);
        held = Math.copySign(deadzone, held);
        return emit;
    }

    /** Clears the filter state. */
    public void reset() {
        held = 0;
        rate = 0;
    }

}
