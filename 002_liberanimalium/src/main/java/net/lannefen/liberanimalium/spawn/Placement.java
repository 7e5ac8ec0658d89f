package net.lannefen.liberanimalium.spawn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.compat.Entities;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * How a body's spawn position is found and checked, per placement class.
 */
public enum Placement {

    /** On the ground: the heightmap top for the body's type, preferring a nearby column where the body fits. */
    GROUND,

    /** In the air: a random height inside the band above the ground and treetops allowed by the rule. */
    AIR,

    /** On a cave floor below the surface, within the rule's depth and altitude bands. */
    CAVE,

    /** In a fluid: the given point as it is. */
    FLUID;

    /** Parses a placement name case-insensitively; unknown names give {@code null}. */
    @Nullable
    public static Placement parse(String name) {
        try {
            // Locale.ROOT keeps the upper-casing independent of the default locale. A null name
            // throws here rather than giving null.
            return Placement.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Where this class puts the body near {@code site}, or {@code null} when it finds no place.
     * {@code surfaceY} is the treetop height used as the lower bound for {@code AIR}; {@code column}
     * memoizes the column scan used by {@code CAVE}.
     */
    @Nullable
    public BlockPos point(ServerLevel level, SpawnRule rule, BlockPos site, int surfaceY,
                          Column column, RandomSource random) {
        EntityType<?> type = rule.type();
        return switch (this) {
            case GROUND -> {
                // This is the fallback when no column in the ring fits the body.
                BlockPos home = groundTop(level, type, site.getX(), site.getZ());
                // The ring starts with the site's own column, so the site wins whenever the body
                // fits there.
                for (BlockPos near : ring(site.getX(), site.getZ())) {
                    BlockPos top = groundTop(level, type, near.getX(), near.getZ());
                    if (fits(level, type, top)) yield top;
                }
                yield home;
            }
            case AIR -> {
                int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, site.getX(), site.getZ());
                // The ceiling leaves room for the body's height in whole blocks, at least 1. For
                // example, a maximum build height of 320 and a body 1.8 tall give 320 - 1 - 2 =
                // 317.
                int[] band = airWindow(rule.conditions(), ground, surfaceY,
                        level.getMaxBuildHeight() - 1 - Math.max(1, Mth.ceil(type.getHeight())));
                // An inverted band means no height satisfies every bound.
                if (band[1] < band[0]) yield null;
                yield new BlockPos(site.getX(), Mth.randomBetweenInclusive(random, band[0], band[1]), site.getZ());
            }
            case CAVE -> {
                List<BlockPos> floors = caveFloors(level, column, rule);
                if (floors.isEmpty()) yield null;
                // Collections.shuffle needs a java.util.Random, so one is seeded from the level's
                // RandomSource.
                Collections.shuffle(floors, new Random(random.nextLong()));
                // At most four floors are tried, each over the 25 columns of the ring.
                for (BlockPos near : floors.subList(0, Math.min(SpawnTuning.CAVE_FLOORS_TRIED, floors.size()))) {
                    for (BlockPos body : ring(near.getX(), near.getZ())) {
                        // The floor height comes from the centre column, because the ring leaves y
                        // at 0.
                        BlockPos feet = new BlockPos(body.getX(), near.getY(), body.getZ());
                        // The neighbour column is not scanned, so its own floor must be checked
                        // here.
                        if (!level.getBlockState(feet.below()).isFaceSturdy(level, feet.below(), Direction.UP)) continue;
                        if (fits(level, type, feet)) yield feet;
                    }
                }
                yield floors.get(0);   // offered unchecked: refusal checks it at placement
            }
            case FLUID -> site;
        };
    }

    /** The column's top, read from the heightmap the body's type spawns on. */
    private static BlockPos groundTop(ServerLevel level, EntityType<?> type, int x, int z) {
        // Each entity type names the heightmap it spawns on.
        return new BlockPos(x, level.getHeight(SpawnPlacements.getHeightmapType(type), x, z), z);
    }

    /** A column scan's memo: surface height and cave floors, computed once. */
    public static final class Column {
        private final int x;
        private final int z;
        /**
         * Integer.MIN_VALUE marks a surface that has not been read yet.
         */
        private int surface = Integer.MIN_VALUE;
        private List<int[]> floors; // [feet-level y, air blocks above the floor], top down

        public Column(int x, int z) {
            this.x = x;
            this.z = z;
        }

        int surface(ServerLevel level) {
            if (surface == Integer.MIN_VALUE) {
                surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, this.x, this.z);
            }
            return surface;
        }

        /**
         * The column's upward-facing sturdy floors below the surface, each with the run of air above it.
         */
        List<int[]> floors(ServerLevel level) {
            // Callers get the memo list itself. caveFloors copies the floors into a new list
            // before anything shuffles it.
            if (floors != null) return floors;
            floors = new ArrayList<>();
            BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
            int air = 0;
            // The clamp keeps the first read inside the world. The bottom block is never read, so
            // it is never taken as a floor.
            for (int y = Math.min(surface(level), level.getMaxBuildHeight() - 1); y > level.getMinBuildHeight(); y--) {
                at.set(this.x, y, this.z);
                BlockState state = level.getBlockState(at);
                if (state.isAir()) {
                    air++;
                } else {
                    // A floor counts only with air directly above it. The surface's own top block
                    // is recorded too, and the band in caveWindow decides whether it is kept.
                    if (air > 0 && state.isFaceSturdy(level, at, Direction.UP)) {
                        // For example, sturdy stone at y 40 with air at 41 to 43 is stored as {41,
                        // 3}.
                        floors.add(new int[] {y + 1, air});
                    }
                    air = 0;   // any non-air block, fluids included, ends the air run
                }
            }
            return floors;
        }
    }

    /**
     * The column's cave floors that lie inside the rule's depth and altitude bands and have enough headroom
     * for the body.
     */
    static List<BlockPos> caveFloors(ServerLevel level, Column column, SpawnRule rule) {
        int[] band = caveWindow(rule.conditions(), column.surface(level), level.getMinBuildHeight());
        // Headroom is counted in whole blocks: a 0.9-tall body needs 1 block and a 1.8-tall body
        // needs 2.
        int height = Math.max(1, Mth.ceil(rule.type().getHeight()));
        List<BlockPos> out = new ArrayList<>();
        for (int[] floor : column.floors(level)) {
            if (floor[0] >= band[0] && floor[0] <= band[1] && floor[1] >= height) {
                out.add(new BlockPos(column.x, floor[0], column.z));
            }
        }
        return out;
    }

    /**
     * The inclusive y band for cave floors: at least twelve blocks below the surface unless a below-surface
     * condition names its own depth, intersected with any y conditions and kept above the world's bottom.
     */
    static int[] caveWindow(List<SpawnCondition> conditions, int surfaceY, int minY) {
        double lowBlocks = SpawnTuning.CAVE_MIN_DEPTH, highBlocks = Double.POSITIVE_INFINITY;
        double lowY = Double.NEGATIVE_INFINITY, highY = Double.POSITIVE_INFINITY;
        boolean named = false;
        for (SpawnCondition condition : conditions) {
            if (condition instanceof SpawnCondition.BelowSurface below) {
                // The first below-surface condition replaces the default of 12, and any later one
                // can only deepen it.
                lowBlocks = named ? Math.max(lowBlocks, below.range().min()) : below.range().min();
                highBlocks = Math.min(highBlocks, below.range().max());
                named = true;
            } else if (condition instanceof SpawnCondition.Y yRange) {
                lowY = Math.max(lowY, yRange.range().min());
                highY = Math.min(highY, yRange.range().max());
            }
        }
        // For example, a surface of 64, no conditions and a minimum build height of -64 give the
        // band [-63, 52].
        double high = Math.min(surfaceY - lowBlocks, highY);
        double low = Math.max(Math.max(surfaceY - highBlocks, lowY), minY + 1);
        // Fractional bounds are rounded inward. A depth of 12.5 under a surface of 64 gives 51.5,
        // which becomes 51.
        return new int[] {(int) Math.ceil(low), (int) Math.floor(Math.min(high, Integer.MAX_VALUE))};
    }

    /** Walks down up to 16 blocks from {@code head} to the first air block standing on a sturdy floor. */
    @Nullable
    private static BlockPos caveFloor(ServerLevel level, BlockPos head) {
        for (int dy = 0; dy < SpawnTuning.CAVE_FLOOR_REACH; dy++) {
            BlockPos at = head.below(dy);
            // This stops before reading below the world's bottom.
            if (at.getY() <= level.getMinBuildHeight()) return null;
            BlockPos under = at.below();
            if (level.getBlockState(at).isAir() && level.getBlockState(under).isFaceSturdy(level, under, Direction.UP)) {
                return at;
            }
        }
        return null;
    }

    /**
     * The point a hop lands on: the ground top of the landing column for {@code GROUND}, a cave floor found
     * from two blocks above for {@code CAVE}, and the hopped point itself otherwise.
     */
    @Nullable
    public BlockPos hop(ServerLevel level, EntityType<?> type, BlockPos point) {
        return switch (this) {
            case GROUND -> new BlockPos(point.getX(),
                    level.getHeight(SpawnPlacements.getHeightmapType(type), point.getX(), point.getZ()), point.getZ());
            case AIR, FLUID -> point;
            // Starting two blocks up lets a hop land on a floor slightly above the hopped point.
            case CAVE -> caveFloor(level, point.above(2));
        };
    }

    /**
     * Why a point cannot hold the body, or {@code null} when it can: the body must fit, and then the class's
     * own checks apply.
     */
    @Nullable
    public String refusal(ServerLevel level, EntityType<?> type, BlockPos point, RandomSource random) {
        // Fitting is checked first, so a cramped point always reports this reason whatever its
        // class.
        if (!fits(level, type, point)) return "the body does not fit";
        return switch (this) {
            // The order of the checks decides which reason is reported. Only CAVE is refused for
            // seeing the sky.
            case GROUND, CAVE -> !Entities.spawnPositionOk(type, level, point) ? "no ground to stand on"
                    : !SpawnPlacements.checkSpawnRules(type, level, MobSpawnType.NATURAL, point, random)
                            ? "its host's placement check refuses"
                            : this == CAVE && level.canSeeSky(point) ? "open to the sky" : null;
            case AIR -> level.getFluidState(point).isEmpty() ? null : "in a fluid";
            case FLUID -> Entities.spawnsInWater(level, point, type) ? null : "not in water";
        };
    }

    /**
     * The inclusive y band where an air body may be placed: 16 to 48 blocks above the ground unless an
     * above-ground condition names its own range, intersected with any y conditions, above the treetops and
     * below the ceiling. An empty band comes back with its bounds inverted.
     */
    static int[] airWindow(List<SpawnCondition> conditions, int groundY, int surfaceY, int maxY) {
        double low = SpawnTuning.AIR_HEIGHT_MIN, high = SpawnTuning.AIR_HEIGHT_MAX;
        double lowY = Double.NEGATIVE_INFINITY, highY = Double.POSITIVE_INFINITY;
        boolean named = false;
        for (SpawnCondition condition : conditions) {
            if (condition instanceof SpawnCondition.AboveGround above) {
                // The first above-ground condition replaces both defaults, and later ones narrow
                // the range.
                low = named ? Math.max(low, above.range().min()) : above.range().min();
                high = named ? Math.min(high, above.range().max()) : above.range().max();
                named = true;
            } else if (condition instanceof SpawnCondition.Y yRange) {
                lowY = Math.max(lowY, yRange.range().min());
                highY = Math.min(highY, yRange.range().max());
            }
        }
        // For example, ground at 64, treetops at 70 and no conditions give [80, 112]. With
        // treetops at 100, the lower bound becomes 101.
        double floor = Math.max(Math.max(groundY + low, lowY), surfaceY + 1);
        double ceiling = Math.min(Math.min(groundY + high, highY), maxY);
        return new int[] {(int) Math.ceil(floor), (int) Math.floor(ceiling)};
    }

    /**
     * The column at ({@code cx}, {@code cz}), then the square rings around it out to radius 2; y is left at 0.
     */
    private static List<BlockPos> ring(int cx, int cz) {
        List<BlockPos> out = new ArrayList<>();
        for (int r = 0; r <= SpawnTuning.FIT_REACH; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Only the border of each square is kept: 1 + 8 + 16 = 25 columns in all.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) == r) out.add(new BlockPos(cx + dx, 0, cz + dz));
                }
            }
        }
        return out;
    }

    /** Whether the body's bounding box, centred on the block at {@code at}, collides with nothing. */
    static boolean fits(ServerLevel level, EntityType<?> type, BlockPos at) {
        // The box's bottom sits at the block's y, and the box is centred on the block in x and z.
        return level.noCollision(type.getDimensions().makeBoundingBox(at.getX() + 0.5, at.getY(), at.getZ() + 0.5));
    }
}
