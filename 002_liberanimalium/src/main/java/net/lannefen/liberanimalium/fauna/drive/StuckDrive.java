package net.lannefen.liberanimalium.fauna.drive;

import net.minecraft.util.Mth;

/**
 * The pressure of being stuck, felt like any other need so the unstick behaviour can
 * win the argmax.
 */
public final class StuckDrive implements Drive {

	public static final String ID = "stuck";

	@Override
	public String id() {
		return ID;
	}

	@Override
	public String store() {
		return null;
	}

	/**
	 * The stuck pressure through the urgent curve at {@link SurvivalTuning#STUCK_THETA}.
	 */
	@Override
	public float score(DriveContext context) {
		// Clamped first, so pressure above 1 bids like 1 and negative pressure bids nothing.
		float pressure = Mth.clamp(context.stuckPressure(), 0.0F, 1.0F);
		if (pressure <= 0.0F) return 0.0F;
		return BidShape.feltUrgent(pressure, SurvivalTuning.STUCK_THETA);
	}
}
