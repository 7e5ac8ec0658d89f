// Stand-in for Minecraft's net.minecraft.nbt.ShortTag: only what this project calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ShortTag extends NumericTag {
    private final short data;

    ShortTag(short data) { this.data = data; }

    /**
     * Always builds a new tag, while Minecraft hands back cached instances for small values, so
     * compare with equals, not ==.
     */
    public static ShortTag valueOf(short data) { return new ShortTag(data); }

    @Override
    public byte getId() { return 2; }

    @Override
    public ShortTag copy() { return this; }

    @Override
    public void write(DataOutput out) throws IOException { out.writeShort(data); }

    @Override
    public long getAsLong() { return (long) data; }

    @Override
    public int getAsInt() { return (int) data; }

    @Override
    public short getAsShort() { return (short) data; }

    @Override
    public byte getAsByte() { return (byte) data; }

    @Override
    public double getAsDouble() { return data; }

    @Override
    public float getAsFloat() { return (float) data; }

    @Override
    public Number getAsNumber() { return data; }

    @Override
    public String toString() { return data + "s"; }
}
