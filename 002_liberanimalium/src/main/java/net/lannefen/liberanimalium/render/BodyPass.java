/*
 * Rig pass named "body" that hands each frame straight to AttitudePass.applyBody and keeps no
 * state of its own.
 */
package net.lannefen.liberanimalium.render;

import net.lannefen.liberanimalium.anim.rig.RigFrame;
import net.lannefen.liberanimalium.anim.rig.RigPass;

/** Whole-body attitude, delegated to AttitudePass. */
final class BodyPass implements RigPass {

    @Override
    public String name() {
        return "body";
    }

    @Override
    public void solve(RigFrame frame) {
        AttitudePass.applyBody(frame);
    }
}
