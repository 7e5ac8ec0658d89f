package net.lannefen.liberanimalium.fauna.nature;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.Halter;
import net.lannefen.liberanimalium.fauna.api.Order;
import net.lannefen.liberanimalium.fauna.behavior.Rest;
import net.lannefen.liberanimalium.fauna.drive.DriveContext;
import net.lannefen.liberanimalium.fauna.drive.PackDrive;
import net.lannefen.liberanimalium.fauna.drive.RestDrive;
import net.lannefen.liberanimalium.fauna.identity.Trait;
import net.lannefen.liberanimalium.fauna.know.Crowding;
import net.lannefen.liberanimalium.fauna.know.Knowledge;
import net.lannefen.liberanimalium.fauna.maneuver.Ground;

/**
 * The natural's wiring of the rest band onto {@link Rest}.
 *
 * Passes the known bed, the pack to huddle by and how much the drowsiness overcomes; a STAY order keeps
 * the animal from walking to either.
 */
public final class RestHandoff implements Handoff {
    private final Rest rest;

    public RestHandoff(final Rest rest) {
        this.rest = rest;
    }

    @Override
    public void brief(final HandoffContext ctx) {
        final Knowledge knowledge = ctx.knowledge();
        final AnimalHandle handle = ctx.handle();
        final long age = ctx.age();
        //look for a bed when none is known
        if (knowledge.bed() == null) {
            knowledge.searchBed(handle, age);
        }
        final boolean staying = Halter.of(handle).order() == Order.STAY;
        // Under STAY both the bed and the huddle centroid are passed as null.
        rest.bedDownAt(staying ? null : knowledge.bed(), Ground.arrivalTolerance(handle));
        final DriveContext drives = ctx.drives();
        rest.huddleBy(staying ? null : PackDrive.centroid(drives),
                Crowding.huddle(handle.bounds().getXsize(),
                        drives.trait(Trait.SYMPATHY), drives.trait(Trait.NERVOUSNESS)));
        rest.overcome(RestDrive.overcome(drives));
        if (rest.wantsConfirmation(handle)) {
            knowledge.confirmBed(handle, age);
            rest.confirmed();
            // The bed is re-read after confirmBed, so Rest holds the confirmed bed.
            rest.bedDownAt(knowledge.bed(), Ground.arrivalTolerance(handle));
        }
    }
}
