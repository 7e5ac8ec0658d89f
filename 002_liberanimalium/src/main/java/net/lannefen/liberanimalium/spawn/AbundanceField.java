/*
 * Computes spawn-scaling factors from deterministic 3D value noise, where two axes are world
 * position and the third is game time. of() gives a per-kind factor that varies across regions and
 * drifts over time. tide() gives a per-host factor that drifts over time only. Both map the noise
 * into the range from the configured floor up to 1, and both return exactly 1 when that floor is 1
 * or more.
 */
package net.lannefen.liberanimalium.spawn;

public final class AbundanceField {
  private AbundanceField() {}

  public static double of(long seed, String kind, double x, double z, long gameTime, SpawnSettings.Abundance settings) {
    if (settings.floor() >= 1.0) return 1.0;
    // Mixing the kind's hash into the seed gives each kind its own independent field. Dividing by
    // regionBlocks makes one lattice cell span that many blocks. Dividing by the period makes one
    // cell span that many days of ticks.
    double raw = noise(seed ^ (kind.hashCode() * 0x9E3779B97F4A7C15L),
        x / settings.regionBlocks(), z / settings.regionBlocks(), gameTime / ticks(settings));
    // The noise is rescaled so values at or below ABUNDANCE_LOW become 0 and values at or above
    // ABUNDANCE_HIGH become 1, then clamped. For example, floor 0.25 with t 0.5 gives 0.25 + 0.75
    // * 0.5 = 0.625.
    double t = Math.max(0.0, Math.min(1.0, (raw - SpawnTuning.ABUNDANCE_LOW) / (SpawnTuning.ABUNDANCE_HIGH - SpawnTuning.ABUNDANCE_LOW)));
    return settings.floor() + (1.0 - settings.floor()) * t;
  }

  public static double tide(long seed, String host, long gameTime, SpawnSettings.Abundance settings) {
    if (settings.tideFloor() >= 1.0) return 1.0;
    // Fixed 0.5 spatial coordinates make this a function of host and time alone. Raw noise stays
    // in [0, 1), so no clamp is applied.
    double raw = noise(seed ^ (host.hashCode() * 0xC2B2AE3D27D4EB4FL), 0.5, 0.5, gameTime / ticks(settings));
    return settings.tideFloor() + (1.0 - settings.tideFloor()) * raw;
  }

  private static double ticks(SpawnSettings.Abundance settings) {
    // One in-game day is 24000 ticks.
    return settings.days() * 24000.0;
  }

  // Trilinear value noise over hashed integer lattice points, smoothed per axis.
  static double noise(long seed, double x, double y, double z) {
    // Math.floor, rather than a cast, keeps negative coordinates right: x = -0.5 gives cell -1
    // with fraction 0.5.
    long x0 = (long) Math.floor(x), y0 = (long) Math.floor(y), z0 = (long) Math.floor(z);
    double fx = smooth(x - x0), fy = smooth(y - y0), fz = smooth(z - z0);
    double c00 = lerp(fx, lattice(seed, x0, y0, z0), lattice(seed, x0 + 1, y0, z0));
    double c10 = lerp(fx, lattice(seed, x0, y0 + 1, z0), lattice(seed, x0 + 1, y0 + 1, z0));
    double c01 = lerp(fx, lattice(seed, x0, y0, z0 + 1), lattice(seed, x0 + 1, y0, z0 + 1));
    double c11 = lerp(fx, lattice(seed, x0, y0 + 1, z0 + 1), lattice(seed, x0 + 1, y0 + 1, z0 + 1));
    return lerp(fz, lerp(fy, c00, c10), lerp(fy, c01, c11));
  }

  private static double smooth(double t) {
    // The smoothstep curve 3t² - 2t³ has zero slope at 0 and 1, so neighbouring cells join without
    // creases. For example, smooth(0.5) = 0.5.
    return t * t * (3.0 - 2.0 * t);
  }

  private static double lerp(double t, double a, double b) {
    return a + t * (b - a);
  }

  // Mixes the lattice coordinates into a 64-bit hash and maps its top 53 bits to [0, 1).
  private static double lattice(long seed, long x, long y, long z) {
    // A distinct multiplier per axis keeps points with swapped coordinates from hashing alike.
    long h = seed + x * 0x632BE59BD9B4E019L + y * 0x85157AF5L + z * 0x9E3779B97F4A7C15L;
    h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
    h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
    h = h ^ (h >>> 31);
    return (h >>> 11) * (1.0 / (1L << 53));
  }
}
