package net.lannefen.liberanimalium.fauna.nature;

import net.lannefen.liberanimalium.fauna.behavior.Rescue;

/**
 * Handoff for the {@link Rescue} behavior; it has nothing to brief.
 */
public final class RescueHandoff implements Handoff {

    /**
     * Takes the Rescue only so RescueHandoff::new fits a pursue recipe.
     */
    public RescueHandoff(Rescue rescue) {}

    @Override
    public void brief(HandoffContext ctx) {
    }

}
