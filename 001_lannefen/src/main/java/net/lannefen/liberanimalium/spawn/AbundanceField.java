package net.lannefen.liberanimalium.spawn;

/**
 * Smooth value-noise fields that scale spawn abundance over space and time. A floor of
 * 1.0 or more switches a field off: it then always answers 1.0.
 */
public final class AbundanceField {
	private AbundanceField() {
	}

	/** Abundance at a block column for one kind, between the floor and 1. */
	public static double of(long seed, String kind, double x, double z, long gameTime,
		SpawnSettings.Abundance settings) {
		// A floor of 1.0 or more turns the field off, so the noise is never sampled.
		if (settings.floor() >= 1.0)
			return 1.0;
		// Multiplication binds before XOR, so this is seed ^ (hash * constant), giving each kind
		// its own field. Space is measured in regions and time in periods of days() days.
		double raw = noise(seed ^ kind.hashCode() * -7046029254386353131L, x / settings.regionBlocks(),
			z / settings.regionBlocks(), gameTime / ticks(settings));
		// Remaps raw noise so that 0.30 or below gives 0 and 0.70 or above gives 1. Example: raw
		// 0.5 gives t 0.5, and with floor 0.2 the result is 0.2 + 0.8 * 0.5 = 0.6.
		double t = (raw - SpawnTuning.ABUNDANCE_LOW) / (SpawnTuning.ABUNDANCE_HIGH - SpawnTuning.ABUNDANCE_LOW);
		t = Math.max(0, Math.min(1, t));
		return settings.floor() + (1 - settings.floor()) * t;
	}

	/** One value per host over time, shared by every column: a good or bad period. */
	public static double tide(long seed, String host, long gameTime, SpawnSettings.Abundance settings) {
		if (settings.tideFloor() >= 1.0)
			return 1.0;
		// The fixed point 0.5, 0.5 leaves only time varying, so every column gets the same value.
		// Raw noise is used unmapped here, across the whole range from tideFloor to 1.
		double raw = noise(seed ^ host.hashCode() * -4417276706812531889L, 0.5, 0.5, gameTime / ticks(settings));
		return settings.tideFloor() + (1 - settings.tideFloor()) * raw;
	}

	/** A roll in [0, 1) that stays constant within one region and one day for a kind. */
	public static double roll(long seed, String kind, double x, double z, long gameTime,
		SpawnSettings.Abundance settings) {
		// Math.floor sends negative coordinates to region -1, not 0, so regions stay
		// 64-block-aligned across zero.
		long cx = (long) Math.floor(x / settings.regionBlocks());
		long cz = (long) Math.floor(z / settings.regionBlocks());
		// Math.floorDiv gives the day index; every tick of one day shares the same roll.
		return lattice(seed ^ kind.hashCode() * -6884282663029611473L, cx, cz, Math.floorDiv(gameTime, 24_000L));
	}

	/** One kind's drift over time, in [0, 1], the same everywhere. */
	public static double kindTide(long seed, String kind, long gameTime, SpawnSettings.Abundance settings) {
		// This method has no floor check, so it always samples the noise.
		return noise(seed ^ kind.hashCode() * -2960836687051489901L, 0.0, 0.0, gameTime / ticks(settings));
	}

	private static double ticks(SpawnSettings.Abundance settings) {
		return settings.days() * 24_000.0;
	}

	/** Value noise at a 3D point, trilinear between hashed lattice corners, in [0, 1]. */
	static double noise(long seed, double x, double y, double z) {
		long x0 = (long) Math.floor(x), y0 = (long) Math.floor(y), z0 = (long) Math.floor(z);
		// Smoothstep has zero slope at cell edges, so values change without kinks between lattice
		// cells.
		double fx = smooth(x - x0), fy = smooth(y - y0), fz = smooth(z - z0);
		double c00 = lerp(fx, lattice(seed, x0, y0, z0), lattice(seed, x0 + 1, y0, z0));
		double c10 = lerp(fx, lattice(seed, x0, y0 + 1, z0), lattice(seed, x0 + 1, y0 + 1, z0));
		double c01 = lerp(fx, lattice(seed, x0, y0, z0 + 1), lattice(seed, x0 + 1, y0, z0 + 1));
		double c11 = lerp(fx, lattice(seed, x0, y0 + 1, z0 + 1), lattice(seed, x0 + 1, y0 + 1, z0 + 1));
		return lerp(fz, lerp(fy, c00, c10), lerp(fy, c01, c11));
	}

	private static double smooth(double t) {
		return t * t * (3 - 2 * t);
	}

	private static double lerp(double t, double a, double b) {
		return a + t * (b - a);
	}

	private static double lattice(long seed, long x, long y, long z) {
		// Long overflow wraps in Java. The shift-multiply steps below spread every input bit
		// across the whole word.
		long h = seed + x * 7146057691288625177L + y * 2232777461L + z * -7046029254386353131L;
		h = (h ^ (h >>> 30)) * -4658895280553007687L;
		h = (h ^ (h >>> 27)) * -7723592293110705685L;
		h = h ^ (h >>> 31);
		// The top 53 bits are scaled by 2^-53 into [0, 1), using only doubles that are exact.
		return (h >>> 11) * (1.0 / (1L << 53));
	}
}
