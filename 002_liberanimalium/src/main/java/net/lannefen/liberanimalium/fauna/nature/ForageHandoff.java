package net.lannefen.liberanimalium.fauna.nature;

import java.util.UUID;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.behavior.Forage;
import net.lannefen.liberanimalium.fauna.drive.ForageDrive;
import net.lannefen.liberanimalium.fauna.know.Larder;
import net.lannefen.liberanimalium.fauna.sense.SenseTuning;

/** Chooses one remembered morsel and hands it to {@link Forage}. */
public final class ForageHandoff implements Handoff {
    private final Forage forage;
    @Nullable private UUID morselTarget;

    public ForageHandoff(Forage forage) {
        this.forage = forage;
    }

    @Override
    public void brief(HandoffContext ctx) {
        // The current target is passed in so the choice can stay with it.
        Larder.Morsel morsel = ForageDrive.bestMorsel(ctx.drives(), morselTarget);
        morselTarget = morsel == null ? null : morsel.id();
        // Edible and craving flags never both hold: the second needs an inedible morsel whose
        // craving is above 0.12.
        forage.fetch(morselTarget,
                morsel == null ? null : morsel.at(),
                morsel == null ? null : morsel.pileAt(),
                morsel != null && morsel.edible(),
                morsel != null && !morsel.edible() && morsel.craving() > SenseTuning.CURIOSITY_CRAVING);
        // Route failure is reported on every brief, whether or not a morsel was chosen.
        forage.noteFailure(ctx.routeFailed());
    }

    @Override
    public void debrief(HandoffContext ctx) {
        // A refused morsel is noted as a snub and dropped as the target.
        java.util.UUID refused = forage.takeRefused();
        if (refused != null) {
            ctx.knowledge().noteSnubbed(refused, ctx.age());
            // The target is dropped only if the refused morsel is the current one.
            if (refused.equals(morselTarget)) {
                morselTarget = null;
            }
        }
    }
}
