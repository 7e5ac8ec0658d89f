package net.lannefen.liberanimalium.fauna.drive;

import net.lannefen.liberanimalium.fauna.api.Stance;

/** The stance each drive shows. */
public final class Stances {

	private Stances() {
	}

	/**
	 * The stance shown by the drive with the given id.
	 */
	public static Stance shownBy(String driveId) {
		if (ThreatDrive.ID.equals(driveId)) return Stance.RETREAT;
		// These literals must match those drives' ids. Any other id, or null, gives NONE.
		if ("prey".equals(driveId) || "enmity".equals(driveId)) return Stance.ADVANCE;
		if (RivalDrive.ID.equals(driveId) || "warn".equals(driveId)) return Stance.POSTURE;
		if (SpaceDrive.ID.equals(driveId)) return Stance.SOFT_REPEL;
		return Stance.NONE;
	}

}
