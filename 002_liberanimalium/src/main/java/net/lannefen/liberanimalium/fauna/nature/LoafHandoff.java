/*
 * Chooses a chest for the Loaf behavior to sit on, and makes the animal forget chests it failed to
 * reach. Each brief asks LoafDrive.bestChest with the last spot as incumbent, stores the winner's
 * position, and hands Loaf that spot with the opener's location. The debrief then forgets the spot
 * through Chests when Loaf gave up or the route failed.
 */
package net.lannefen.liberanimalium.fauna.nature;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.behavior.Loaf;
import net.lannefen.liberanimalium.fauna.drive.DriveContext;
import net.lannefen.liberanimalium.fauna.drive.LoafDrive;
import net.lannefen.liberanimalium.fauna.know.Chests;
import net.minecraft.core.BlockPos;

public final class LoafHandoff implements Handoff {

    private final Loaf loaf;
    @Nullable private BlockPos incumbent;

    public LoafHandoff(Loaf loaf) {
        this.loaf = loaf;
    }

    @Override
    public void brief(HandoffContext ctx) {
        DriveContext drives = ctx.drives();
        Chests.Chest best = LoafDrive.bestChest(drives, incumbent);
        // A null best clears the incumbent, so the next brief has no spot to favour.
        incumbent = best == null ? null : best.at();
        loaf.sitOn(incumbent,
                best == null ? null : drives.whereIs(best.opener()));
    }

    @Override
    public void debrief(HandoffContext ctx) {
        // Reachability learning only — the Loaf reports; the handoff forgets the spot
        // through its Chests faculty.
        boolean gaveUp = loaf.takeGaveUp() || ctx.routeFailed();
        // Copied to a local so the lambda below captures an effectively final value rather than
        // the mutable field.
        BlockPos at = incumbent;
        if (at != null && gaveUp) {
            ctx.knowledge().faculty(Chests.class).ifPresent(c -> c.forget(at));
            incumbent = null;
        }
    }
}
