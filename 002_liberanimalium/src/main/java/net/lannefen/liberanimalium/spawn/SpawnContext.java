package net.lannefen.liberanimalium.spawn;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.SpeciesProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * The facts one placement attempt is judged against.
 *
 * @param species     the species profile, or {@code null} when there is none
 * @param census      the census the attempt is counted against
 * @param nearest     the nearest player, or {@code null} when there is none; distance then reads as infinite
 */
public record SpawnContext(ServerLevel level, BlockPos pos, SpawnRule rule, @Nullable SpeciesProfile species,
                           Census census, @Nullable ServerPlayer nearest, RandomSource random) {

    /** Distance to the nearest player, {@code +∞} when there is none. */
    public double nearestDistance() {
        // The distance is measured to the bottom centre of the block at pos.
        return nearest == null ? Double.POSITIVE_INFINITY : nearest.position().distanceTo(Vec3.atBottomCenterOf(pos));
    }

    /** The motion-blocking surface height over {@link #pos}'s column. */
    public int surface() {
        // Leaves do not count, so under a canopy this is the ground rather than the treetop.
        return level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.getX(), pos.getZ());
    }
}
