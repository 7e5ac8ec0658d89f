package net.lannefen.bookofdragons.block.roost;

import net.lannefen.bookofdragons.block.ModBlocks;
import net.lannefen.bookofdragons.block.custom.PlaceableDragonScaleBlock;
import net.lannefen.bookofdragons.entity.base.dragon.DragonBase;
import net.lannefen.bookofdragons.entity.data.DragonType;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.roost.RoostBlockEntity;
import net.lannefen.liberanimalium.roost.RoostModule;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Scatters placeable scale piles of the claimant dragon's species around the roost
 * on claim, up to a cap on the total piles near the roost.
 */
public class ScaleDecorationModule implements RoostModule {

    /** Piles scattered per claim; MAX_PILES also caps the total piles near the roost. */
    private static final int MIN_PILES = 2;
    private static final int MAX_PILES = 6;
    /** Horizontal and vertical reach of the scatter around the roost. */
    private static final int SPREAD = 15;
    private static final int HEIGHT = 6;

    @Override
    public String id() {
        return "scales";
    }

    @Override
    public void onClaim(RoostBlockEntity host, ServerLevel level, FaunaBase tenant) {
        // Tenants that are not dragons get no scales.
        if (!(tenant instanceof DragonBase dragon)) {
            return;
        }
        Block scaleBlock = scalesOf(dragon.getDragonType());
        // Species without a pile block are skipped entirely.
        if (scaleBlock == null) {
            return;
        }
        BlockPos center = host.getBlockPos();
        // nextInt(5) gives 0..4, so cap is 2..6.
        int cap = MIN_PILES + level.random.nextInt(MAX_PILES - MIN_PILES + 1); // 2..6
        // Example: 4 piles already nearby gives room 2, and cap 5 then yields target 2. Since
        // piles() stops at 6, room never goes below zero.
        int room = Math.max(0, MAX_PILES - piles(level, center));
        int target = Math.min(cap, room);

        // A column with no floor is skipped, not retried, so fewer than target piles may be
        // placed.
        for (int i = 0; i < target; i++) {
            // Each horizontal offset is -15..15, drawn from 31 values.
            BlockPos spot = center.offset(
                    level.random.nextInt(SPREAD * 2 + 1) - SPREAD, 0,
                    level.random.nextInt(SPREAD * 2 + 1) - SPREAD);
            BlockPos at = floorNear(level, spot, center.getY());
            if (at == null) {
                continue;
            }
            // Pile size is 1..4, with a random horizontal facing.
            BlockState state = scaleBlock.defaultBlockState()
                    .setValue(PlaceableDragonScaleBlock.AMOUNT, 1 + level.random.nextInt(4))
                    .setValue(PlaceableDragonScaleBlock.FACING,
                            Direction.Plane.HORIZONTAL.getRandomDirection(level.random));
            level.setBlock(at, state, Block.UPDATE_ALL);
        }
    }

    /** Counts the placeable scale piles already near the roost, stopping at the cap. */
    private static int piles(ServerLevel level, BlockPos center) {
        int n = 0;
        // Scans a 31×13×31 box (12,493 cells) and stops early once MAX_PILES piles are counted.
        for (BlockPos p : BlockPos.betweenClosed(
                center.offset(-SPREAD, -HEIGHT, -SPREAD), center.offset(SPREAD, HEIGHT, SPREAD))) {
            if (level.getBlockState(p).getBlock() instanceof PlaceableDragonScaleBlock && ++n >= MAX_PILES) {
                break;
            }
        }
        return n;
    }

    /** The highest air cell in the column near the roost with solid ground below, or null. */
    private static BlockPos floorNear(ServerLevel level, BlockPos column, int roostY) {
        // Checks 13 heights, from roostY+6 down to roostY-6. The topmost match wins, and the
        // spot's own Y is ignored.
        for (int dy = HEIGHT; dy >= -HEIGHT; dy--) {
            BlockPos at = column.atY(roostY + dy);
            BlockPos below = at.below();
            if (level.getBlockState(at).isAir() && level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)) {
                return at;
            }
        }
        return null;
    }

    /** The placeable scale block matching the tenant's species, or null if there is none. */
    private static Block scalesOf(DragonType type) {
        return switch (type) {
            case NIGHTFURY -> ModBlocks.PLACEABLE_NIGHTFURY_SCALES.get();
            case DEADLY_NADDER -> ModBlocks.PLACEABLE_NADDER_SCALES.get();
            case MONSTROUS_NIGHTMARE -> ModBlocks.PLACEABLE_NIGHTMARE_SCALES.get();
            case GRONCKLE -> ModBlocks.PLACEABLE_GRONCKLE_SCALES.get();
            case HIDEOUS_ZIPPLEBACK -> ModBlocks.PLACEABLE_ZIPPLEBACK_SCALES.get();
            case SKRILL -> ModBlocks.PLACEABLE_SKRILL_SCALES.get();
            case WHISPERING_DEATH -> ModBlocks.PLACEABLE_WHISPERINGDEATH_SCALES.get();
            case TERRIBLE_TERROR -> ModBlocks.PLACEABLE_TERRIBLETERROR_SCALES.get();
            case SPEED_STINGER -> ModBlocks.PLACEABLE_SPEEDSTINGER_SCALES.get();
            default -> null;
        };
    }
}
