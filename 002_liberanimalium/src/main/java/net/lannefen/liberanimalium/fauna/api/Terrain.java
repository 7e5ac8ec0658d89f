package net.lannefen.liberanimalium.fauna.api;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * The world access the policy sees.
 */
public interface Terrain {

	/** Whether the block at {@code pos} is solid. */
	boolean solid(BlockPos pos);

	/** Whether the block at {@code pos} holds fluid. */
	boolean fluid(BlockPos pos);

	/** Sky light level at {@code pos}. */
	int skyLight(BlockPos pos);

	/** Whether a creature can stand at {@code pos}. */
	boolean standable(BlockPos pos);

	/**
	 * Whether the block at {@code pos} is a chest top. Default false.
	 */
	default boolean chestTop(BlockPos pos) {
		// Implementations that cannot tell chest tops need not override this; every position then
		// reads as not one.
		return false;
	}

	/** Local danger around {@code pos}. */
	float danger(Vec3 pos);
}
