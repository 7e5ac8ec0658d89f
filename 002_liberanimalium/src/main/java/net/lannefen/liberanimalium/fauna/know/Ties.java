package net.lannefen.liberanimalium.fauna.know;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.Order;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Weights on remembered ties: age thins a memory's pull, straying far from home adds weight. */
public final class Ties {
    private Ties() {}

    /** How much of a memory's pull survives its age — fading linearly to zero over 24000 ticks. */
    public static float pull(Representation rep, long now, Order order, @Nullable Vec3 home, Vec3 believed) {
        // A free creature is not pulled toward something believed more than 48 blocks from home.
        if (order == Order.FREE && home != null && believed.distanceTo(home) > 48.0) return 0f;
        // Age 6000 keeps 0.75 of the pull; 24000 or older keeps none; a negative age clamps to
        // full pull.
        return Mth.clamp(1f - rep.age(now) / 24000f, 0f, 1f);
    }

    /**
     * The weight on a point past 48 blocks from home: zero inside that range, rising by
     * 2 for every further 48 blocks. Zero with no home.
     */
    public static float strayed(Vec3 point, @Nullable Vec3 home) {
        if (home == null) return 0f;
        double past = point.distanceTo(home) - 48.0;
        // 96 blocks from home gives 2; 72 gives 1; 48 or less gives 0.
        return past <= 0.0 ? 0f : (float) (past / 48.0) * 2f;
    }
}
