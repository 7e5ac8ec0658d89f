package net.lannefen.liberanimalium.body.nav.pathfinding;

import javax.annotation.Nullable;

/**
 * A vertical scan for the nearest standable cell in a column: step down from
 * the starting cell while the cells are open, stopping at the first one that
 * is not, then step up. The {@code Open} and {@code Standable} probes are
 * supplied by the caller.
 */
public final class VerticalScan {

	private VerticalScan() {
	}

	/** Open probe — the only thing that lets the downward scan continue. */
	@FunctionalInterface
	public interface Open {
		boolean at(final int x, final int y, final int z);
	}

	/** Standable probe. */
	@FunctionalInterface
	public interface Standable {
		boolean at(final int x, final int y, final int z);
	}

	/**
	 * The nearest standable cell from the column {@code (x, y, z)}, or null
	 * when none is found:
	 *
	 * @param scanDown how far down the probe may go
	 * @param scanUp   how far up it may go
	 */
	@Nullable
	public static Integer nearestStandableY(final int x, final int y, final int z,
			final int scanDown, final int scanUp,
			final Standable standable, final Open open) {
		// The starting cell (dy = 0) is tried first. For example, with y = 64, scanDown 3 and
		// scanUp 2, the order is 64, 63, 62, 61, then 65, 66.
		for (var dy = 0; dy >= -scanDown; --dy) {
			if (standable.at(x, y + dy, z))
				return y + dy;
			// Standable is checked before open, so a non-open cell can still be returned as the
			// answer.
			if (!open.at(x, y + dy, z))
				break; // a non-open cell ends the downward scan
		}
		// The upward pass starts at 1 because 0 was already tried. It runs even when the downward
		// pass stopped early.
		for (var dy = 1; dy <= scanUp; ++dy)
			if (standable.at(x, y + dy, z))
				return y + dy;
		return null;
	}
}
