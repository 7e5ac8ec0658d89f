package net.lannefen.liberanimalium.fauna.nature;

import java.util.UUID;

import net.lannefen.liberanimalium.fauna.behavior.Perch;
import net.lannefen.liberanimalium.fauna.drive.DriveContext;
import net.lannefen.liberanimalium.fauna.know.Beckons;

/** {@link Perch}'s carry: perches on the inviting owner; a give-up is reported back to the
 *  {@link Beckons} faculty on the debrief. */
public final class PerchHandoff implements Handoff {

    private final Perch perch;

    public PerchHandoff(Perch perch) {
        this.perch = perch;
    }

    @Override
    public void brief(HandoffContext ctx) {
        DriveContext drives = ctx.drives();
        // With no invitation, onto gets null for both the owner and the position, and whereIs is
        // not asked.
        UUID owner = drives.perchInvitation();
        perch.onto(owner, owner == null ? null : drives.whereIs(owner));
    }

    @Override
    public void debrief(HandoffContext ctx) {
        // Beckons hears only about a give-up, and nothing when there is no Beckons faculty.
        if (perch.takeGaveUp()) {
            ctx.knowledge().faculty(Beckons.class).ifPresent(Beckons::declined);
        }
    }
}
