/*
 * Client particle for wing wash, in two flavours picked by a flag: a rising dust puff or a
 * tumbling debris chip. Each provider builds one and passes it to GpuParticles.adopt. The
 * constructor finds the block below, or failing that one beside, classifies it with
 * WingWashGround, and fixes motion, lifetime, tint and sprite once. tick() then animates from that
 * state: dust steps through its sprite frames and fades; debris spins, sways while airborne and
 * fades near the end.
 */
package net.lannefen.liberanimalium.render.vfx;

import java.util.Iterator;

import net.lannefen.liberanimalium.render.gpu.GpuParticles;
import net.lannefen.liberanimalium.render.gpu.GpuSheetParticle;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

public class WingWashParticle extends GpuSheetParticle {
	private static final float DUST_LIFT = 0.35F;
	private static final float DEBRIS_LIFT = 0.15F;
	private static final double WALL_REACH = 0.75;
	/**
	 * used when block colours report -1, meaning the grass block gives no tint
	 */
	private static final int GRASS_FALLBACK = 0x91BD59;
	private final SpriteSet sprites;
	private final boolean dust;
	private final int spriteBase;
	private final int variant;
	private final boolean leaf;
	private final boolean sways;
	private final float alphaAtBirth;
	private float spin;
	private final float swayPhase;
	private final float swayX, swayZ;
	/**
	 * velocity reaches super as zero and is assigned afterwards, so the caller's vector is the one
	 * the particle moves with
	 */
	protected WingWashParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, SpriteSet sprites, boolean dust) {
		super(level, x, y, z, 0.0, 0.0, 0.0);
		this.sprites = sprites;
		this.dust = dust;
		this.xd = xd;
		this.yd = yd;
		this.zd = zd;
		// dust probes half a block down, debris a quarter
		BlockPos under = BlockPos.containing(x, y - (dust ? 0.5 : 0.25), z);
		// nothing below: take the first solid block beside the particle instead
		if (level.getBlockState(under).isAir()) {
			// WALL_REACH 0.75 reaches into the neighbouring block on each side; the first non-air
			// hit wins, and if all four are air the air block below is kept
			for (Direction side : Direction.Plane.HORIZONTAL) {
				BlockPos beside = BlockPos.containing(x + side.getStepX() * WALL_REACH, y,
						z + side.getStepZ() * WALL_REACH);
				if (!level.getBlockState(beside).isAir()) {
					under = beside;
					break;
				}
			}
		}
		BlockState state = level.getBlockState(under);
		WingWashGround ground = WingWashGround.of(level, under);
		if (dust) {
			this.spriteBase = 0;
			this.variant = 0;
			this.leaf = false;
			this.sways = false;
			// negative gravity lets the dust drift upward, and with physics off it passes through
			// blocks
			this.gravity = -0.1F;
			this.friction = 0.88F;
			this.hasPhysics = false;
			this.lifetime = 20 + random.nextInt(9);
			this.quadSize = 0.5F * (0.85F + random.nextFloat() * 0.3F);
			// LEAVES and PINE carry a dust alpha of 0, so their dust falls back to 0.6
			this.alphaAtBirth = ground.dustAlpha > 0.0F ? ground.dustAlpha : 0.6F;
			boolean soil = ground == WingWashGround.GRASS || ground == WingWashGround.SOIL;
			// snow and dirt map colours stand in for snow, grass and soil; anything else uses the
			// block's own map colour; the result is lifted 35% toward white
			this.tint(lift(ground == WingWashGround.SNOW ? MapColor.SNOW.col : soil ? MapColor.DIRT.col : colourOf(state.getMapColor(level, under)), DUST_LIFT));
			this.setSpriteFromAge(sprites);
		} else {
			// SOIL and DUST have no debris sprites (-1), so they throw stone chips and take the
			// default branch below
			WingWashGround kind = ground.debrisSprites < 0 ? WingWashGround.STONE : ground;
			this.spriteBase = kind.debrisSprites;
			this.variant = random.nextInt(6);
			this.leaf = kind == WingWashGround.LEAVES;
			// pine variant 0 is a cone: it falls heavier, does not sway and gets no tint
			boolean cone = kind == WingWashGround.PINE && variant == 0;
			this.sways = leaf || kind == WingWashGround.SNOW || kind == WingWashGround.PINE && !cone;
			this.hasPhysics = true;
			this.quadSize = 0.25F;
			this.alphaAtBirth = 1.0F;
			// 6.2831855 is 2π; oRoll matches roll so the first frame does not interpolate from
			// zero
			this.roll = random.nextFloat() * 6.2831855F;
			this.oRoll = this.roll;
			float spinMin, spinSpan;
			switch (kind) {
				case GRASS -> {
					this.gravity = 0.55F;
					this.friction = 0.94F;
					spinMin = 0.15F;
					spinSpan = 0.25F;
					this.lifetime = 20 + random.nextInt(10);
					int c = this.blockTint(state, under);
					this.tint(c == -1 ? GRASS_FALLBACK : c);
				}
				case SAND -> {
					this.gravity = 0.7F;
					this.friction = 0.95F;
					spinMin = 0.05F;
					spinSpan = 0.25F;
					this.lifetime = 12 + random.nextInt(8);
					this.tint(lift(state.getMapColor(level, under).col, DEBRIS_LIFT));
				}
				case LEAVES -> {
					this.gravity = 0.22F;
					this.friction = 0.94F;
					spinMin = 0.08F;
					spinSpan = 0.12F;
					this.lifetime = 40 + random.nextInt(20);
					int c = this.blockTint(state, under);
					this.tint(c == -1 ? state.getMapColor(level, under).col : c);
				}
				case PINE -> {
					this.lifetime = 35 + random.nextInt(20);
					if (cone) {
						this.gravity = 0.80F;
						this.friction = 0.96F;
						spinMin = 0.15F;
						spinSpan = 0.25F;
					} else {
						this.gravity = 0.30F;
						this.friction = 0.94F;
						spinMin = 0.10F;
						spinSpan = 0.20F;
						int c = this.blockTint(state, under);
						this.tint(c == -1 ? state.getMapColor(level, under).col : c);
					}
				}
				// snow debris gets no tint call
				case SNOW -> {
					this.gravity = 0.3F;
					this.friction = 0.93F;
					spinMin = 0.05F;
					spinSpan = 0.15F;
					this.lifetime = 25 + random.nextInt(16);
				}
				default -> {
					this.gravity = 1.0F;
					this.friction = 0.96F;
					spinMin = 0.2F;
					spinSpan = 0.3F;
					this.lifetime = 22 + random.nextInt(10);
					this.tint(lift(state.getMapColor(level, under).col, DEBRIS_LIFT));
				}
			}
			// e.g. grass gives a magnitude in [0.15, 0.40) radians per tick with a random sign
			this.spin = (spinMin + random.nextFloat() * spinSpan) * (random.nextBoolean() ? 1 : -1);
			// e.g. sand base 6 with variant 3 gives sprite 9
			this.setSprite(sprites.get(this.spriteBase + this.variant, WingWashGround.LAST_SPRITE));
		}
		// random horizontal unit direction and phase for swaying; they are set for every particle
		// but read only when sways is true
		float sway = random.nextFloat() * 6.2831855F;
		this.swayPhase = random.nextFloat() * 6.2831855F;
		this.swayX = Mth.cos(sway);
		this.swayZ = Mth.sin(sway);
		this.alpha = this.alphaAtBirth;
	}
	@Override
	public void tick() {
		super.tick();
		if (removed)
			return;
		float life = (float) age / lifetime;
		if (dust) {
			this.setSpriteFromAge(sprites);
			// full alpha until 60% of life, then linear to zero: at life 0.8, (1 − 0.8) / 0.4 =
			// 0.5 of the birth alpha
			this.alpha = alphaAtBirth * (life < 0.6F ? 1.0F : (1.0F - life) / 0.4F);
			return;
		}
		this.oRoll = this.roll;
		this.roll += spin;
		// spin halves each tick on the ground and loses 2% in the air
		this.spin *= onGround ? 0.5F : 0.98F;
		if (sways && !onGround) {
			// adds up to 0.01 per tick along the sway direction, one swing about every 18 ticks
			// (2π / 0.35)
			float swing = Mth.sin(age * 0.35F + swayPhase) * 0.010F;
			this.xd += swing * swayX;
			this.zd += swing * swayZ;
		}
		if (leaf)
			this.setSprite(sprites.get(this.spriteBase + (age / 3 + variant) % 6, WingWashGround.LAST_SPRITE));
		float fadeFrom = sways ? 0.80F : 0.75F;
		// e.g. a chip that does not sway starts fading at 0.75, so at life 0.9 its alpha is 0.1 /
		// 0.25 = 0.4
		this.alpha = life < fadeFrom ? 1.0F : (1.0F - life) / (1.0F - fadeFrom);
	}
	@Override
	public ParticleRenderType getRenderType() {
		return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
	}
	private int blockTint(BlockState state, BlockPos pos) {
		// tint index 0; returns -1 when the block has no colour handler, which callers replace
		// with a fallback
		return Minecraft.getInstance().getBlockColors().getColor(state, level, pos, 0);
	}
	private void tint(int rgb) {
		this.rCol = (rgb >> 16 & 0xFF) / 255F;
		this.gCol = (rgb >> 8 & 0xFF) / 255F;
		this.bCol = (rgb & 0xFF) / 255F;
	}
	private static int colourOf(MapColor colour) {
		return colour == MapColor.NONE ? MapColor.STONE.col : colour.col;
	}
	/**
	 * moves each channel a fraction of the way to 255, e.g. red 100 with 0.35 becomes 100 +
	 * round(155 × 0.35) = 154
	 */
	private static int lift(int rgb, float toward) {
		int r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, b = rgb & 0xFF;
		r += Math.round((255 - r) * toward);
		g += Math.round((255 - g) * toward);
		b += Math.round((255 - b) * toward);
		return r << 16 | g << 8 | b;
	}
	/**
	 * the two providers differ only in the dust flag they pass
	 */
	public static class DustProvider implements ParticleProvider<SimpleParticleType> {
		private final SpriteSet sprites;
		public DustProvider(SpriteSet sprites) {
			this.sprites = sprites;
		}
		@Override
		public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
			return GpuParticles.adopt(new WingWashParticle(level, x, y, z, xd, yd, zd, sprites, true));
		}
	}
	public static class DebrisProvider implements ParticleProvider<SimpleParticleType> {
		private final SpriteSet sprites;
		public DebrisProvider(SpriteSet sprites) {
			this.sprites = sprites;
		}
		@Override
		public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
			return GpuParticles.adopt(new WingWashParticle(level, x, y, z, xd, yd, zd, sprites, false));
		}
	}
}
