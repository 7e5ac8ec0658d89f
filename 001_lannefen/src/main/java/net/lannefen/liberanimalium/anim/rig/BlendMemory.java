package net.lannefen.liberanimalium.anim.rig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.lannefen.liberanimalium.anim.core.rig.BoneAxis;
import net.lannefen.liberanimalium.anim.core.rig.RigWrite;

/**
 * Remembers, per (bone, channel), the value last written and the delta added, so a write
 * can blend toward its target by a weight without compounding against its own previous
 * output. {@link #giveBack} removes the remembered deltas from channels that still hold
 * them.
 */
final class BlendMemory {
    /** The six blend-memory channels, in memory order — rotation first, then position. */
    static final BoneAxis[] CHANNELS = {BoneAxis.ROT_X, BoneAxis.ROT_Y, BoneAxis.ROT_Z,
            BoneAxis.POS_X, BoneAxis.POS_Y, BoneAxis.POS_Z};

    private final Map<String, float[]> channels = new HashMap<>();

    /**
     * Write channel {@code c} of {@code bone} toward {@code target} at {@code weight}
     * (0 = leave it, 1 = pin it). The base is the live value unless the channel still holds
     * what we last wrote, in which case our last delta is subtracted back out first.
     * Memory layout per bone: indices 0&ndash;5 hold the channel's last written value
     * ({@code NaN} = never blended here; see {@link #CHANNELS} for which slot is which
     * axis), indices 6&ndash;11 the delta we added.
     */
    void blend(RigWrite write, String bone, int c, double target, double weight) {
        BoneAxis axis = CHANNELS[c];
        float[] mem = channels.computeIfAbsent(bone, b -> unset());
        float cur = write.read(bone, axis);
        // If the channel still equals our last write, take our delta back out to get the pre-blend
        // base. Otherwise someone else changed it, and the live value is the base. Example: base
        // 10, target 20, weight 0.5 writes 15 with delta 5. Next call sees 15, recovers 10 and
        // writes 15 again, not 17.5.
        float base = (!Float.isNaN(mem[c]) && cur == mem[c]) ? cur - mem[6 + c] : cur;
        float value = (float) (base + (target - base) * weight);
        write.add(bone, axis, value - cur);
        // Store the value read back, not the computed one, so later equality tests compare against
        // what read() returns.
        mem[c] = write.read(bone, axis);
        mem[6 + c] = mem[c] - base;
    }

    /**
     * Remove what we last added from every channel that still holds our last write;
     * channels changed since keep their values. The memory is cleared afterwards.
     */
    void giveBack(RigWrite write) {
        if (channels.isEmpty()) return;
        for (Map.Entry<String, float[]> e : channels.entrySet()) {
            float[] mem = e.getValue();
            for (int c = 0; c < 6; c++) {
                // A zero delta leaves nothing to remove.
                if (!Float.isNaN(mem[c]) && mem[6 + c] != 0f
                        && write.read(e.getKey(), CHANNELS[c]) == mem[c]) {
                    write.add(e.getKey(), CHANNELS[c], -mem[6 + c]);
                }
            }
        }
        // After clearing, the next blend on any bone starts from the unset state.
        channels.clear();
    }

    private static float[] unset() {
        float[] mem = new float[12];
        // Only the value slots start as NaN; the delta slots start at 0.
        Arrays.fill(mem, 0, 6, Float.NaN);
        return mem;
    }
}
