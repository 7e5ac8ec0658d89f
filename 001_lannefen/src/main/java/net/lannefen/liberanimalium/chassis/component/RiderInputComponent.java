package net.lannefen.liberanimalium.chassis.component;

import net.lannefen.liberanimalium.body.locomotion.RideTuning;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.qte.QteInput;
import net.minecraft.world.entity.LivingEntity;

/**
 * Rider input state for a mount: movement axes, sprint, boost and brake
 * toggles, the cruise and dodge double-tap machines, and tame key presses.
 */
public class RiderInputComponent implements IFaunaComponent {
    
    protected FaunaBase body;

    // Latest rider movement input
    private float forward, strafe;
    private boolean sprinting;

    // Double-Tap State Machine for Cruise Mode
    private boolean wasForwardActive = false;
    private int ticksSinceForwardRelease = 100; // Initialize to a long time so first tap is ignored
    private boolean cruiseRequested = false;
    // Set when the current forward press toggled cruise, so its release does not restart the counter.
    private boolean forwardTapUsed = false;

    @Override public void onAttach(FaunaBase host) { this.body = host; }
    
    @Override 
    public void serverTick() {}

    /**
     * Captures unpacked linear inputs and executes state machines for tapping behaviors.
     */
    public void captureInput() {
        LivingEntity rider = body.ridingPlayer();
        
        if (rider != null) {
            // zza and xxa are the rider's forward and sideways move inputs; the 0.1 thresholds
            // below treat smaller values as released.
            forward = rider.zza;
            strafe = rider.xxa;
            sprinting = rider.isSprinting();

            // =========================================================
            // CRUISE MODE DOUBLE-TAP MACHINE
            // =========================================================
            boolean isForwardActive = forward > 0.1f;

            // Cancel cruise when the rider backs off, brakes or leaves a 3D medium
            if (forward < -0.1f || isBraking() || !body.inThreeDMedium()) {
                // This cancel runs before the toggle, so a double tap on the same tick can still
                // turn cruise back on.
                cruiseRequested = false;
            }

            if (isForwardActive && !wasForwardActive) { // Rising edge: just started pressing forward
                // The counter is 0 on the release tick and then counts idle ticks. If forward is
                // released on tick T, a press on T+3 reads 2, and the tap counts when 2 is below
                // doubleTapTicks.
                if (ticksSinceForwardRelease < RideTuning.doubleTapTicks(body)) {
                    cruiseRequested = !cruiseRequested; // Toggle cruise on/off
                    ticksSinceForwardRelease = 100;     // Consume the double tap
                    forwardTapUsed = true;
                }
            }

            if (!isForwardActive && wasForwardActive) { // Falling edge: just stopped pressing
                // The release of the press that toggled cruise does not restart the counter.
                if (forwardTapUsed) forwardTapUsed = false;
                else ticksSinceForwardRelease = 0;
            } else if (!isForwardActive) {
                ticksSinceForwardRelease++;
            }

            wasForwardActive = isForwardActive;

            // =========================================================
            // DODGE DOUBLE-TAP MACHINE
            // A second tap of a strafe key within the double-tap window
            // requests a dodge to that side.
            // =========================================================
            int side = strafe > 0.1f ? 1 : strafe < -0.1f ? -1 : 0;
            // This fires on a new press or on a direct switch of side. Index 1 is the positive
            // side and 0 the negative.
            if (side != 0 && side != strafeSide) {
                int which = side > 0 ? 1 : 0;
                if (sinceStrafeRelease[which] < RideTuning.doubleTapTicks(body)) {
                    dodgeAsk = side;
                    sinceStrafeRelease[which] = 100; // consume the second tap
                }
            }
            // The side held last tick was released or switched away from, so its counter restarts.
            if (strafeSide != 0 && side != strafeSide) {
                sinceStrafeRelease[strafeSide > 0 ? 1 : 0] = 0; // that strafe has stopped
            }
            // Every side not held ages by one, capped at 100, including a counter just reset
            // above. If strafe is released on tick T, the counter reads 1 at the end of that tick,
            // so a press on T+2 reads 2 where forward would read 1.
            for (int i = 0; i < 2; i++) {
                if (!(side != 0 && (side > 0 ? 1 : 0) == i)) {
                    sinceStrafeRelease[i] = Math.min(100, sinceStrafeRelease[i] + 1);
                }
            }
            strafeSide = side;
        } else {
            // No rider: reset input state
            forward = 0; strafe = 0; sprinting = false; cruiseRequested = false;
            // wasForwardActive and both release counters are left as they were.
            strafeSide = 0;
            dodgeAsk = 0;
        }
    }

    /** Ticks since the last strafe key of each direction was released. */
    private final int[] sinceStrafeRelease = { 100, 100 };
    private int strafeSide;
    /** A pending dodge request: the strafe sign (-1 or +1), 0 none. */
    private int dodgeAsk;

    /**
     * Hands out a pending dodge once and clears it. A newer double tap before this is called
     * overwrites the older request.
     */
    public int takeDodgeAsk() { int d = dodgeAsk; dodgeAsk = 0; return d; }
    
    // Accessors
    
    public float getForward() { return forward; }
    
    /** True while Cruise Mode is active. */
    public boolean isCruiseRequested() { return cruiseRequested; }
    
    /**
     * Sets the cruise state as given.
     */
    public void setCruiseRequested(boolean value) {
        // Skips the double-tap machine. The next captureInput still cancels cruise on reversing,
        // braking or leaving a 3D medium.
        this.cruiseRequested = value;
    }
    
    public float getStrafe() { return strafe; }
    
    /**
     * Reports what the body accepted, which can differ from boostHeld().
     */
    public boolean isBoosting() { return body.isBoosting(); }
    public void setBoosting(boolean boosting) {
        // Recorded first so the key state is kept even when the body refuses control.
        this.boostHeld = boosting;
        if (body.canBeControlledBy()) body.setBoosting(boosting);
    }

    // ─── Boost held ──────────────────────────────────────────────────────────
    // The rider's boost key as last set, regardless of whether the body
    // accepted the boost.
    private boolean boostHeld;
    public boolean boostHeld() { return boostHeld; }

    // ─── Sprint held ─────────────────────────────────────────────────────────
    // The rider's sprint key as last set.
    private boolean sprintHeld;
    public boolean sprintHeld() { return sprintHeld; }

    /** The designated tame key (QteInput.Dir ordinal), -1 for none. */
    private int tameKey = -1;
    /**
     * How many presses of {@link #tameKey} have arrived since it was set, including
     * the first.
     */
    private int tameKeyPresses;
    public void pressTameKey(int token) {
        // Out-of-range tokens change nothing.
        if (token < 0 || token >= QteInput.Dir.values().length) return;
        // A new key restarts the count, so its first press leaves tameKeyPresses at 1.
        if (token != tameKey) { tameKey = token; tameKeyPresses = 0; }
        tameKeyPresses++;
    }
    /** The standing designation (QteInput.Dir ordinal), or -1 for none. */
    public int tameKey() { return tameKey; }
    /** Presses of the standing designation since it was set; see {@link #tameKeyPresses}. */
    public int tameKeyPresses() { return tameKeyPresses; }
    /**
     * Clears the designated tame key and its press count.
     */
    public void drainTameKey() { tameKey = -1; tameKeyPresses = 0; }

    public boolean isBraking() { return body.isBraking(); }
    /**
     * Braking is not stored here; without control the call is dropped.
     */
    public void setBraking(boolean braking) {
        if (body.canBeControlledBy()) body.setBraking(braking);
    }

    public void setFreeLooking(boolean v) {
        if (body.canBeControlledBy()) body.setFreeLooking(v);
    }
    
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean sprinting) {
        // sprinting is overwritten from the rider on the next captureInput, while sprintHeld keeps
        // this value.
        this.sprintHeld = sprinting;
        this.sprinting = sprinting;
        if (body.canBeControlledBy()) body.setSprinting(sprinting);
    }
}
