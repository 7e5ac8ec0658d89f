package net.lannefen.liberanimalium.body;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.body.nav.pathfinding.VerticalScan;
import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.Kind;
import net.lannefen.liberanimalium.fauna.api.MoveMode;
import net.lannefen.liberanimalium.fauna.api.PoseFlag;
import net.lannefen.liberanimalium.fauna.api.SensedBody;
import net.lannefen.liberanimalium.fauna.api.SensedItem;
import net.lannefen.liberanimalium.fauna.api.SpeciesProfile;
import net.lannefen.liberanimalium.fauna.api.Terrain;
import net.lannefen.liberanimalium.fauna.sense.SightSense;
import net.lannefen.liberanimalium.interop.Decks;
import net.lannefen.liberanimalium.platform.registry.Regs;
import net.lannefen.liberanimalium.util.NavStats;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.decoration.LeashFenceKnotEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Perception performed against the live world: line-of-sight rays, chunk-loaded checks along a ray,
 * world geometry, and the entity and item scans the body depends on.
 *
 * <p>Its three collaborators are the mob being sensed, the {@link AnimalHandle} that speaks for it,
 * and an {@link Appraisal} that values objects for it:
 *
 * <ul>
 *   <li><b>reading the world</b> — line of sight (collision shapes) and sight lines (visual shapes,
 *       looking through fences), the chunk-loaded ray walk, ground footing, and the {@link Terrain} view;</li>
 *   <li><b>reading other beings</b> — the nearby-entity scan and the item scan, with the sight ray
 *       cast only for what the eye would otherwise see.</li>
 * </ul>
 */
public final class WorldSense {

    /** Persistent-data key naming who provided an entity. */
    public static final String PROVIDED_BY_KEY = "liberanimalium:provided_by";

    private final Mob self;
    private final AnimalHandle handle;
    private final Appraisal appraisal;

    /**
     * How the creature's controller values objects — food, things offered, requests to be touched.
     * This class asks it rather than computing valuations of its own.
     */
    public interface Appraisal {

        /** How much this thing is worth having, 0 for not wanted at all. */
        float craving(ItemStack stack);

        /** Whether the creature counts this as food. */
        boolean isFood(ItemStack stack);

        /** The food this entity is holding out, or an empty stack. */
        ItemStack heldFood(LivingEntity entity);

        /** Whether this entity is asking to be touched. */
        boolean wantsTouchFrom(LivingEntity entity);

        /** A controller with nothing to give and nothing to want. */
        Appraisal NOTHING = new Appraisal() {
            @Override
            public float craving(ItemStack stack) {
                return 0f;
            }

            @Override
            public boolean isFood(ItemStack stack) {
                return false;
            }

            @Override
            public ItemStack heldFood(LivingEntity entity) {
                return ItemStack.EMPTY;
            }

            @Override
            public boolean wantsTouchFrom(LivingEntity entity) {
                return false;
            }
        };
    }

    /**
     * Takes chunk coordinates and says whether that chunk counts as loaded. chunksAlong takes it
     * instead of a level, so it can stay static.
     */
    @FunctionalInterface
    interface ChunkTest {
        boolean has(int cx, int cz);
    }

    public WorldSense(Mob self, AnimalHandle handle, Appraisal appraisal) {
        this.self = self;
        this.handle = handle;
        this.appraisal = appraisal;
    }

    // ---------------------------------------------------------------- line of sight

    /**
     * Whether a ray from {@code from} to {@code to} against block collision shapes hits nothing.
     */
    public boolean lineOfSight(Vec3 from, Vec3 to) {
        if (!castable(from, to)) {
            return false; // out of range or through unloaded chunks
        }
        var hit = self.level()
                .clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, self));
        return hit.getType() == HitResult.Type.MISS;
    }

    /**
     * Line of sight against <em>visual</em> block shapes that also looks through fences and fence gates:
     * each fence block hit is crossed and the ray continues from its far side. Any other block stops sight.
     * Bounded by {@link #SIGHT_PASSES} casts.
     */
    public boolean sightLine(Vec3 from, Vec3 to) {
        if (!castable(from, to)) {
            return false; // out of range or through unloaded chunks
        }
        Vec3 start = from;
        for (int pass = 0; pass < SIGHT_PASSES; pass++) {
            var hit = self.level()
                    .clip(new ClipContext(start, to, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, self));
            if (hit.getType() == HitResult.Type.MISS) {
                return true; // open the rest of the way
            }
            BlockPos at = hit.getBlockPos();
            BlockState state = self.level().getBlockState(at);
            if (!state.is(BlockTags.FENCES) && !state.is(BlockTags.FENCE_GATES)) {
                return false; // a block that is not a fence holds sight off
            }
            // Find where the ray leaves the fence's cell by clipping the cell from the far end back.
            Optional<Vec3> out = new AABB(at).clip(to, start);
            if (out.isEmpty()) {
                return false;
            }
            // Continue just past the exit point, toward `to`.
            start = out.get().add(to.subtract(start).normalize().scale(0.001));
        }
        // More than SIGHT_PASSES fences in a row count as blocked sight.
        return false; // too many fences in a row
    }

    /** How many casts {@link #sightLine} may make while looking through fences. */
    private static final int SIGHT_PASSES = 8;

    /**
     * Whether a ray from {@code from} to {@code to} is within {@link #RAY_RANGE} and passes only through
     * loaded chunks.
     */
    private boolean castable(Vec3 from, Vec3 to) {
        // Squared distances avoid a square root; the limit is 128 * 128 = 16384.
        return from.distanceToSqr(to) <= RAY_RANGE * RAY_RANGE
                && chunksAlong(
                        from.x,
                        from.z,
                        to.x,
                        to.z,
                        self.level()::hasChunk);
    }

    /** The longest ray cast. */
    private static final double RAY_RANGE = 128.0;

    /**
     * Is this block in a chunk the world has loaded?
     */
    private boolean loaded(BlockPos pos) {
        return self.level().hasChunkAt(pos);
    }

    /**
     * Whether every chunk the segment from ({@code x0}, {@code z0}) to ({@code x1}, {@code z1}) passes through
     * satisfies the test — a grid walk over the 16-block chunk cells, stepping into whichever boundary the
     * segment crosses next.
     */
    static boolean chunksAlong(double x0, double z0, double x1, double z1, ChunkTest loaded) {
        // An arithmetic shift floors toward negative infinity, so block -1 lands in chunk -1, not
        // 0; integer division would give 0.
        int cx = Mth.floor(x0) >> 4;
        int cz = Mth.floor(z0) >> 4;
        int endX = Mth.floor(x1) >> 4;
        int endZ = Mth.floor(z1) >> 4;
        double dx = x1 - x0;
        double dz = z1 - z0;
        int stepX = dx > 0 ? 1 : -1;
        int stepZ = dz > 0 ? 1 : -1;
        // Parameter along the segment, where 0 is the start and 1 the end, at which it first
        // crosses an x chunk boundary; perX is how much that parameter grows per further chunk.
        // For x0 = 5 and dx = 40 the first crossing is at (16 - 5) / 40 = 0.275 and each next one
        // 16 / 40 = 0.4 later. A zero delta gives infinity, so that axis is never stepped.
        double nextX = dx == 0 ? Double.POSITIVE_INFINITY : ((cx + (dx > 0 ? 1 : 0)) * 16.0 - x0) / dx;
        double nextZ = dz == 0 ? Double.POSITIVE_INFINITY : ((cz + (dz > 0 ? 1 : 0)) * 16.0 - z0) / dz;
        double perX = dx == 0 ? Double.POSITIVE_INFINITY : 16.0 / Math.abs(dx);
        double perZ = dz == 0 ? Double.POSITIVE_INFINITY : 16.0 / Math.abs(dz);
        while (true) {
            // The current chunk is tested before the end check, so a segment that stays inside one
            // chunk tests exactly that one chunk.
            if (!loaded.has(cx, cz)) {
                return false;
            }
            if (cx == endX && cz == endZ) {
                return true;
            } // the target's own chunk has been reached
            // Step across whichever boundary comes first. On a tie, such as an exact corner
            // crossing, z is stepped first and x on the next turn, so both neighbouring chunks are
            // tested. An axis already in the target's chunk row is not stepped again, so an end
            // point lying on a chunk border is reached rather than stepped past.
            if (cz == endZ || cx != endX && nextX < nextZ) {
                cx += stepX;
                nextX += perX;
            } else {
                cz += stepZ;
                nextZ += perZ;
            }
        }
    }

    // headClear() is cached for the tick it was computed in.
    private int headClearTick = Integer.MIN_VALUE;
    private boolean headClear = true;

    /**
     * Whether the line from the mob's own eye to the handle's eye position is clear of blocks.
     */
    public boolean headClear() {
        // Cached per tick. The start value Integer.MIN_VALUE never equals a tick count, so the
        // first call always casts.
        if (headClearTick != self.tickCount) {
            headClearTick = self.tickCount;
            headClear = lineOfSight(self.getEyePosition(), handle.eyePosition());
        }
        return headClear;
    }

    // ---------------------------------------------------------------- the shape the creature sees

    /** Height of a chest's lid above the bottom of its block. */
    private static final double CHEST_LID = 0.875;
    private static final double LID_CLEARANCE = 1.0e-3;

    /**
     * Small upward nudge before turning a position on a deck into a block position.
     */
    private static final double DECK_ROUNDING = 0.01;

    /**
     * A {@link Terrain} view of the live world for this body.
     */
    public Terrain terrain() {
        return new Terrain() {
            @Override
            public boolean solid(BlockPos pos) {
                return loaded(pos)
                        && !self.level()
                                .getBlockState(pos)
                                .getCollisionShape(self.level(), pos)
                                .isEmpty();
            }

            @Override
            public boolean fluid(BlockPos pos) {
                return loaded(pos) && !self.level().getFluidState(pos).isEmpty();
            }

            @Override
            public int skyLight(BlockPos pos) {
                // Unlike the other checks in this view, no loaded check is made first.
                return self.level().getBrightness(LightLayer.SKY, pos);
            }

            @Override
            public boolean standable(BlockPos pos) {
                // True only when the nearest standable block from pos is pos itself. A null result
                // also gives false, because equals(null) is false.
                return pos.equals(findStandableNear(pos));
            }

            @Override
            public float danger(Vec3 at) {
                // Every point reads as free of danger.
                return 0f;
            }

            @Override
            public boolean chestTop(BlockPos pos) {
                if (!loaded(pos) || !(self.level().getBlockState(pos).getBlock() instanceof ChestBlock)) {
                    return false;
                }
                // Whether the body's box fits standing centred on the chest's lid.
                Vec3 seat = new Vec3(pos.getX() + 0.5, pos.getY() + CHEST_LID + LID_CLEARANCE, pos.getZ() + 0.5);
                return self.level()
                        .noCollision(
                                self,
                                self.getBoundingBox()
                                        .move(seat.subtract(self.position())));
            }
        };
    }

    // ---------------------------------------------------------------- geometry

    /**
     * Would the body, moved to {@code point}, collide with blocks — even after stepping up by its step height?
     * When the body rides a deck, the point is also tested in the deck's frame.
     */
    public boolean isBlockedAt(Vec3 point) {
        NavStats.blockedTested();
        // Shifts are measured from the handle's body position and applied to the mob's current
        // bounding box.
        Vec3 at = handle.bodyPosition();
        if (blockedAt(point.subtract(at))) {
            return true;
        }
        Object deck = Decks.of(self);
        Vec3 place = deck == null ? null : Decks.place(deck, point);
        // Blocked in either the world frame or the deck frame counts as blocked.
        return place != null && blockedAt(place.subtract(at));
    }

    /**
     * Whether the body's box shifted by {@code shift} collides, and still collides when raised by its step height.
     */
    private boolean blockedAt(Vec3 shift) {
        AABB box = self.getBoundingBox().move(shift);
        if (self.level().noCollision(self, box)) {
            return false;
        }
        float step = self.maxUpStep();
        // Without a step height there is no raised retry.
        if (step <= 0f) {
            return true;
        }
        AABB stepped = box.move(0, step, 0);
        return !self.level().noCollision(self, stepped);
    }

    /**
     * The height of the highest ground in {@code point}'s column, searched from the larger of the body's step
     * height and {@code maxRise} above {@code fromY} down to {@link #GROUND_SCAN_DOWN} below it, with room for
     * the body above it; {@link Double#NaN NaN} where none is found or the chunk is not loaded.
     *
     * <p>When the body rides a deck, the column is read in deck-local coordinates and the result is brought
     * back into the world.
     */
    public double groundHeightNear(Vec3 point, double fromY, double maxRise) {
        Object deck = Decks.of(self);
        // The column is read at fromY mapped into the deck frame; a null placement falls back to
        // the world frame.
        Vec3 place = deck == null ? null : Decks.place(deck, new Vec3(point.x, fromY, point.z));
        if (place == null) {
            return column(point.x, point.z, fromY, maxRise);
        }
        double height = column(place.x, place.z, place.y, maxRise);
        if (Double.isNaN(height)) {
            return Double.NaN;
        }
        // The deck-local height is mapped back at the same deck-local x and z; a failed mapping
        // gives NaN.
        Vec3 ground = Decks.world(deck, new Vec3(place.x, height, place.z));
        return ground == null ? Double.NaN : ground.y;
    }

    /** The ground of one column; {@link #groundHeightNear} decides which frame it is read in. */
    private double column(double px, double pz, double fromY, double maxRise) {
        Level level = self.level();
        int x = Mth.floor(px);
        int z = Mth.floor(pz);
        if (!level.hasChunk(x >> 4, z >> 4)) {
            return Double.NaN; // the column is not loaded
        }
        // The scan starts above fromY by the larger of step height and maxRise. For fromY 64.3,
        // step 0.6 and maxRise 0 it runs from y 64 down to 56.
        int top = Mth.floor(fromY + Math.max(self.maxUpStep(), maxRise));
        int bottom = Mth.floor(fromY) - GROUND_SCAN_DOWN;
        // At least one block of headroom, rounded up, so a body 1.8 tall needs 2 clear blocks.
        int headroom = Math.max(1, (int) Math.ceil(self.getBbHeight()));
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int y = top; y >= bottom; y--) {
            // y is the candidate foot level and y - 1 the floor block, so the value returned is
            // the floor's top surface. Scanning down returns the highest ground in range.
            cursor.set(x, y - 1, z); // the block to stand on: solid and dry, with headroom above it
            if (blocks(level, cursor) && level.getFluidState(cursor).isEmpty()) {
                boolean clear = true;
                for (int h = 0; h < headroom; h++) {
                    cursor.set(x, y + h, z);
                    if (blocks(level, cursor)) {
                        clear = false;
                        break;
                    }
                }
                if (clear) {
                    return y;
                }
            }
        }
        return Double.NaN;
    }

    /**
     * Collision at {@code pos}, with an open door counted as no obstacle.
     */
    static boolean blocks(BlockGetter level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // An open door counts as passable for ground searches; Terrain.solid still counts the
        // door's collision shape.
        if (state.getBlock() instanceof DoorBlock && state.getValue(DoorBlock.OPEN)) {
            return false;
        }
        return !state.getCollisionShape(level, pos).isEmpty();
    }

    /**
     * The water to swim to in {@code approx}'s column: the top of the first body of water found scanning down,
     * or its middle when diving. Null when the chunk is not loaded, there is no water, or a full block caps it.
     */
    @Nullable
    public BlockPos findSwimmableNear(BlockPos approx, boolean dive) {
        if (!loaded(approx)) {
            return null;
        }

        Level level = self.level();
        // The search reaches down at least 8 blocks below approx, further when the nav range is
        // larger, and starts 8 above it.
        int reach = Math.max(WATER_SCAN_DOWN * 2, (int) handle.navRange());
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos(approx.getX(), approx.getY(), approx.getZ());
        // Integer.MIN_VALUE marks that no water has been found yet.
        int top = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
        for (int y = approx.getY() + WATER_SCAN_DOWN * 2; y >= approx.getY() - reach; y--) {
            at.setY(y);
            if (level.getFluidState(at).is(FluidTags.WATER)) {
                if (top == Integer.MIN_VALUE) {
                    top = y;
                }
                bottom = y;
            } else if (top != Integer.MIN_VALUE) {
                break; // the first body of water in the column ends here
            }
        }
        if (top == Integer.MIN_VALUE) {
            return null; // no water in the column
        }
        at.setY(top + 1);
        // Only the block directly above the water's top is checked for a roof.
        if (level.getBlockState(at).isCollisionShapeFullBlock(level, at)) {
            return null; // water under a roof
        }
        // Integer division rounds the middle down: top 62 and bottom 55 give 58.
        return new BlockPos(approx.getX(), dive ? (top + bottom) / 2 : top, approx.getZ());
    }

    /**
     * The nearest block in {@code approx}'s column the body can stand in, or null. When the body rides a deck,
     * the search is made on the deck and the result is brought back into the world.
     */
    @Nullable
    public BlockPos findStandableNear(BlockPos approx) {
        Object deck = Decks.of(self);
        if (deck == null) {
            return standableNear(approx);
        }
        BlockPos onDeck = deckBlock(deck, approx);
        if (onDeck == null) {
            return null;
        }
        Vec3 world = Decks.world(deck, Vec3.atBottomCenterOf(onDeck));
        // The nudge keeps a deck position that lands just under a block boundary from flooring
        // into the block below.
        return world == null ? null : BlockPos.containing(world.add(0, DECK_ROUNDING, 0));
    }

    /**
     * Whether the body rides a deck.
     */
    public boolean onDeck() {
        return Decks.of(self) != null;
    }

    /**
     * The standable block on the deck that {@code world} maps to, if the body rides one.
     */
    @Nullable
    public BlockPos deckGoal(BlockPos world) {
        Object deck = Decks.of(self);
        return deck == null ? null : deckBlock(deck, world);
    }

    /** The standable deck-local block under a world cell's bottom centre. */
    @Nullable
    private BlockPos deckBlock(Object deck, BlockPos world) {
        // The world cell's bottom centre is mapped into the deck frame before the search; null
        // when it cannot be placed.
        Vec3 place = Decks.place(deck, Vec3.atBottomCenterOf(world));
        return place == null ? null : standableNear(BlockPos.containing(place.add(0, DECK_ROUNDING, 0)));
    }

    /**
     * The nearest Y in {@code approx}'s column where this body's box fits, dry, on solid ground. A flying body
     * that finds nothing in range tries again near the column's surface when that lies below the range.
     */
    @Nullable
    private BlockPos standableNear(BlockPos approx) {
        if (!loaded(approx)) {
            return null;
        }
        Level level = self.level();
        // Reaches at least STANDABLE_SCAN_UP below approx, further when the nav range is larger.
        int scanDown = Math.max(STANDABLE_SCAN_UP, (int) handle.navRange());
        Integer y = VerticalScan.nearestStandableY(
                approx.getX(), approx.getY(), approx.getZ(),
                scanDown, STANDABLE_SCAN_UP,
                (x, cy, z) -> standableAt(level, x, cy, z),
                (x, cy, z) -> openAt(level, x, cy, z));
        // A flying body high above the ground finds nothing within scanDown. The second search is
        // centred on the heightmap surface instead, but only when that surface lies below the
        // first search's range.
        if (y == null && handle.currentMode() == MoveMode.AIR) {
            int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, approx.getX(), approx.getZ());
            if (top < approx.getY() - scanDown) {
                y = VerticalScan.nearestStandableY(
                        approx.getX(), top, approx.getZ(),
                        STANDABLE_SCAN_UP, STANDABLE_SCAN_UP,
                        (x, cy, z) -> standableAt(level, x, cy, z),
                        (x, cy, z) -> openAt(level, x, cy, z));
            }
        }
        return y == null ? null : new BlockPos(approx.getX(), y, approx.getZ());
    }

    /**
     * How far below {@code point} the ground, or a fluid above it, lies. Without ground found the gap is taken
     * as {@link #GROUND_SCAN_DOWN}.
     */
    public double airGapBelow(Vec3 point) {
        double support = groundHeightNear(point, point.y, 0);
        // With no ground found, or an unloaded column, the gap is GROUND_SCAN_DOWN, 8.
        double gap = Double.isNaN(support) ? GROUND_SCAN_DOWN : Math.max(0, point.y - support);
        if (!loaded(BlockPos.containing(point))) {
            return gap;
        }
        Level level = self.level();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int x = Mth.floor(point.x);
        int z = Mth.floor(point.z);
        for (int y = Mth.floor(point.y); y >= Mth.floor(point.y - gap); y--) {
            cursor.set(x, y, z);
            if (!level.getFluidState(cursor).isEmpty()) {
                // Distance to the top of the fluid block, clamped to [0, gap]. For point.y 70.5
                // and water at y 67 this gives 70.5 - 68 = 2.5.
                return Math.max(0, Math.min(gap, point.y - (y + 1)));
            }
        }
        return gap;
    }

    /**
     * Whether water lies within {@link #WATER_SCAN_DOWN} blocks below {@code point} before any solid block.
     */
    public boolean overWater(Vec3 point) {
        if (!loaded(BlockPos.containing(point))) {
            return false;
        }
        Level level = self.level();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int top = Mth.floor(point.y);
        for (int y = top; y >= top - WATER_SCAN_DOWN; y--) {
            cursor.set(Mth.floor(point.x), y, Mth.floor(point.z));
            // Water is tested before collision in the same cell, so waterlogged blocks count as
            // water. Five cells are scanned, from top down to top - 4.
            if (level.getFluidState(cursor).is(FluidTags.WATER)) {
                return true;
            }
            if (!level.getBlockState(cursor).getCollisionShape(level, cursor).isEmpty()) {
                return false; // solid ground reached before any water
            }
        }
        return false;
    }

    /** How far below the starting height a ground search reaches. */
    private static final int GROUND_SCAN_DOWN = 8;

    /**
     * How far down {@link #overWater} looks for water.
     */
    private static final int WATER_SCAN_DOWN = 4;

    /**
     * How far up a standable search reaches.
     */
    private static final int STANDABLE_SCAN_UP = 8;

    // ---------------------------------------------------------------- entities

    /**
     * How far from a player leashed mobs are counted as led by that player.
     */
    private static final double LEAD_REACH = 10.0;

    /**
     * The living entities within {@code radius} as sensed bodies; each has line of sight only where the eye
     * would see it and the sight ray confirms it.
     */
    public List<SensedBody> scanNearby(double radius) {
        if (!(self.level() instanceof ServerLevel serverLevel)) {
            return List.of();
        }
        SpeciesProfile.Senses senses = handle.senses();

        Vec3 eye = handle.eyePosition();
        Vec3 facing = handle.sightDirection();
        List<SensedBody> out = new ArrayList<>();
        for (LivingEntity other : livingInSight(radius)) {
            BlockPos at = other.blockPosition();
            // The brighter of block light and sky light at the other's block position.
            int light = Math.max(
                    serverLevel.getBrightness(LightLayer.BLOCK, at),
                    serverLevel.getBrightness(LightLayer.SKY, at));
            // Armor is scaled by 20 and clamped, so 10 armor points give 0.5.
            SensedBody body = new SensedBody(
                    other.getUUID(),
                    kindOf(other),
                    other.position(),
                    other.getEyePosition(),
                    other.getBbWidth(),
                    other.getBbHeight(),
                    other.isShiftKeyDown(),
                    other instanceof AnimalHandle peer && peer.hasPose(PoseFlag.STARTLED),
                    other.isInWater(),
                    light,
                    true,
                    heldMenace(other),
                    Mth.clamp(other.getArmorValue() / 20f, 0f, 1f),
                    other instanceof TamableAnimal tame && tame.getOwnerUUID() != null,
                    leashHolder(other),
                    tetheredTo(other),
                    providedBy(other),
                    other instanceof AnimalHandle mate && mate.hasPose(PoseFlag.PLAYFUL),
                    leads(other),
                    other instanceof Player || other instanceof AnimalHandle,
                    other instanceof Mob mob && mob.getTarget() == self,
                    other instanceof AnimalHandle runner && runner.hasPose(PoseFlag.FLEEING));
            // The sight ray is the most expensive cue here, so it is cast only for a body the eye would see.
            boolean worthTheRay = SightSense.sees(senses, eye, facing, body);
            // The cheap sight test runs first, then the cached head check, and the sight ray only
            // when both pass. A body that fails any of them is kept, with line of sight cleared.
            out.add(worthTheRay && headClear() && sightLine(eye, other.getEyePosition()) ? body : body.withLineOfSight(false));
        }
        return out;
    }

    /** Sight candidates within {@code radius}, cached for the tick and radius they were gathered for. */
    private List<LivingEntity> livingInSight(double radius) {
        // Reuse needs the same tick and exactly the same radius. The NaN start value never
        // compares equal, so the first call always scans. Callers in one tick share the same list
        // instance.
        if (livingInSightTick == self.tickCount && livingInSightRadius == radius && livingInSight != null) {
            return livingInSight;
        }
        livingInSight = self.level()
                .getEntitiesOfClass(
                        LivingEntity.class,
                        self.getBoundingBox().inflate(radius),
                        this::isSightCandidate);
        livingInSightTick = self.tickCount;
        livingInSightRadius = radius;
        return livingInSight;
    }

    /**
     * Whether another living entity can be sensed at all: alive, not this mob, not a creative or spectating
     * player, and not an incapacitated animal.
     */
    private boolean isSightCandidate(LivingEntity other) {
        if (other == self || !other.isAlive()) {
            return false;
        }
        // Creative and spectating players are never sensed; incapacitated animals are skipped too.
        if (other instanceof Player player && (player.isCreative() || player.isSpectator())) {
            return false;
        }
        return !(other instanceof AnimalHandle down && down.incapacitated());
    }

    /** The wanted items in sight — the nearest 16 kept — plus food held out and requests to be touched by
     * living neighbours. */
    public List<SensedItem> scanItems(double radius) {
        if (!(self.level() instanceof ServerLevel)) {
            return List.of();
        }
        List<SensedItem> out = new ArrayList<>();
        for (ItemEntity entity : self.level()
                .getEntitiesOfClass(ItemEntity.class, self.getBoundingBox().inflate(radius), Entity::isAlive)) {
            // Items in water are never sensed.
            if (entity.isInWater()) {
                continue;
            }
            // Items in this creature's own hoard are not sensed.
            CompoundTag pile = entity.getPersistentData();
            // The hoard owner's UUID is stored on the item entity; only items tagged with this
            // mob's UUID are skipped.
            if (pile.hasUUID("LiberAnimaliumHoard") && self.getUUID().equals(pile.getUUID("LiberAnimaliumHoard"))) {
                continue;
            }
            ItemStack stack = entity.getItem();
            float craving = appraisal.craving(stack);
            if (craving <= 0f) {
                continue;
            }
            // Look at a point slightly above the item's position.
            Vec3 seenAt = entity.position().add(0, 0.25, 0);
            // The sight ray must clear before the item is scored; a score of 0 or less also drops
            // it.
            if (!sightLine(handle.eyePosition(), seenAt)
                    || SightSense.scoreItem(
                            handle.senses(),
                            handle.eyePosition(),
                            handle.sightDirection(),
                            seenAt,
                            self.level().getMaxLocalRawBrightness(entity.blockPosition())) <= 0f) {
                continue;
            }
            out.add(new SensedItem(
                    entity.getUUID(),
                    entity.position(),
                    appraisal.isFood(stack),
                    craving,
                    null,
                    entity.getOwner() == null ? null : entity.getOwner().getUUID()));
        }
        // Keep the nearest 16, not the first 16 the list happened to hold.
        if (out.size() > 16) {
            Vec3 here = handle.bodyPosition();
            out.sort(Comparator.comparingDouble(item -> item.position().distanceToSqr(here)));
            // Copied, so later adds go into a list of its own and not into a view of the sorted
            // one.
            out = new ArrayList<>(out.subList(0, 16));
        }
        // Food held out by neighbours, not gated by sight.
        for (LivingEntity other : livingInSight(radius)) {
            ItemStack offered = appraisal.heldFood(other);
            if (!offered.isEmpty()) {
                out.add(new SensedItem(
                        other.getUUID(),
                        other.position(),
                        true,
                        appraisal.craving(offered),
                        other.getUUID(),
                        null));
            }
            // A request to be touched is sensed as a non-food item held by the neighbour.
            if (appraisal.wantsTouchFrom(other)) {
                out.add(new SensedItem(other.getUUID(), other.position(), false, 1f, other.getUUID(), null));
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- kind identity

    private static final Map<EntityType<?>, Kind> KINDS = new ConcurrentHashMap<>();
    private List<LivingEntity> livingInSight;

    /**
     * The kind of an entity: its type key and type tags, cached per entity type, and marked as the same kind
     * when it shares this mob's type.
     */
    public Kind kindOf(Entity other) {
        // Shared by every instance. Only the type key and tags are cached; the same-kind flag
        // depends on this mob and is set per call.
        Kind base = KINDS.computeIfAbsent(other.getType(), type -> {
            ResourceLocation key = Regs.entityTypeKey(type);
            // Tag ids are prefixed with "#"; a type with no holder gets no tags.
            Set<String> tags = Regs.entityTypeHolder(type)
                    .map(holder ->
                            holder.tags().map(tag -> "#" + tag.location()).collect(Collectors.toUnmodifiableSet()))
                    .orElse(Set.of());
            return new Kind(key == null ? "" : key.toString(), tags, false);
        });
        return other.getType() == self.getType() ? new Kind(base.typeKey(), base.tags(), true) : base;
    }

    /**
     * The threat of what an entity holds — the greater of its two hands.
     */
    private static float heldMenace(LivingEntity other) {
        // The hands are not added together: a sword plus a shield gives 0.5.
        return Math.max(itemMenace(other.getMainHandItem().getItem()), itemMenace(other.getOffhandItem().getItem()));
    }

    /** The kinds of the mobs a player holds on a leash within {@link #LEAD_REACH}; empty for anyone else. */
    private List<Kind> leads(LivingEntity other) {
        if (!(other instanceof Player player)) {
            return List.of();
        }
        // Searched again for each player on every call, within LEAD_REACH of that player.
        List<Mob> led = player.level()
                .getEntitiesOfClass(Mob.class,
                        player.getBoundingBox().inflate(LEAD_REACH),
                        mob -> mob.isLeashed() && mob.getLeashHolder() == player);
        if (led.isEmpty()) {
            return List.of();
        }
        List<Kind> kinds = new ArrayList<>(led.size());
        for (Mob mob : led) {
            kinds.add(kindOf(mob));
        }
        return kinds;
    }

    /** The player holding this mob's leash, or null. */
    @Nullable
    private static UUID leashHolder(LivingEntity other) {
        // Only a player holder is reported; a fence knot or any other holder gives null.
        return other instanceof Mob mob && mob.isLeashed()
                ? mob.getLeashHolder() instanceof Player player ? player.getUUID() : null
                : null;
    }

    /** Whether this mob is leashed to a fence knot. */
    private static boolean tetheredTo(LivingEntity other) {
        return other instanceof Mob mob
                && mob.isLeashed()
                && mob.getLeashHolder() instanceof LeashFenceKnotEntity;
    }

    /** Who provided this entity, as recorded in its persistent data, or null. */
    @Nullable
    private static UUID providedBy(LivingEntity other) {
        var data = other.getPersistentData();
        return data.hasUUID(PROVIDED_BY_KEY) ? data.getUUID(PROVIDED_BY_KEY) : null;
    }

    /**
     * The threat of a held item: swords, axes and tridents 0.5, shields 0.25, anything else 0.15, nothing 0.
     */
    private static float itemMenace(Item item) {
        if (item instanceof SwordItem || item instanceof AxeItem || item instanceof TridentItem) {
            return 0.5f;
        }
        if (item instanceof ShieldItem) {
            return 0.25f;
        }
        // An empty hand holds Items.AIR, which gives 0.
        return item == Items.AIR ? 0f : 0.15f;
    }

    /** Clears the per-type kind cache. */
    public static void forgetKinds() {
        // Kinds stay cached per type until this is called, so type tags are read once per type.
        KINDS.clear();
    }

    // ---------------------------------------------------------------- helpers

    /**
     * Whether the body can stand at the block: no fluid there, a solid block below, and room for its box.
     */
    private boolean standableAt(Level level, int x, int y, int z) {
        BlockPos pos = new BlockPos(x, y, z);
        if (!level.getFluidState(pos).isEmpty()) {
            return false;
        }
        BlockPos below = pos.below();
        // The floor block must have a non-empty collision shape; an open door does not count as
        // passable here.
        if (level.getBlockState(below).getCollisionShape(level, below).isEmpty()) {
            return false;
        }
        return openAt(level, x, y, z);
    }

    /** Whether the body's full bounding box fits at the block's bottom centre without colliding. */
    private boolean openAt(Level level, int x, int y, int z) {
        // The box is moved so its bottom centre lands on the block's bottom centre, whatever the
        // mob's current offset within its block.
        AABB box = self.getBoundingBox().move(x + 0.5 - self.getX(), y - self.getY(), z + 0.5 - self.getZ());
        return level.noCollision(self, box);
    }

    private int livingInSightTick = Integer.MIN_VALUE;
    private double livingInSightRadius = Double.NaN;
}
