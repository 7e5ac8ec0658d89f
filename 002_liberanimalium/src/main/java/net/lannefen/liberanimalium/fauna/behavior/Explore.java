/*
 * Wanders by choosing legs through Roam, either on the ground or, when configured aloft, in flight
 * between floor and ceiling. tick waits while a move is under way, pauses after each ground leg,
 * then picks a new destination once nextLegAt passes; start makes the first pick immediate. A
 * flight takes up to FLIGHT_LEGS cruises counted from takeoff and then alights, and a flying
 * animal not configured aloft alights at once.
 */
package net.lannefen.liberanimalium.fauna.behavior;

import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.MoveMode;
import net.lannefen.liberanimalium.fauna.drive.ComfortTuning;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public final class Explore implements Behavior {

    private @Nullable Vec3 biasHeading;
    private @Nullable Predicate<BlockPos> filter;
    private @Nullable ToDoubleFunction<Vec3> regard;

    /**
     * The shorter overloads default to ground exploring with no herd effect.
     */
    public void configure(@Nullable Vec3 bias, @Nullable Predicate<BlockPos> filter,
                          @Nullable java.util.function.ToDoubleFunction<Vec3> regard, int maxRange) {
        configure(bias, filter, regard, maxRange, false, 0, 0);
    }

    public void configure(@Nullable Vec3 bias, @Nullable Predicate<BlockPos> filter,
                          @Nullable java.util.function.ToDoubleFunction<Vec3> regard, int maxRange,
                          boolean aloft, int floor, int ceiling) {
        configure(bias, filter, regard, maxRange, aloft, floor, ceiling, 0f);
    }

    public void configure(@Nullable Vec3 bias, @Nullable Predicate<BlockPos> filter,
                          @Nullable java.util.function.ToDoubleFunction<Vec3> regard, int maxRange,
                          boolean aloft, int floor, int ceiling, float herdMoving) {
        // herdMoving is clamped to 0..1, maxRange is raised to at least 7, and the ceiling is
        // never below the floor.
        this.herdMoving = Math.max(0f, Math.min(1f, herdMoving));
        this.biasHeading = bias;
        this.filter = filter;
        this.regard = regard;
        this.maxRange = Math.max(7, maxRange);
        this.aloft = aloft;
        this.floor = floor;
        this.ceiling = Math.max(floor, ceiling);
    }

    private int maxRange = 40;
    private boolean aloft;
    private int floor;
    private int ceiling;
    private int legsLeft;
    private long nextLegAt;
    private boolean wasMoving;
    private float herdMoving;

    @Override
    public void start(AnimalHandle animal, MoveVerbs move, long gameTime) {
        nextLegAt = gameTime;
        wasMoving = false;
    }

    @Override
    public void tick(AnimalHandle animal, MoveVerbs move, long gameTime) {
        if (!move.idle()) {
            wasMoving = true;
            return;
        }
        final boolean flying = animal.currentMode() == MoveMode.AIR;
        if (wasMoving && !flying) {
            wasMoving = false;
            // The pause is EXPLORE_PAUSE_TICKS scaled by 1 − herdMoving × HERD_SYNC, so herdMoving
            // 0 keeps the full pause.
            nextLegAt = gameTime + Math.round(ComfortTuning.EXPLORE_PAUSE_TICKS * (1f - herdMoving * BehaviorTuning.HERD_SYNC));
            return;
        }
        wasMoving = false;
        // Alighting counts as movement, so the first idle tick after landing goes through the
        // ground pause.
        if (flying && (!aloft || legsLeft <= 0)) {
            move.alight(1.0f);
            wasMoving = true;
            return;
        }
        if (gameTime < nextLegAt) return;
        // The search radius never drops below 40, whatever maxRange was configured.
        final int reach = Math.max(40, maxRange);
        final BlockPos destination = aloft
                ? Roam.pickAloft(animal, gameTime, 6, reach, biasHeading,
                        filter, regard, floor, ceiling)
                : Roam.pick(animal, gameTime, 6, reach, biasHeading, filter, regard);
        if (destination == null) {
            // No destination was found, so a retry comes after EXPLORE_RETRY_TICKS.
            nextLegAt = gameTime + ComfortTuning.EXPLORE_RETRY_TICKS;
            return;
        }
        if (aloft) {
            // Legs refill only when starting from the ground, so cruises in the air count down
            // toward the alight branch.
            if (!flying) legsLeft = BehaviorTuning.FLIGHT_LEGS;
            move.cruise(destination, ComfortTuning.EXPLORE_URGENCY);
            legsLeft--;
        } else {
            move.goTo(destination, ComfortTuning.EXPLORE_URGENCY);
        }
        wasMoving = true;
    }

    /**
     * Clears the hooks and herd effect; range, altitude settings and legsLeft persist until the
     * next configure.
     */
    @Override
    public void stop(AnimalHandle animal, MoveVerbs move, long gameTime) {
        biasHeading = null;
        filter = null;
        regard = null;
        wasMoving = false;
        herdMoving = 0f;
    }
}
