package net.lannefen.liberanimalium.anim.rig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

/**
 * One gather paid once per particle and reused by every query that fits
 * inside it, instead of each caller walking the world for itself.
 *
 * <p>Each slot holds the region it read and the boxes found there; a query
 * whose inflated box lies inside the held region is served from it, any
 * other query re-reads. With a {@link Source}, a held region is also
 * re-read once the source reports a change since its mark, and a volatile
 * gather is never reused.
 */
public final class GatherCache {

	/** The margin {@link #view} adds to a query. */
	public static final double PAD = 0.25;

	/**
	 * A null region means nothing is held, which forces the next query to re-read.
	 */
	private final AABB[] region;
	/** The boxes held for each particle's region. */
	private final List<AABB>[] boxes;
	/** The slice served for the current query, reused to avoid allocation. */
	@SuppressWarnings("unchecked")
	private final List<AABB>[] view;
	/** The tick a particle's region was last read by the tick-keyed query. */
	private final int[] tick;

	/** Slices served by a linear scan before a region is indexed. */
	private static final int INDEX_AFTER = 3;

	/**
	 * A one-block grid keyed by each box's min corner, used to find candidates once a region has
	 * served INDEX_AFTER slices.
	 */
	private static final class Index {
		int x0, y0, z0, w, h, d;
		/** The largest held box extent, so a query knows how far a box's
		 *  min corner can sit outside its range and still touch it. */
		double extentX, extentY, extentZ;
		/** {@code head[cell]} is the first index of a box whose MIN corner lies
		 *  in that cell, {@code next} chains within a cell. */
		int[] head = new int[0], next = new int[0];

		void build(List<AABB> boxes) {
			int n = boxes.size();
			// With no boxes, w is 0, which slice() reads as "nothing to return".
			if (n == 0) { w = 0; h = 0; d = 0; return; }
			int minX = Integer.MAX_VALUE, minY = minX, minZ = minX;
			int maxX = Integer.MIN_VALUE, maxY = maxX, maxZ = maxX;
			extentX = extentY = extentZ = 0;
			for (AABB b : boxes) {
				int cx = Mth.floor(b.minX), cy = Mth.floor(b.minY), cz = Mth.floor(b.minZ);
				minX = Math.min(minX, cx); minY = Math.min(minY, cy); minZ = Math.min(minZ, cz);
				maxX = Math.max(maxX, cx); maxY = Math.max(maxY, cy); maxZ = Math.max(maxZ, cz);
				extentX = Math.max(extentX, b.maxX - b.minX);
				extentY = Math.max(extentY, b.maxY - b.minY);
				extentZ = Math.max(extentZ, b.maxZ - b.minZ);
			}
			x0 = minX; y0 = minY; z0 = minZ;
			w = maxX - minX + 1; h = maxY - minY + 1; d = maxZ - minZ + 1;
			// Buffers only grow and are reused across builds, so only the first `cells` entries of
			// head are valid.
			int cells = w * h * d;
			if (head.length < cells) head = new int[cells];
			Arrays.fill(head, 0, cells, -1);
			if (next.length < n) next = new int[n];
			// Reverse insertion keeps each cell's chain in ascending index order.
			for (int i = n - 1; i >= 0; i--) {
				AABB b = boxes.get(i);
				// x varies fastest, then y, then z. With w = 3 and h = 2, cell (1,1,1) is
				// (1·2+1)·3+1 = 10.
				int cell = ((Mth.floor(b.minZ) - z0) * h + (Mth.floor(b.minY) - y0)) * w
					+ (Mth.floor(b.minX) - x0);
				next[i] = head[cell];
				head[cell] = i;
			}
		}
	}
	private final Index[] index;
	/** A query's matches, overwritten by the next query. */
	private int[] found = new int[64];
	/** How many slices the region has answered since it was held. */
	private final int[] served;
	/** Each particle's gather mark, compared lazily at query time. */
	private final long[] mark;
	/** The last gather was volatile and may not be reused. */
	private final boolean[] fleeting;
	/** The last gather was contextual; see {@link #invalidateContextual()}. */
	private final boolean[] contextual;
	/** The voxel view built from the held boxes; null when none could be built. */
	private final VoxelView[] voxel;
	/**
	 * Kept apart from voxel so that a null build is not retried until the next gather.
	 */
	private final boolean[] voxelTried;

	private int gathers, hits;

	@SuppressWarnings("unchecked")
	public GatherCache(int particles) {
		region = new AABB[particles];
		boxes = new List[particles];
		view = new List[particles];
		index = new Index[particles];
		for (int i = 0; i < particles; i++) { view[i] = new ArrayList<>(); index[i] = new Index(); }
		tick = new int[particles];
		served = new int[particles];
		mark = new long[particles];
		fleeting = new boolean[particles];
		contextual = new boolean[particles];
		voxel = new VoxelView[particles];
		voxelTried = new boolean[particles];
		// MIN_VALUE means the first tick-keyed query never counts as held.
		Arrays.fill(tick, Integer.MIN_VALUE);
	}

	/**
	 * Where a held gather came from, and how to tell whether it is still
	 * current.
	 */
	public interface Source {
		/** The boxes found in {@code region}. */
		List<AABB> gather(AABB region);

		/** The clock a fresh gather is stamped with. */
		long mark();

		/** Whether anything in {@code region} changed since {@code mark}. */
		boolean changedSince(AABB region, long mark);

		/** Whether the last {@link #gather} may not be reused. */
		default boolean lastGatherVolatile() { return false; }
		/** Whether the last {@link #gather} should be dropped by
		 *  {@link GatherCache#invalidateContextual()}. */
		default boolean lastGatherContextual() { return false; }
	}

	/**
	 * The boxes near {@code query}, held for the tick {@code now}: the world
	 * is read again when the tick changes or the held region does not cover
	 * the inflated query.
	 *
	 * @param now      the simulation tick
	 * @param query    the caller's reach box
	 * @param gather   the world query to run on a miss
	 * @return        the held boxes intersecting the inflated query
	 */
	public List<AABB> boxes(int particle, int now, AABB query, Function<AABB, List<AABB>> gather) {
		// The tick-keyed path never consults a Source. It reads exactly the inflated query, stamps
		// mark 0 and is never volatile.
		AABB seen = query.inflate(SLACK);
		AABB have = region[particle];
		if (tick[particle] == now && have != null && !fleeting[particle] && contains(have, seen)) {
			hits++;
		} else {
			hold(particle, seen, gather.apply(seen), 0L, false);
			tick[particle] = now;
		}
		return slice(particle, seen);
	}

	/**
	 * The slice for {@code query}, reading the world only when the held one
	 * cannot answer or the source reports a change.
	 */
	public List<AABB> boxes(int particle, AABB query, Source source) {
		AABB seen = query.inflate(SLACK);
		reach(particle, seen, source);
		return slice(particle, seen);
	}

	/**
	 * Makes sure the held region covers {@code seen} and is current, reading
	 * the world otherwise.
	 */
	public void reach(int particle, AABB seen, Source source) {
		AABB have = region[particle];
		// changedSince runs only once the held region is known to be usable and to cover the
		// query.
		if (have != null && !fleeting[particle] && contains(have, seen) && !source.changedSince(have, mark[particle])) {
			// Still current: bring the mark up to the source's clock.
			mark[particle] = source.mark();
			hits++;
			return;
		}
		// Read a whole-block region padded by SLACK around the query.
		AABB read = new AABB(
			Math.floor(seen.minX - SLACK), Math.floor(seen.minY - SLACK), Math.floor(seen.minZ - SLACK),
			Math.ceil(seen.maxX + SLACK), Math.ceil(seen.maxY + SLACK), Math.ceil(seen.maxZ + SLACK));
		// Stamped BEFORE the read: a change racing the gather may or may not
		// be seen, and an early stamp can only cause a re-read.
		long at = source.mark();
		List<AABB> list = source.gather(read);
		hold(particle, read, list, at, source.lastGatherVolatile());
		// Set after hold(), because hold() clears it.
		contextual[particle] = source.lastGatherContextual();
	}

	/**
	 * The held gather's terrain as a voxel view over {@code query}, built
	 * lazily from the held boxes at most once per gather. {@code null} when no
	 * view could be built.
	 */
	public VoxelView voxels(int particle, AABB query, Source source) {
		// A re-read inside reach() resets voxelTried, so the view is rebuilt from the new boxes.
		reach(particle, query.inflate(SLACK), source);
		if (!voxelTried[particle]) {
			voxelTried[particle] = true;
			voxel[particle] = VoxelView.of(boxes[particle]);
		}
		VoxelView v = voxel[particle];
		return v == null ? null : v.over(query.inflate(SLACK));
	}

	/** Discards every region. */
	public void invalidate() {
		// The held boxes stay, but a null region forces the next query to re-read.
		Arrays.fill(region, null);
	}

	/** Discards every region whose last gather was contextual. */
	public void invalidateContextual() {
		for (int i = 0; i < region.length; i++)
			if (contextual[i]) region[i] = null;
	}

	/**
	 * Any new gather resets the served count, so the index is rebuilt for the new boxes rather
	 * than reused stale.
	 */
	private void hold(int particle, AABB read, List<AABB> list, long at, boolean moving) {
		region[particle] = read;
		boxes[particle] = list;
		served[particle] = 0;
		voxelTried[particle] = false;
		voxel[particle] = null;
		contextual[particle] = false;
		mark[particle] = at;
		fleeting[particle] = moving;
		gathers++;
	}

	private List<AABB> slice(int particle, AABB seen) {
		// The returned list is this particle's reused view. It is overwritten by the particle's
		// next slice, so callers must copy it to keep it.
		List<AABB> slice = view[particle];
		slice.clear();
		List<AABB> held = boxes[particle];
		// The first INDEX_AFTER slices of a region use a linear scan; the index
		// is built on the next one and reused after that.
		if (served[particle]++ < INDEX_AFTER) {
			for (AABB b : held) if (b.intersects(seen)) slice.add(b);
			return slice;
		}
		Index grid = index[particle];
		if (served[particle] == INDEX_AFTER + 1) grid.build(held);
		if (grid.w == 0) return slice;
		// Cells whose boxes could touch the query, clamped to the grid so a
		// query reaching outside it never wraps into another row.
		int ax = Math.max(0, Mth.floor(seen.minX - grid.extentX - 1e-6) - grid.x0);
		int bx = Math.min(grid.w - 1, Mth.floor(seen.maxX) - grid.x0);
		int ay = Math.max(0, Mth.floor(seen.minY - grid.extentY - 1e-6) - grid.y0);
		int by = Math.min(grid.h - 1, Mth.floor(seen.maxY) - grid.y0);
		int az = Math.max(0, Mth.floor(seen.minZ - grid.extentZ - 1e-6) - grid.z0);
		int bz = Math.min(grid.d - 1, Mth.floor(seen.maxZ) - grid.z0);
		int count = 0;
		for (int z = az; z <= bz; z++)
			for (int y = ay; y <= by; y++) {
				int row = (z * grid.h + y) * grid.w;
				for (int x = ax; x <= bx; x++) {
					for (int i = grid.head[row + x]; i >= 0; i = grid.next[i]) {
						// The exact test, not the cell's: the cells only locate
						// candidates.
						if (held.get(i).intersects(seen)) {
							// found is shared by every particle and grows by doubling.
							if (count == found.length) found = Arrays.copyOf(found, count * 2);
							found[count++] = i;
						}
					}
				}
			}
		// Ascending, so the output matches the order of a linear scan over
		// {@code held}.
		for (int a = 1; a < count; a++) {
			int key = found[a], b = a - 1;
			while (b >= 0 && found[b] > key) { found[b + 1] = found[b]; b--; }
			found[b + 1] = key;
		}
		for (int i = 0; i < count; i++) slice.add(held.get(found[i]));
		return slice;
	}

	/** {@code query} grown by {@link #PAD}. */
	public static AABB view(AABB query) {
		return query.inflate(PAD);
	}

	/**
	 * Every block collider in {@code region} around {@code entity}, read
	 * directly without any cache.
	 *
	 * @param entity the entity whose surroundings are read
	 * @param region the region to read
	 * @return        the block colliders found there
	 */
	public static List<AABB> blocks(Entity entity, AABB region) {
		// A new sampler is made on every call and nothing is kept.
		List<AABB> out = new ArrayList<>();
		for (var b : new BlockSampler().begin(entity, null).gather(new net.lannefen.liberanimalium.anim.core.math.Box(
				region.minX, region.minY, region.minZ, region.maxX, region.maxY, region.maxZ)))
			out.add(new AABB(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ));
		return out;
	}

	/**
	 * Boundaries are inclusive, so a region equal to the query counts as containing it.
	 */
	private static boolean contains(AABB outer, AABB inner) {
		return inner.minX >= outer.minX && inner.maxX <= outer.maxX
			&& inner.minY >= outer.minY && inner.maxY <= outer.maxY
			&& inner.minZ >= outer.minZ && inner.maxZ <= outer.maxZ;
	}

	/** How far a query is inflated before it is looked up, and how far a
	 *  fresh read reaches past it. */
	public static final double SLACK = 0.5;

	public int gathers() { return gathers; }
	public int hits() { return hits; }
}
