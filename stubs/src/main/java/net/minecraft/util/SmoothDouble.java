// Stand-in for Minecraft's net.minecraft.util.SmoothDouble: only what this project calls.
package net.minecraft.util;

public class SmoothDouble {
    private double targetValue;
    private double remainingValue;
    private double lastAmount;

    /** Eases the accumulated input towards its target; returns this step's share of it. */
    public double getNewDeltaValue(double input, double rate) {
        targetValue += input;
        double delta = (targetValue - remainingValue) * rate;
        lastAmount = Mth.lerp(0.5, lastAmount, delta);
        if (Math.signum(delta) * delta > Math.signum(delta) * lastAmount) delta = lastAmount;
        remainingValue += delta;
        return delta;
    }

    public void reset() {
        targetValue = 0.0;
        remainingValue = 0.0;
        lastAmount = 0.0;
    }
}
