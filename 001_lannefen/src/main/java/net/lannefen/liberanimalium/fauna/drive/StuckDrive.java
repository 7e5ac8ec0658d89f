/*
 * Bids to get unstuck: the stuck pressure is clamped to 0..1, and the bid is zero when there is
 * none or the creature is trapped.
 */
package net.lannefen.liberanimalium.fauna.drive;

import net.minecraft.util.Mth;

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

    @Override
    public float score(DriveContext ctx) {
        float pressure = Mth.clamp(ctx.stuckPressure(), 0f, 1f);
        if (pressure <= 0f || ctx.trapped()) return 0f;
        return BidShape.feltUrgent(pressure, SurvivalTuning.STUCK_THETA.f());
    }
}
