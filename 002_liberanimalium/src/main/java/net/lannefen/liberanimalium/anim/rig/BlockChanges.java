package net.lannefen.liberanimalium.anim.rig;

/**
 * A short ring of the latest block mutations, so a caller can tell whether a recorded window
 * has changed since a mark without re-reading it.
 *
 * <p>The ring keeps the scan bounded: once more changes than it holds have passed since a
 * mark, every window reads as changed.
 */
public final class BlockChanges {
    /**
     * The index masks with RING - 1, so RING must stay a power of two.
     */
    static final int RING = 256;
    /**
     * One ring and one counter are shared by every caller.
     */
    private static final long[] POS = new long[RING];
    private static long count;

    private BlockChanges() {
    }

    /** Records one changed block. */
    public static void record(int x, int y, int z) {
        POS[(int) (count & (RING - 1))] = pack(x, y, z);
        count++;
    }

    /** Forgets everything: every earlier mark now reads as changed. */
    public static void reset() {
        // A jump of RING + 1 puts every earlier mark more than RING behind, so changedSince
        // returns true.
        count += RING + 1;
    }

    /** The current watermark, to compare against later with {@link #changedSince}. */
    public static long mark() {
        return count;
    }

    /** Whether a mutation since {@code mark} lands inside the window
     * [{@code x0},{@code y0},{@code z0}]–[{@code x1},{@code y1},{@code z1}]. */
    public static boolean changedSince(long mark, int x0, int y0, int z0,
                                       int x1, int y1, int z1) {
        long since = count - mark;
        // A mark at or past the current count has seen everything.
        if (since <= 0L) {
            return false;
        }
        if (since > RING) {
            return true;
        }
        // Since is at most RING here, so none of these slots has been overwritten yet.
        for (long k = mark; k < count; k++) {
            long position = POS[(int) (k & (RING - 1))];
            int x = unpackX(position);
            int y = unpackY(position);
            int z = unpackZ(position);
            if (x >= x0 && x <= x1 && y >= y0 && y <= y1 && z >= z0 && z <= z1) {
                return true;
            }
        }
        return false;
    }

    /* 26 bits x, 26 bits z, 12 bits y in one long. */
    private static long pack(int x, int y, int z) {
        // X and z keep 26 bits, covering -33554432 to 33554431, and y keeps 12 bits, covering
        // -2048 to 2047. Values outside wrap and can match the wrong block.
        return ((long) (x & 0x3FFFFFF) << 38) | (y & 0xFFFL) | ((long) (z & 0x3FFFFFF) << 12);
    }

    private static int unpackX(long p) {
        // The arithmetic right shift sign-extends the top 26 bits back to x.
        return (int) (p << 0 >> 38);
    }

    private static int unpackY(long p) {
        // Shifting y to the top and back sign-extends its 12 bits.
        return (int) (p << 52 >> 52);
    }

    private static int unpackZ(long p) {
        return (int) (p << 26 >> 38);
    }
}
