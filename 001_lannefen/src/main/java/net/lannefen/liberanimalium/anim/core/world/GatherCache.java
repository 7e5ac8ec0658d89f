package net.lannefen.liberanimalium.anim.core.world;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import net.lannefen.liberanimalium.anim.core.math.Box;
import net.lannefen.liberanimalium.anim.core.math.GameMath;

/**
 * Per-particle reuse of world box gathers.
 *
 * <p>Each particle holds the region it last gathered and the boxes found in it, and goes back to
 * the world only when the query no longer fits inside that region, when the held answer was
 * marked volatile, or when the source reports a change since it was gathered.
 *
 * <p>{@link #boxes} returns the held boxes meeting the query; {@link #voxels} returns them as a
 * {@link VoxelView}, or null when no such view could be built. The cache counts how often it is
 * reused, {@link #hits}, and how often it gathers again, {@link #gathers}.
 */
public final class GatherCache {

    /** Padding applied by {@link #view(Box)}. */
    public static final double PAD = 0.25;

    /** Padding applied to a query before it is gathered or checked against the held region. */
    public static final double SLACK = 0.5;

    /** Linear scans of a held list before its grid index is built. */
    private static final int INDEX_AFTER = 3;

    private final Box[] region;
    private final List<Box>[] boxes;
    private final List<Box>[] view;
    private final int[] tick;

    /** One grid index per particle, built over its held boxes once the scans stop paying. */
    private final Index[] index;
    /**
     * Scratch space shared by every owner, grown by doubling. It only holds indices for the
     * duration of one slice call.
     */
    private int[] found = new int[64];

    private final int[] served;
    private final long[] mark;
    private final boolean[] fleeting;
    private final boolean[] contextual;
    private final VoxelView[] voxel;
    private final boolean[] voxelTried;

    private int gathers;
    private int hits;

    /** A grid of cell to box-indices over one held region, each box bucketed by its min corner. */
    private static final class Index {
        int x0;
        int y0;
        int z0;
        int w;
        int h;
        int d;
        double extentX;
        double extentY;
        double extentZ;
        int[] head = new int[0];
        int[] next = new int[0];

        void build(List<Box> boxes) {
            int n = boxes.size();
            // An empty list leaves w at 0, which slice reads as "nothing to return".
            if (n == 0) {
                d = 0;
                h = 0;
                w = 0;
                return;
            }
            int minX = Integer.MAX_VALUE;
            int minY = Integer.MAX_VALUE;
            int minZ = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int maxY = Integer.MIN_VALUE;
            int maxZ = Integer.MIN_VALUE;
            double eX = 0;
            double eY = 0;
            double eZ = 0;
            for (Box b : boxes) {
                int bx = GameMath.floor(b.minX);
                int by = GameMath.floor(b.minY);
                int bz = GameMath.floor(b.minZ);
                minX = Math.min(minX, bx);
                minY = Math.min(minY, by);
                minZ = Math.min(minZ, bz);
                maxX = Math.max(maxX, bx);
                maxY = Math.max(maxY, by);
                maxZ = Math.max(maxZ, bz);
                eX = Math.max(eX, b.maxX - b.minX);
                eY = Math.max(eY, b.maxY - b.minY);
                eZ = Math.max(eZ, b.maxZ - b.minZ);
            }
            x0 = minX;
            y0 = minY;
            z0 = minZ;
            w = maxX - minX + 1;
            h = maxY - minY + 1;
            d = maxZ - minZ + 1;
            extentX = eX;
            extentY = eY;
            extentZ = eZ;
            int cells = w * h * d;
            if (head.length < cells) {
                head = new int[cells];
            }
            Arrays.fill(head, 0, cells, -1);
            if (next.length < n) {
                next = new int[n];
            }
            // Walking backwards and pushing onto each chain's head leaves every chain in ascending
            // list index order.
            for (int i = n - 1; i >= 0; i--) {
                Box b = boxes.get(i);
                // Cells are laid out x fastest, then y, then z. With w=3, h=2 and a box whose min
                // corner sits at (1,0,1) past the origin, c = (1*2+0)*3+1 = 7.
                int c = ((GameMath.floor(b.minZ) - z0) * h + (GameMath.floor(b.minY) - y0)) * w
                    + (GameMath.floor(b.minX) - x0);
                next[i] = head[c];
                head[c] = i;
            }
        }
    }

    @SuppressWarnings("unchecked")
    public GatherCache(int particles) {
        region = new Box[particles];
        boxes = new List[particles];
        view = new List[particles];
        index = new Index[particles];
        for (int i = 0; i < particles; i++) {
            view[i] = new ArrayList<>();
            index[i] = new Index();
        }
        tick = new int[particles];
        served = new int[particles];
        mark = new long[particles];
        fleeting = new boolean[particles];
        contextual = new boolean[particles];
        voxel = new VoxelView[particles];
        voxelTried = new boolean[particles];
        // No real tick equals this start value, so each owner's first call gathers.
        Arrays.fill(tick, Integer.MIN_VALUE);
    }

    /**
     * @return the held boxes meeting the padded query; the list is reused by the next call for
     *         this owner.
     */
    public List<Box> boxes(int owner, int tick, Box query, java.util.function.Function<Box, List<Box>> gather) {
        Box area = query.inflate(SLACK);
        Box held = region[owner];
        // Gathers again whenever the tick differs, so a held answer is reused only within one
        // tick. The stored region is the padded area itself, and no source change check is made
        // here.
        if (this.tick[owner] != tick || held == null || fleeting[owner] || !contains(held, area)) {
            gather(owner, area, gather.apply(area), 0, false);
            this.tick[owner] = tick;
        } else {
            hits++;
        }
        return slice(owner, area);
    }

    /** A world that can be gathered from and can tell whether a held gather is still valid. */
    public static interface Source {
        List<Box> gather(Box region);

        /** A count of the world's state, compared through {@link #changedSince}. */
        long mark();

        /** Whether a region gathered at mark {@code at} could give a different answer now. */
        boolean changedSince(Box region, long at);

        /** Whether the answer of the last {@link #gather} must not be reused. Defaults to false. */
        default boolean lastGatherVolatile() {
            return false;
        }

        /**
         * Whether the last {@link #gather} depended on context beyond its region; such answers are
         * dropped by {@link GatherCache#invalidateContextual()}. Defaults to false.
         */
        default boolean lastGatherContextual() {
            return false;
        }
    }

    /** The cached source-backed view; returns only overlapping boxes. */
    public List<Box> boxes(int owner, Box query, Source source) {
        Box area = query.inflate(SLACK);
        reach(owner, area, source);
        return slice(owner, area);
    }

    /** Make sure the owner's held region covers {@code area}, gathering again if it does not. */
    public void reach(int owner, Box area, Source source) {
        Box held = region[owner];
        if (held == null || fleeting[owner] || !contains(held, area) || source.changedSince(held, mark[owner])) {
            // Gather the whole cells this query can touch, widened by SLACK.
            Box read = new Box(Math.floor(area.minX - SLACK), Math.floor(area.minY - SLACK), Math.floor(area.minZ - SLACK),
                Math.ceil(area.maxX + SLACK), Math.ceil(area.maxY + SLACK), Math.ceil(area.maxZ + SLACK));
            // Read the mark before gathering, so the box is held against anything that changes
            // while it is being read and not just against what came before.
            long at = source.mark();
            List<Box> boxes = source.gather(read);
            gather(owner, read, boxes, at, source.lastGatherVolatile());
            // This must follow gather(), which clears the flag.
            contextual[owner] = source.lastGatherContextual();
        } else {
            // The held region is still valid; move its mark up to now.
            mark[owner] = source.mark();
            hits++;
        }
    }

    /** The voxel view over this owner's current answer, borrowed until the next gather. */
    public VoxelView voxels(int owner, Box query, Source source) {
        Box area = query.inflate(SLACK);
        reach(owner, area, source);
        // The flag stops a null result from VoxelView.of being rebuilt on every call. gather()
        // clears it so the next gather gets a fresh attempt.
        if (!voxelTried[owner]) {
            voxelTried[owner] = true;
            voxel[owner] = VoxelView.of(boxes[owner]);
        }
        VoxelView full = voxel[owner];
        return full == null ? null : full.over(area);
    }

    /** Forget every held region, so each particle gathers again on its next query. */
    public void invalidate() {
        // Only the regions are dropped. A null region is enough to force a gather in both query
        // paths.
        Arrays.fill(region, null);
    }

    /** Forget only the regions whose last gather was contextual. */
    public void invalidateContextual() {
        for (int i = 0; i < region.length; i++) if (contextual[i]) region[i] = null;
    }

    /**
     * Resets everything derived from the old answer: the grid rebuild count, the voxel view, the
     * contextual flag, the mark and the volatile flag.
     */
    private void gather(int owner, Box read, List<Box> boxes, long at, boolean moving) {
        region[owner] = read;
        this.boxes[owner] = boxes;
        served[owner] = 0;
        voxelTried[owner] = false;
        voxel[owner] = null;
        contextual[owner] = false;
        mark[owner] = at;
        fleeting[owner] = moving;
        gathers++;
    }

    private List<Box> slice(int owner, Box area) {
        List<Box> out = view[owner];
        out.clear();
        List<Box> held = boxes[owner];
        // Counts calls since the last gather. The first INDEX_AFTER calls scan linearly, the next
        // builds the grid, and later ones reuse it until gather resets the count.
        int count = served[owner]++;
        if (count < INDEX_AFTER) {
            for (Box b : held) if (b.intersects(area)) out.add(b);
            return out;
        }
        Index grid = index[owner];
        if (count == INDEX_AFTER) grid.build(held);
        if (grid.w == 0) return out;
        // Boxes are bucketed by their min corner, so widen the low side by the largest extent
        // to reach every box that can meet the area.
        int ax = Math.max(0, GameMath.floor(area.minX - grid.extentX - 1e-6) - grid.x0);
        int bx = Math.min(grid.w - 1, GameMath.floor(area.maxX) - grid.x0);
        int ay = Math.max(0, GameMath.floor(area.minY - grid.extentY - 1e-6) - grid.y0);
        int by = Math.min(grid.h - 1, GameMath.floor(area.maxY) - grid.y0);
        int az = Math.max(0, GameMath.floor(area.minZ - grid.extentZ - 1e-6) - grid.z0);
        int bz = Math.min(grid.d - 1, GameMath.floor(area.maxZ) - grid.z0);
        int n = 0;
        for (int z = az; z <= bz; z++) {
            for (int y = ay; y <= by; y++) {
                // Same cell layout as build, so row + x addresses the cell at (x, y, z).
                int row = (z * grid.h + y) * grid.w;
                for (int x = ax; x <= bx; x++) {
                    for (int i = grid.head[row + x]; i >= 0; i = grid.next[i]) {
                        if (held.get(i).intersects(area)) {
                            if (n == found.length) found = Arrays.copyOf(found, n * 2);
                            found[n++] = i;
                        }
                    }
                }
            }
        }
        // restore the held list's order, the order the linear scan yields
        for (int i = 1; i < n; i++) {
            int v = found[i];
            int j = i - 1;
            for (; j >= 0 && found[j] > v; j--) found[j + 1] = found[j];
            found[j + 1] = v;
        }
        for (int i = 0; i < n; i++) out.add(held.get(found[i]));
        return out;
    }

    /** The query inflated by {@link #PAD}. */
    public static Box view(Box query) {
        return query.inflate(PAD);
    }

    /**
     * The edges are inclusive, so a query exactly filling the held region is still a hit.
     */
    private static boolean contains(Box outer, Box inner) {
        return inner.minX >= outer.minX && inner.maxX <= outer.maxX
            && inner.minY >= outer.minY && inner.maxY <= outer.maxY
            && inner.minZ >= outer.minZ && inner.maxZ <= outer.maxZ;
    }

    /** Number of gathers made. */
    public int gathers() {
        return gathers;
    }

    /**
     * Number of queries answered from a held region without gathering.
     */
    public int hits() {
        return hits;
    }
}
