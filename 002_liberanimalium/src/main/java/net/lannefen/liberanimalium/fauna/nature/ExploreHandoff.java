/*
 * Each brief builds a heading bias and a destination filter for Explore. The herd heading is the
 * default bias. A territory can replace it: the bias pulls toward home when the animal is beyond
 * 70% of the home radius, becomes a patrol heading when there is no herd, or points away from an
 * avoided centre during an active exile. The exile test and the reach fence are merged into one
 * filter.
 */
package net.lannefen.liberanimalium.fauna.nature;

import java.util.function.Predicate;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.behavior.Explore;
import net.lannefen.liberanimalium.fauna.know.Herd;
import net.lannefen.liberanimalium.fauna.know.Representation;
import net.lannefen.liberanimalium.fauna.know.Territory;
import net.lannefen.liberanimalium.fauna.move.MoveTuning;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Configures {@link Explore} with a heading bias from the herd and the territory, and a
 * destination filter from an active exile and the reach fence.
 */
public final class ExploreHandoff implements Handoff {
    private final Explore explore;

    public ExploreHandoff(Explore explore) {
        this.explore = explore;
    }

    @Override
    public void brief(HandoffContext ctx) {
        AnimalHandle handle = ctx.handle();
        long age = ctx.age();
        Territory terr = ctx.knowledge().faculty(Territory.class).orElse(null);
        Iterable<Representation> known = ctx.knowledge().all();
        // The herd heading may be null, which is what the patrol branch below checks for.
        Vec3 herd = Herd.heading(known, age, 0.05);
        float herdMoving = Herd.movingShare(known, age, 0.05);
        Vec3 bias = herd;
        // Without a Territory faculty, the herd heading and the bare reach fence are passed on
        // unchanged, with no exile filter.
        if (terr == null) {
            explore.configure(herd, ctx.withinReach(), ctx.regard(), ctx.ambientRange(),
                    ctx.aloft(), MoveTuning.skyClearance(handle.bounds().getXsize()),
                    MoveTuning.cruiseCeiling(handle.bounds().getXsize()), herdMoving);
            return;
        }
        // Home takes precedence: the avoided centre is only considered when there is no home with
        // a positive radius.
        if (terr.homeCenter() != null && terr.radius() > 0.0F) {
            double dist = handle.bodyPosition().distanceTo(terr.homeCenter());
            // With radius 20, for example, the animal is pulled home once it is more than 14
            // blocks away; the bias is not normalised, so its length equals that distance.
            if (dist > terr.radius() * 0.7) {
                bias = terr.homeCenter().subtract(handle.bodyPosition());
            } else if (herd == null) { // no herd to follow: patrol around home
                bias = ctx.patrolHeading(terr.homeCenter());
            }
        } else if (terr.avoidedCenter() != null && terr.isExileActive(age)) {
            // The bias points from the avoided centre toward the body, pushing the animal away.
            bias = handle.bodyPosition().subtract(terr.avoidedCenter());
        }
        // Rejects blocks whose centre lies inside the exile at the age captured for this brief;
        // stays null when no exile is active.
        Predicate<BlockPos> filter = terr.isExileActive(age)
                ? (pos -> !terr.isExiledFrom(Vec3.atCenterOf(pos), age)) : null;
        Predicate<BlockPos> fence = ctx.withinReach();
        // With both tests present, a block must pass both; with only one, that one is used alone;
        // with neither, the filter stays null.
        if (fence != null) {
            filter = filter == null ? fence : filter.and(fence);
        }
        explore.configure(bias, filter, ctx.regard(), ctx.ambientRange(), ctx.aloft(),
                MoveTuning.skyClearance(handle.bounds().getXsize()),
                MoveTuning.cruiseCeiling(handle.bounds().getXsize()), herdMoving);
    }
}
