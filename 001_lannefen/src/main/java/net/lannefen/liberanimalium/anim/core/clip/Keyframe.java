/*
 * One channel segment: its length in ticks, the two values it eases between, and the easing used.
 */
package net.lannefen.liberanimalium.anim.core.clip;

import net.lannefen.liberanimalium.anim.core.molang.Molang;

/**
 * Easing.lerp reads args: catmullrom takes args[0] and args[1] as neighbour values, other curves
 * only args[0].
 */
public record Keyframe(double length, Molang.Value start, Molang.Value end, Easing easing, double[] args) {
}
