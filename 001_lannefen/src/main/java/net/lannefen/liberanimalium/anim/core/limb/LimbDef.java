/*
 * Holds one limb's fixed definition: its bone names, reach bounds, flags, zone, anchor bones and
 * planted angle rows keyed by bone.
 */
package net.lannefen.liberanimalium.anim.core.limb;

import java.util.List;
import java.util.Map;

/**
 * reachDown is a signed height, so its default of -1.5 lies below the seat.
 */
public record LimbDef(
        String name, String root, String mid, String foot, String knee,
        float reachUp, float reachDown, boolean splay, boolean reach, float zone, List<String> anchors,
        Map<String, float[]> plantHigh, Map<String, float[]> plantLow) {

    /** Default reach above the seat. */
    public static final float DEFAULT_REACH_UP = 1.0f;
    /** Default reach below the seat. */
    public static final float DEFAULT_REACH_DOWN = -1.5f;
}
