package net.lannefen.liberanimalium.fauna.behavior;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.MoveMode;
import net.lannefen.liberanimalium.fauna.api.PoseFlag;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Loaf on a chest: get on top of it (alighting when flying over it), then sit
 * there looking at whoever opened it. If a walk to it ends idle close by
 * without getting on, give up and report it through {@link #takeGaveUp}.
 */
public final class Loaf implements Behavior {
    @Nullable private BlockPos chest;
    @Nullable private Vec3 opener;
    /** A walk onto this chest has already been asked for. */
    private boolean asked;
    /** Set when the chest could not be got onto; read once through {@link #takeGaveUp}. */
    private boolean gaveUp;

    public void sitOn(@Nullable BlockPos chest, @Nullable Vec3 opener) {
        // Re-sending the same chest keeps the asked flag, so the give-up check still applies to
        // the walk already asked for.
        if (chest == null || !chest.equals(this.chest)) asked = false;
        this.chest = chest;
        this.opener = opener;
    }
    /** Whether it gave up on the chest since the last call; cleared on read. */
    public boolean takeGaveUp() { boolean was = gaveUp; gaveUp = false; return was; }

    @Override
    public void start(AnimalHandle h, MoveVerbs move, long now) { asked = false; gaveUp = false; }

    @Override
    public void tick(AnimalHandle h, MoveVerbs move, long now) {
        if (chest == null) { h.setPose(PoseFlag.LOAFING, false); return; }
        if (!on(h, chest)) {
            h.setPose(PoseFlag.LOAFING, false);
            // Airborne over the chest: only alight, and only once idle; the return keeps it from
            // also pathing.
            if (h.currentMode() == MoveMode.AIR && over(h, chest)) {
                // Flying over the chest: come down onto it.
                if (move.idle()) move.alight(1f);
                return;
            }
            // When idle, let the handle settle it onto the chest; otherwise a
            // walk that was asked for and ended idle close by means it can't
            // get on.
            if (move.idle() && h.settleOn(chest)) return;
            // Gives up only after a walk was asked for, the mover went idle, and it is within 2
            // blocks horizontally.
            if (asked && move.idle() && near(h, chest)) {
                gaveUp = true;
                move.stop();
                return;
            }
            // Targets the block above the chest, re-issued every tick until on it.
            move.goTo(chest.above(), BehaviorTuning.LOAF_URGENCY);
            asked = true;
            return;
        }
        move.stop();
        h.setPose(PoseFlag.LOAFING, true);
        h.applyLook(opener);
    }

    @Override
    public void stop(AnimalHandle h, MoveVerbs move, long now) {
        h.setPose(PoseFlag.LOAFING, false);
        h.applyLook(null);
        chest = null;
        opener = null;
        // gaveUp is left set so a give-up can still be read after stop.
        asked = false;
    }

    /** Standing on top of the chest, within a quarter block of its centre. */
    private static boolean on(AnimalHandle h, BlockPos chest) {
        // Airborne never counts as on, even directly above.
        if (h.currentMode() == MoveMode.AIR) return false;  // overhead, not on
        Vec3 at = h.bodyPosition();
        double dx = at.x - (chest.getX() + 0.5);
        double dz = at.z - (chest.getZ() + 0.5);
        // Feet between 0.5 and 2 blocks above the chest's base, and 0.0625 is a quarter block
        // squared.
        return at.y >= chest.getY() + 0.5 && at.y < chest.getY() + 2
            && dx * dx + dz * dz <= BehaviorTuning.LOAF_SEAT_TOLERANCE * BehaviorTuning.LOAF_SEAT_TOLERANCE;
    }

    private static boolean near(AnimalHandle h, BlockPos chest) {
        Vec3 at = h.bodyPosition();
        double dx = at.x - (chest.getX() + 0.5);
        double dz = at.z - (chest.getZ() + 0.5);
        // 4.0 is 2 blocks squared, measured horizontally only.
        return dx * dx + dz * dz <= BehaviorTuning.LOAF_NEAR * BehaviorTuning.LOAF_NEAR;
    }

    /** Body centre within the chest's footprint, widened by half the body width. */
    private static boolean over(AnimalHandle h, BlockPos chest) {
        Vec3 at = h.bodyPosition();
        // A 0.6-wide body counts as over within 0.8 blocks of the centre on each axis.
        double reach = 0.5 + h.bounds().getXsize() * 0.5;
        return Math.abs(at.x - (chest.getX() + 0.5)) < reach
            && Math.abs(at.z - (chest.getZ() + 0.5)) < reach;
    }
}
