package net.lannefen.liberanimalium.chassis.component;

import net.lannefen.liberanimalium.body.locomotion.RideTuning;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.minecraft.world.entity.LivingEntity;

/**
 * Captures the riding player's movement input each tick and exposes it, along with the
 * double-tap gestures derived from it (forward toggles cruise, a side tap asks for a dodge).
 *
 * Without a rider, everything reads zero.
 */
public class RiderInputComponent implements IFaunaComponent {

    private float forward, strafe;
    private boolean sprinting;
    private boolean wasForwardActive = false;
    /**
     * Starts at 100, so the first forward press only counts as a double tap if doubleTapTicks
     * exceeds 100.
     */
    private int ticksSinceForwardRelease = 100;
    private boolean cruiseRequested = false;
    // Set when the current forward press toggled cruise, so its release does not restart the counter.
    private boolean forwardTapUsed = false;
    protected FaunaBase body;

    @Override public void onAttach(FaunaBase host) { this.body = host; }

    public void captureInput() {
        LivingEntity rider = body.ridingPlayer();
        if (rider != null) {
            this.forward = rider.zza;
            this.strafe = rider.xxa;
            this.sprinting = rider.isSprinting();

            boolean isForwardActive = this.forward > 0.1f;
            // Cruise is cancelled by backward input, by braking, or by leaving a 3D medium.
            if (this.forward < -0.1f || isBraking() || !body.inThreeDMedium()) {
                this.cruiseRequested = false;
            }
            // Only the rising edge of forward input within the window toggles cruise. The counter
            // is then set back to 100, so a third quick tap does not toggle again.
            if (isForwardActive && !this.wasForwardActive && this.ticksSinceForwardRelease < RideTuning.doubleTapTicks(body)) {
                this.cruiseRequested = !this.cruiseRequested;
                this.ticksSinceForwardRelease = 100;
                this.forwardTapUsed = true;
            }

            // The counter restarts on release (unless that press toggled cruise) and keeps growing
            // while forward stays released.
            if (!isForwardActive && this.wasForwardActive) {
                if (this.forwardTapUsed) this.forwardTapUsed = false;
                else this.ticksSinceForwardRelease = 0;
            } else if (!isForwardActive) {
                this.ticksSinceForwardRelease++;
            }
            this.wasForwardActive = isForwardActive;

            // A side pressed again within doubleTapTicks of its last release is a dodge ask,
            // returned via takeDodgeAsk.
            int side = this.strafe > 0.1f ? 1 : this.strafe < -0.1f ? -1 : 0;
            // Only a newly pressed side is checked, so holding a side never repeats the dodge ask.
            if (side != 0 && side != this.strafeSide) {
                int slot = side > 0 ? 1 : 0;
                if (this.sinceStrafeRelease[slot] < RideTuning.doubleTapTicks(body)) {
                    this.dodgeAsk = side;
                    // Set to 100 after a dodge, so the next press of that side needs a fresh
                    // release first.
                    this.sinceStrafeRelease[slot] = 100;
                }
            }
            // The side let go of this tick starts its release counter at 0.
            if (this.strafeSide != 0 && side != this.strafeSide) this.sinceStrafeRelease[this.strafeSide > 0 ? 1 : 0] = 0;
            for (int slot = 0; slot < 2; slot++) {
                boolean held = side != 0 && (side > 0 ? 1 : 0) == slot;
                // Counters stop at 100 while a side is not held.
                if (!held && this.sinceStrafeRelease[slot] < 100) this.sinceStrafeRelease[slot]++;
            }
            this.strafeSide = side;
        } else {
            this.forward = 0;
            this.strafe = 0;
            this.sprinting = false;
            this.cruiseRequested = false;
            this.strafeSide = 0;
            this.dodgeAsk = 0;
        }
    }

    // Strafe double-tap state: the side held last tick, and ticks since each side was released
    // (0 = left, 1 = right).
    private int strafeSide;
    private final int[] sinceStrafeRelease = {100, 100};
    private int dodgeAsk;

    /** Consume this tick's dodge ask (±1, 0 if none) — read AND reset. */
    public int takeDodgeAsk() { int ask = this.dodgeAsk; this.dodgeAsk = 0; return ask; }

    public float getForward() { return forward; }
    public boolean isCruiseRequested() { return cruiseRequested; }
    public void setCruiseRequested(boolean requested) { this.cruiseRequested = requested; }
    public float getStrafe() { return strafe; }
    public boolean isBoosting() { return body.isBoosting(); }

    // What the rider is holding, recorded regardless of whether the body may be controlled.
    private boolean boostHeld, sprintHeld;

    /** Boost held by the riding player. */
    public void setBoosting(boolean boosting) { this.boostHeld = boosting; if (body.canBeControlledBy()) body.setBoosting(boosting); }
    public boolean boostHeld() { return boostHeld; }
    /** Sprint held by the riding player. */
    public boolean sprintHeld() { return sprintHeld; }

    // Tame key presses: the index of the last key pressed in "FGHJKL" and how many times it was
    // pressed in a row.
    private int tameKey = -1;     // -1 = none
    private int tameKeyPresses;

    public void pressTameKey(int letter) {
        // Indices outside 0..5 are ignored.
        if (letter < 0 || letter >= "FGHJKL".length()) return;
        // Pressing a different key restarts the press count at 1.
        if (letter != tameKey) { tameKey = letter; tameKeyPresses = 0; }
        tameKeyPresses++;
    }

    public int tameKey() { return tameKey; }
    public int tameKeyPresses() { return tameKeyPresses; }
    public void drainTameKey() { tameKey = -1; tameKeyPresses = 0; }

    // Braking and free-look live as synched data on the body; the rider only writes them when the
    // body may be controlled.

    public boolean isBraking() { return body.isBraking(); }
    public void setBraking(boolean v) { if (body.canBeControlledBy()) body.setBraking(v); }

    public boolean isFreeLooking() { return body.isFreeLooking(); }
    public void setFreeLooking(boolean v) {
        if (body.canBeControlledBy()) body.setFreeLooking(v);
    }

    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean sprinting) {
        sprintHeld = sprinting; // unconditional: what the rider holds is not control-gated
        this.sprinting = sprinting;
        if (body.canBeControlledBy()) body.setSprinting(sprinting);
    }

    @Override public void serverTick() {}
}
