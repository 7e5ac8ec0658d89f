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
import net.lannefen.liberanimalium.fauna.know.Knowledge;
import net.lannefen.liberanimalium.fauna.know.Representation;
import net.lannefen.liberanimalium.fauna.maneuver.Subject;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** What a {@link Handoff} reads about the animal. */
public interface HandoffContext {
    AnimalHandle handle();

    Knowledge knowledge();

    DriveContext drives();

    /**
     * The time handoffs use for estimates, notes and exile expiry.
     */
    long age();

    /**
     * Passed to Forage on every brief.
     */
    boolean routeFailed();

    Fighter fighter();

    /** The bout against {@code rival}, which may be null. */
    Bout boutAgainst(@Nullable Representation rival);

    /** The subject with this id, or null. */
    @Nullable
    Subject subjectOf(UUID id);

    ToDoubleFunction<Vec3> regard();

    /**
     * ambientRange and aloft are passed unchanged to Explore.
     */
    int ambientRange();

    boolean aloft();

    /**
     * Null means no fence; Explore then filters only by an active exile, or not at all.
     */
    @Nullable
    Predicate<BlockPos> withinReach();

    /** A patrol heading around {@code home}, or null. */
    @Nullable
    Vec3 patrolHeading(Vec3 home);

    Ladder ladderFor();

    /** The standoff distance to keep from {@code rival}. */
    double standoffFor(Representation rival);
}
