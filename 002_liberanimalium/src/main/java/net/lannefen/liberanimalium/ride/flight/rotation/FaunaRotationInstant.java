package net.lannefen.liberanimalium.ride.flight.rotation;

/**
 * Immutable pitch/yaw/roll rotation with delta and sensitivity operations.
 *
 * Two "add" method flavours exist:
 * <ul>
 *   <li>{@link #add(double, double, double)} — simple component-wise addition.</li>
 *   <li>{@link #addAbsolute(double, double, double)} — rotates the x/y input
 *       by the given roll (radians) before applying it to pitch and yaw.</li>
 * </ul>
 */
public record FaunaRotationInstant(double pitch, double yaw, double roll) {

    /** Simple component-wise addition. */
    public FaunaRotationInstant add(double pitch, double yaw, double roll) {
        return new FaunaRotationInstant(
                this.pitch + pitch,
                this.yaw + yaw,
                this.roll + roll
        );
    }

    /** Component-wise multiplication. */
    public FaunaRotationInstant multiply(double pitch, double yaw, double roll) {
        return new FaunaRotationInstant(this.pitch * pitch, this.yaw * yaw, this.roll * roll);
    }

    /**
     * Rotates the (x, y) input by currentRoll in radians. At roll 0, pitch -= y and yaw += x. At
     * roll pi/2, pitch -= x and yaw -= y. Roll is left unchanged.
     */
    public FaunaRotationInstant addAbsolute(double x, double y, double currentRoll) {
        double cos = Math.cos(currentRoll);
        double sin = Math.sin(currentRoll);
        return new FaunaRotationInstant(
                this.pitch - y * cos - x * sin,
                this.yaw - y * sin + x * cos,
                this.roll
        );
    }

    /**
     * Same arithmetic as multiply.
     */
    public FaunaRotationInstant applySensitivity(double pSens, double ySens, double rSens) {
        return new FaunaRotationInstant(
                this.pitch * pSens,
                this.yaw * ySens,
                this.roll * rSens
        );
    }
}
