package net.lannefen.liberanimalium.fauna.nature;

import java.util.UUID;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.behavior.Hunt;
import net.lannefen.liberanimalium.fauna.drive.PreyDrive;
import net.lannefen.liberanimalium.fauna.know.Herd;
import net.lannefen.liberanimalium.fauna.know.Representation;

/**
 * The natural's wiring of the predator band onto {@link Hunt}.
 *
 * The drive picks the prey, its reading comes from the knowledge's estimate, and the patrol is held
 * against the herd's heading.
 */
public final class HuntHandoff implements Handoff {
    private final Hunt hunt;
    @Nullable private Representation huntTarget;

    public HuntHandoff(final Hunt hunt) {
        this.hunt = hunt;
    }

    @Override
    public void brief(final HandoffContext ctx) {
        // The current prey is handed to the drive, which may keep it or replace it.
        this.huntTarget = PreyDrive.bestPrey(ctx.drives(), this.huntTarget);
        // The id and the reading are both null together when there is no prey.
        hunt.pursue(
                huntTarget == null ? null : huntTarget.id(),
                huntTarget == null ? null : ctx.knowledge().estimate(huntTarget, ctx.age(), ctx.handle().species()),
                ctx.fighter(), ctx.boutAgainst(huntTarget));
        hunt.contact(Hunt.inContact(huntTarget, ctx.age()));
        //patrol against the herd's heading
        hunt.patrolWithin(ctx.withinReach(), Herd.heading(ctx.knowledge().all(), ctx.age(), 0.05),
                ctx.regard());
    }

    @Override
    @Nullable
    public UUID subject() {
        return this.huntTarget == null ? null : this.huntTarget.id();
    }

    @Override
    public void forget(final UUID id) {
        // Only the current prey is dropped; other ids are ignored.
        if (this.huntTarget != null && this.huntTarget.id().equals(id)) {
            this.huntTarget = null;
        }
    }
}
