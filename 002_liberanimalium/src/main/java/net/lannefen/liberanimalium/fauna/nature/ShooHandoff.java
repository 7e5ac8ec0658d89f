/*
 * Aims the Shoo behavior at the worst crowder the space drive finds, and on debrief records in
 * knowledge whoever the behavior reports as rebuffed.
 */
package net.lannefen.liberanimalium.fauna.nature;

import java.util.UUID;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.behavior.Shoo;
import net.lannefen.liberanimalium.fauna.drive.DriveContext;
import net.lannefen.liberanimalium.fauna.drive.SpaceDrive;
import net.lannefen.liberanimalium.fauna.identity.Trait;
import net.lannefen.liberanimalium.fauna.know.Crowding;
import net.lannefen.liberanimalium.fauna.know.Representation;

public final class ShooHandoff implements Handoff {
    private final Shoo shoo;

    public ShooHandoff(Shoo shoo) {
        this.shoo = shoo;
    }

    @Override
    public void brief(HandoffContext ctx) {
        AnimalHandle handle = ctx.handle();
        DriveContext context = ctx.drives();
        Representation crowder = SpaceDrive.worstCrowder(context);
        // With no crowder, the id and estimate pass as null, crowding as 0 and same-species as
        // false. The drive's threshold and the personal space worked out from body width, sympathy
        // and nervousness are still passed.
        shoo.objectTo(crowder == null ? null : crowder.id(),
                crowder == null ? null : ctx.knowledge().estimate(crowder, ctx.age(), handle.species()),
                crowder == null ? 0f : crowder.crowding(),
                SpaceDrive.threshold(context),
                Crowding.space(handle.bounds().getXsize(),
                        context.trait(Trait.SYMPATHY), context.trait(Trait.NERVOUSNESS)),
                crowder != null && crowder.sameSpecies());
    }

    @Override
    public void debrief(HandoffContext ctx) {
        // Remember whoever was rebuffed
        UUID rebuffed = shoo.rebuffed();
        // A null id means nobody was rebuffed, so nothing is noted.
        if (rebuffed != null) ctx.knowledge().noteRebuffed(rebuffed);
    }
}
