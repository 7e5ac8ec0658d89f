package net.lannefen.liberanimalium.body;

import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * A body's reported bone positions, as offsets from the body's position.
 *
 * @param tick    the tick the report was received at
 * @param offsets the decoded offsets, one per slot
 */
public record PartReport(long tick, Vec3[] offsets) {

    /** Quantises each point's offset from the body to millimetres, three shorts per point. */
    public static short[] encode(List<Vec3> localOffsets, Vec3 position) {
        short[] raw = new short[localOffsets.size() * 3];
        int i = 0;
        for (Vec3 offset : localOffsets) {
            // Stores each point's offset from position. Example: 1.2345 blocks becomes 1235 mm.
            raw[i++] = quantise(offset.x - position.x);
            raw[i++] = quantise(offset.y - position.y);
            raw[i++] = quantise(offset.z - position.z);
        }
        return raw;
    }

    private static short quantise(double blocks) {
        double mm = Math.round(blocks * BodyTuning.REPORT_SCALE);
        // Out-of-range offsets saturate at ±32767 mm instead of wrapping.
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, mm));
    }

    /** Back to blocks. A short array decodes to as many slots as it carries complete triples. */
    public static Vec3[] decode(short[] raw) {
        // One or two trailing shorts are ignored.
        Vec3[] out = new Vec3[raw.length / 3];
        for (int i = 0; i < out.length; i++) {
            out[i] = new Vec3(
                    raw[i * 3] / BodyTuning.REPORT_SCALE,
                    raw[i * 3 + 1] / BodyTuning.REPORT_SCALE,
                    raw[i * 3 + 2] / BodyTuning.REPORT_SCALE);
        }
        return out;
    }

    /**
     * Whether a raw array is well-formed and inside the reach bound: exactly {@code slots} complete
     * triples, every offset within {@link BodyTuning#REPORT_REACH_BLOCKS}.
     */
    public static boolean accept(short[] raw, int slots) {
        // A null array or the wrong length is rejected. With slots 0, only an empty array passes.
        if (raw == null || raw.length != slots * 3) return false;
        // Compared in squared millimetres, so no short needs dividing; the bound is 32000 mm.
        double reach = BodyTuning.REPORT_REACH_BLOCKS * BodyTuning.REPORT_SCALE;
        double reachSqr = reach * reach;
        for (int i = 0; i < raw.length; i += 3) {
            double x = raw[i], y = raw[i + 1], z = raw[i + 2];
            if (x * x + y * y + z * z > reachSqr) return false;
        }
        return true;
    }

    /** Whether the report is older than {@link BodyTuning#REPORT_STALE_TICKS}. */
    public boolean stale(long now) {
        // Example: a report received at tick 100 turns stale from tick 106.
        return now - this.tick > BodyTuning.REPORT_STALE_TICKS;
    }

    /** A slot's world position, given where the body is. */
    public Vec3 world(int slot, Vec3 position) {
        // slot must be below the number of decoded offsets.
        return position.add(this.offsets[slot]);
    }
}
