/*
 * Read-only view of one animal that a handoff is given while it briefs its behavior and reads the
 * outcome back. The shown handoffs pick a subject from drives(), ask knowledge() for its estimated
 * position at age(), and pass that to their behavior; debrief and collectYield read route and
 * fight results and write them back into knowledge().
 */
package net.lannefen.liberanimalium.fauna.nature;

import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.Ladder;
import net.lannefen.liberanimalium.fauna.behavior.Bout;
import net.lannefen.liberanimalium.fauna.behavior.Fighter;
import net.lannefen.liberanimalium.fauna.drive.DriveContext;
import net.lannefen.liberanimalium.fauna.identity.Temper;
import net.lannefen.liberanimalium.fauna.know.Knowledge;
import net.lannefen.liberanimalium.fauna.know.Representation;
import net.lannefen.liberanimalium.fauna.maneuver.Subject;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * What a {@link Handoff} can read about its animal while briefing and debriefing a behavior.
 */
public interface HandoffContext {
    AnimalHandle handle();

    Knowledge knowledge();

    DriveContext drives();

    /**
     * ContestHandoff and SniffHandoff pass this as the time for Knowledge.estimate, and
     * ContestHandoff adds the exile duration to it.
     */
    long age();

    boolean routeFailed();

    boolean routeProvedUnreachable();

    Fighter fighter();

    /**
     * Takes null, since ContestHandoff calls it when there is no rival.
     */
    Bout boutAgainst(@Nullable Representation rival);

    @Nullable
    Subject subjectOf(UUID id);

    ToDoubleFunction<Vec3> regard();

    int ambientRange();

    boolean aloft();

    @Nullable
    Predicate<BlockPos> withinReach();

    @Nullable
    Vec3 patrolHeading(Vec3 target);

    Ladder ladderFor();

    /**
     * SniffHandoff aims its approach at this distance, and counts the animal as arrived within it
     * plus the crowding band.
     */
    double standoffFor(Representation target);

    Temper temper();
}
