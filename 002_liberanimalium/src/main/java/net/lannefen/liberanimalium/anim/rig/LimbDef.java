package net.lannefen.liberanimalium.anim.rig;

import java.util.List;
import java.util.Map;

/**
 * One limb definition of a rig: the bone names of its chain, its reach limits, flags, a zone value,
 * anchor names and per-key plant tables.
 */
public record LimbDef(String name, String root, String mid, String foot, String knee,
					  float reachUp, float reachDown, boolean splay, boolean reach, float zone,
                      List<String> anchors, Map<String, float[]> plantHigh, Map<String, float[]> plantLow) {

	/** Default upward reach. */
	public static final float DEFAULT_REACH_UP = 1.0f;
	/** Default downward reach. */
	public static final float DEFAULT_REACH_DOWN = -1.5f;
}
