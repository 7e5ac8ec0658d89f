package net.lannefen.liberanimalium.anim.core.limb;

/**
 * The walking rig's gait intensities this frame, averaged over all legs, the front legs and the
 * rear legs, and the support offset: the mean grounded foot minus the mean home, along the body's
 * right and forward axes.
 */
public record LegGait(
        double lift, double sway, double stride,
        double frontLift, double frontSway, double frontStride,
        double rearLift, double rearSway, double rearStride,
        double supportRight, double supportForward) {

    /** No legs, no gait. */
    public static final LegGait NONE = new LegGait(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
}
