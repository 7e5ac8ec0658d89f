package net.lannefen.liberanimalium.fauna.nature;

import net.lannefen.liberanimalium.fauna.api.MoveMode;
import net.lannefen.liberanimalium.fauna.behavior.Buck;
import net.lannefen.liberanimalium.fauna.identity.Trait;

/** Passes the animal's energy trait and whether its species can fly to {@link Buck#ridden}. */
public final class BuckHandoff implements Handoff {
    private final Buck buck;

    public BuckHandoff(Buck buck) {
        this.buck = buck;
    }

    @Override
    public void brief(HandoffContext ctx) {
        // Both inputs are read fresh on every brief: the energy trait, and whether the species
        // allows AIR movement.
        buck.ridden(ctx.drives().trait(Trait.ENERGY),
                ctx.handle().species().movement().allows(MoveMode.AIR));
    }
}
