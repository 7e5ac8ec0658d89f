package net.lannefen.liberanimalium.anim.core.limb;

import net.lannefen.liberanimalium.anim.rig.Attitude;
import java.util.Map;
import java.util.Set;

/**
 * The per-tick body signals the limb solver reads that are not in
 * {@link LimbState}.
 */
public interface LegBody {
    int tick();
    int id();
    String transport();
    Stand stand();
    boolean stepsAllowed();
    boolean stepsMoving();
    boolean clipSteps();
    Set<String> limbsOff();

    // ---- platform attitude ----

    Attitude.Applied attitude();
    Map<String, float[]> bodyWrites();
    double terrainPitch();
    double terrainRoll();

    /** Diagnostic sink for this body. */
    LegProbe probe();
}
