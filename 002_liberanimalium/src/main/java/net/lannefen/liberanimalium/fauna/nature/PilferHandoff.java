package net.lannefen.liberanimalium.fauna.nature;

import java.util.UUID;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.behavior.Pilfer;
import net.lannefen.liberanimalium.fauna.drive.DriveContext;
import net.lannefen.liberanimalium.fauna.drive.PilferDrive;
import net.lannefen.liberanimalium.fauna.know.Larder;

/**
 * {@link Pilfer}'s carry: a pending loot target steers first. Otherwise it takes the best
 * larder offer from {@link PilferDrive}, keeping the current holder as the incumbent so the
 * target stays sticky.
 */
public final class PilferHandoff implements Handoff {

    private final Pilfer pilfer;
    @Nullable private UUID incumbent;

    public PilferHandoff(Pilfer pilfer) {
        this.pilfer = pilfer;
    }

    @Override
    public void brief(HandoffContext ctx) {
        DriveContext drives = ctx.drives();
        UUID robbed = drives.loot();
        // A pending loot target wins and returns early. The incumbent is left untouched, so
        // offer-picking resumes from the same holder afterwards.
        if (robbed != null) {
            pilfer.target(robbed, drives.whereIs(robbed));
            return;
        }
        // Passing the last holder back as the incumbent keeps the target sticky. No offer clears
        // it, and target then gets null for both the holder and the position.
        Larder.Offer best = PilferDrive.bestOffer(drives, incumbent);
        incumbent = best == null ? null : best.holder();
        pilfer.target(incumbent, incumbent == null ? null : drives.whereIs(incumbent));
    }

}
