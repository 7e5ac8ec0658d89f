package net.lannefen.liberanimalium.render;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.lannefen.liberanimalium.anim.core.rig.BoneAxis;
import net.lannefen.liberanimalium.anim.core.rig.RigWrite;

/**
 * Per-animator blend bookkeeping over a shared rig.
 *
 * <p>Each channel remembers the value this animator last wrote and
 * the contribution it added, so a later blend starts from the value
 * without that contribution, and {@link #giveBack} can remove it
 * again where nothing else has written since.</p>
 *
 * <p>Memory layout: {@code [0..6)} last written values,
 * {@code [6..12)} own contributions.</p>
 */
final class BlendMemory {

    /** Slot order: the three rotations, then the three offsets. */
    static final BoneAxis[] CHANNELS = {BoneAxis.ROT_X, BoneAxis.ROT_Y,
            BoneAxis.ROT_Z, BoneAxis.POS_X, BoneAxis.POS_Y, BoneAxis.POS_Z};

    private final Map<String, float[]> channels = new HashMap<>();

    /**
     * Blends one channel toward {@code target} by {@code weight},
     * starting from the channel's value without this animator's
     * previous contribution, and writes the result through.
     */
    void blend(RigWrite write, String bone, int channel, double target, double weight) {
        BoneAxis axis = CHANNELS[channel];
        float[] mem = channels.computeIfAbsent(bone, key -> unset());
        float current = write.read(bone, axis);
        // When the channel still holds exactly what this animator last wrote, its previous share
        // is removed first. Otherwise another writer changed it, and the blend starts from the
        // current value. For mem 0.5, share 0.2, target 1 and weight 0.5: own 0.3, next 0.65, add
        // 0.15, new share 0.35.
        float own = (!Float.isNaN(mem[channel]) && current == mem[channel])
                ? current - mem[6 + channel] : current;
        float next = (float) (own + (target - own) * weight);
        write.add(bone, axis, next - current);
        // The value is read back rather than storing next, so the exact-equality test on the next
        // call matches what the rig actually holds.
        mem[channel] = write.read(bone, axis);
        mem[6 + channel] = mem[channel] - own;
    }

    /**
     * Removes the contributions added by {@link #blend}. A channel is
     * only touched while it still holds the last value this animator
     * wrote.
     */
    void giveBack(RigWrite write) {
        if (channels.isEmpty()) return;
        for (Map.Entry<String, float[]> e : channels.entrySet()) {
            float[] mem = e.getValue();
            for (int c = 0; c < 6; c++) {
                // Zero shares are skipped, as are channels rewritten by others since.
                if (!Float.isNaN(mem[c]) && mem[6 + c] != 0f
                        && write.read(e.getKey(), CHANNELS[c]) == mem[c]) {
                    write.add(e.getKey(), CHANNELS[c], -mem[6 + c]);
                }
            }
        }
        channels.clear();
    }

    private static float[] unset() {
        float[] mem = new float[12];
        // NaN marks a value that was never written. NaN equals nothing, so the first blend always
        // starts from the current value.
        Arrays.fill(mem, 0, 6, Float.NaN);
        return mem;
    }
}
