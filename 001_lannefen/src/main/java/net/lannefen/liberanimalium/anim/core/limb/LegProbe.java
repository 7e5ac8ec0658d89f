/*
 * Declares the diagnostic hooks the limb solver calls: on/off flags for drawing and watching, rig
 * sampling and text snapshots, foot and limb drawing, and under-foot traces.
 */
package net.lannefen.liberanimalium.anim.core.limb;

import net.lannefen.liberanimalium.anim.core.math.Vec3;
import net.lannefen.liberanimalium.anim.core.rig.Bone;

/** Diagnostic sink for the limb solver. */
public interface LegProbe {
    boolean drawing();
    boolean watching();
    void sample(LimbRig rig);
    String snapshot(LimbRig rig);
    Vec3 drawnFoot(String limbName, Vec3 animalPos);
    void drawFoot(Vec3 world, LimbState st);
    void drawLimb(Bone root, Bone mid, Bone eff);
    void underFoot(LimbState st, LimbTrace trace);
    /**
     * The long returned here is the value clockEnd takes as its start time.
     */
    long clockStart();
    void clockEnd(long startNs);
}
