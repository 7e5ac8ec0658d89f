// Stand-in for Minecraft's net.minecraft.nbt.LongArrayTag: only what this project calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * sizeInBytes is not overridden, so it gives the Tag default of 8 whatever the length, unlike
 * Minecraft's 24 plus 8 per element.
 */
public class LongArrayTag implements Tag {
    private long[] data;

    public LongArrayTag(long[] data) { this.data = data; }

    public LongArrayTag(java.util.List<? extends Number> values) {
        this.data = new long[values.size()];
        for (int i = 0; i < data.length; i++) data[i] = values.get(i).longValue();
    }

    @Override
    public byte getId() { return 12; }

    @Override
    public LongArrayTag copy() { return new LongArrayTag(data.clone()); }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (long v : data) out.writeLong(v);
    }

    public long[] getAsLongArray() { return data; }

    public int size() { return data.length; }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[L;");
        for (int i = 0; i < data.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(data[i]).append("L");
        }
        return sb.append(']').toString();
    }

    @Override
    public boolean equals(Object o) { return o instanceof LongArrayTag t && Arrays.equals(t.data, data); }

    @Override
    public int hashCode() { return Arrays.hashCode(data); }
}
