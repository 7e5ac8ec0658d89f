package net.lannefen.liberanimalium.fauna.nature;

import java.util.UUID;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.behavior.Forage;
import net.lannefen.liberanimalium.fauna.drive.ForageDrive;
import net.lannefen.liberanimalium.fauna.know.Larder;
import net.lannefen.liberanimalium.fauna.sense.SenseTuning;

/**
 * The natural's wiring of the forage band onto {@link Forage}.
 *
 * The drive chooses the morsel, the chosen target is carried from one tick to the next, and a morsel
 * the band refuses is recorded so it is dropped as the target.
 */
public final class ForageHandoff implements Handoff {
    private final Forage forage;
    @Nullable private UUID morselTarget;

    public ForageHandoff(final Forage forage) {
        this.forage = forage;
    }

    @Override
    public void brief(final HandoffContext ctx) {
        // The previous target is handed to the drive, which may keep or replace it.
        final Larder.Morsel morsel = ForageDrive.bestMorsel(ctx.drives(), this.morselTarget);
        this.morselTarget = morsel == null ? null : morsel.id();
        // The sought morsel is noted every tick, including null when there is none.
        ctx.knowledge().noteSought(this.morselTarget);
        // The two flags are exclusive: an edible morsel never also sets the craving flag. Craving
        // must be strictly above 0.12.
        forage.fetch(
                this.morselTarget,
                morsel == null ? null : morsel.at(),
                morsel == null ? null : morsel.pileAt(),
                morsel != null && morsel.edible(),
                //inedible but craved enough
                morsel != null && !morsel.edible() && morsel.craving() > SenseTuning.CURIOSITY_CRAVING);
        // The route result is passed every tick, whether or not there is a morsel.
        forage.noteFailure(ctx.routeFailed());
    }

    @Override
    public void debrief(final HandoffContext ctx) {
        //a morsel Forage walked away from is noted as snubbed and stops being the target
        final UUID refused = forage.takeRefused();
        // A refused morsel is noted as snubbed even when it is no longer the target; only a match
        // clears the target.
        if (refused != null) {
            ctx.knowledge().noteSnubbed(refused, ctx.age());
            if (refused.equals(this.morselTarget)) {
                this.morselTarget = null;
            }
        }
    }
}
