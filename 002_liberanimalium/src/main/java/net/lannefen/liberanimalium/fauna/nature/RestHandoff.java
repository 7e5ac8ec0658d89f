package net.lannefen.liberanimalium.fauna.nature;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.behavior.Rest;
import net.lannefen.liberanimalium.fauna.drive.DriveContext;
import net.lannefen.liberanimalium.fauna.drive.PackDrive;
import net.lannefen.liberanimalium.fauna.drive.RestDrive;
import net.lannefen.liberanimalium.fauna.identity.Trait;
import net.lannefen.liberanimalium.fauna.know.Crowding;
import net.lannefen.liberanimalium.fauna.know.Knowledge;
import net.lannefen.liberanimalium.fauna.maneuver.Ground;

public final class RestHandoff implements Handoff {
    private final Rest rest;

    public RestHandoff(Rest rest) {
        this.rest = rest;
    }

    @Override
    public void brief(HandoffContext ctx) {
        Knowledge know = ctx.knowledge();
        AnimalHandle handle = ctx.handle();
        long age = ctx.age();
        // A known bed is kept; only the lack of one starts a search, and that search runs before
        // bedDownAt reads the bed.
        if (know.bed() == null) know.searchBed(handle, age);
        rest.bedDownAt(know.bed(), Ground.arrivalTolerance(handle));
        // Huddle toward the pack: sympathy draws them in, nervousness keeps them apart
        DriveContext drives = ctx.drives();
        rest.huddleBy(PackDrive.centroid(drives),
                Crowding.huddle(handle.bounds().getXsize(),
                        drives.trait(Trait.SYMPATHY), drives.trait(Trait.NERVOUSNESS)));
        // Passed to the rest behavior on every brief, whether or not the bed is confirmed.
        rest.overcome(RestDrive.overcome(drives));
        // Once the bed has been tried long enough, it is confirmed as the known bed
        if (rest.wantsConfirmation(handle)) {
            // Confirmation comes before rest.confirmed() and the second bedDownAt, so both of them
            // see the bed as confirmed.
            know.confirmBed(handle, age);
            rest.confirmed();
            // The same spot now, never another
            rest.bedDownAt(know.bed(), Ground.arrivalTolerance(handle));
        }
    }
}
