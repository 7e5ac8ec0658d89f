// Stand-in for Minecraft's net.minecraft.nbt.ByteTag: only what this project calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ByteTag extends NumericTag {
    private final byte data;

    ByteTag(byte data) { this.data = data; }

    public static final ByteTag ZERO = new ByteTag((byte) 0);
    public static final ByteTag ONE = new ByteTag((byte) 1);

    /**
     * Builds a new tag on every call; Minecraft returns one cached tag per byte value, so
     * reference comparisons can differ.
     */
    public static ByteTag valueOf(byte data) { return new ByteTag(data); }

    public static ByteTag valueOf(boolean data) { return data ? ONE : ZERO; }

    @Override
    public byte getId() { return 1; }

    @Override
    public ByteTag copy() { return this; }

    @Override
    public void write(DataOutput out) throws IOException { out.writeByte(data); }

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
    public String toString() { return data + "b"; }
}
