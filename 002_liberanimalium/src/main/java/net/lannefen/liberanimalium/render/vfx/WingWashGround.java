/*
 * Sorts the ground under a position into a wash kind that carries tuning numbers for dust and
 * debris: dust share and alpha, debris share, the first debris sprite index, and outward and
 * upward speed ranges. of() tests the block in a fixed priority order and falls back to DUST, and
 * conifer() splits leaves into PINE or LEAVES by the block's registry name.
 */
package net.lannefen.liberanimalium.render.vfx;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public enum WingWashGround {
	GRASS(0.67f, 0.75f, 0.75f, 0, 0.20f, 0.18f, 0.06f, 0.08f),
	SOIL(0.67f, 0.75f, 0.0f, -1, 0.0f, 0.0f, 0.0f, 0.0f),
	SAND(1.00f, 0.8f, 1.33f, 6, 0.26f, 0.20f, 0.04f, 0.07f),
	STONE(0.42f, 0.5f, 0.58f, 12, 0.22f, 0.18f, 0.05f, 0.08f),
	LEAVES(0.0f, 0.0f, 0.92f, 18, 0.18f, 0.14f, 0.04f, 0.06f),
	SNOW(1.00f, 0.85f, 1.0f, 24, 0.20f, 0.18f, 0.06f, 0.10f),
	PINE(0.0f, 0.0f, 0.92f, 30, 0.18f, 0.14f, 0.04f, 0.06f),
	DUST(1.00f, 0.75f, 0.0f, -1, 0.0f, 0.0f, 0.0f, 0.0f);
	/**
	 * each debris ground owns six sprites from its debrisSprites base, so PINE's base 30 plus
	 * variant 5 reaches this highest index, which is passed as the sprite count to SpriteSet.get
	 */
	public static final int LAST_SPRITE = 35;
	public final float dustShare, dustAlpha, debrisShare;
	// index of the first debris sprite for this ground, or -1 when it has none
	public final int debrisSprites;
	public final float outMin, outSpan, upMin, upSpan;
	WingWashGround(float dustShare, float dustAlpha, float debrisShare, int debrisSprites,
				   float outMin, float outSpan, float upMin, float upSpan) {
		this.dustShare = dustShare;
		this.dustAlpha = dustAlpha;
		this.debrisShare = debrisShare;
		this.debrisSprites = debrisSprites;
		this.outMin = outMin;
		this.outSpan = outSpan;
		this.upMin = upMin;
		this.upSpan = upSpan;
	}
	/**
	 * order matters: snow wins first, so a snowy grass block or any block under snow reads as
	 * SNOW; GRASS is tested before the dirt tag because the grass block also carries that tag;
	 * anything matching no test becomes DUST
	 */
	public static WingWashGround of(BlockGetter level, BlockPos pos) {
		BlockState state = level.getBlockState(pos);
		if (state.is(BlockTags.SNOW) || level.getBlockState(pos.above()).is(BlockTags.SNOW)
				|| (state.hasProperty(BlockStateProperties.SNOWY) && state.getValue(BlockStateProperties.SNOWY)))
			return SNOW;
		if (state.is(BlockTags.LEAVES))
			return conifer(state) ? PINE : LEAVES;
		if (state.is(BlockTags.SAND))
			return SAND;
		if (state.is(Blocks.GRASS_BLOCK))
			return GRASS;
		if (state.is(BlockTags.DIRT))
			return SOIL;
		if (state.is(BlockTags.MINEABLE_WITH_PICKAXE))
			return STONE;
		return DUST;
	}
	private static final String[] CONIFERS =
			{"spruce", "pine", "fir", "redwood", "larch", "cedar", "cypress", "hemlock"};
	/**
	 * looks up the block's registry path, e.g. "spruce_leaves", and hands it to the string check
	 * below
	 */
	static boolean conifer(BlockState state) {
		return conifer(BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath());
	}
	/**
	 * plain substring match, so "spruce_leaves" is true through "spruce", and any path merely
	 * containing one of the words also counts
	 */
	static boolean conifer(String path) {
		for (String word : CONIFERS) {
			if (path.contains(word))
				return true;
		}
		return false;
	}
}
