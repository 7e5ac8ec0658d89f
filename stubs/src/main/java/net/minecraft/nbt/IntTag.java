// Stand-in for Minecraft's net.minecraft.nbt.IntTag: only what this project calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class IntTag extends NumericTag {
    private final int data;

    IntTag(int data) { this.data = data; }

    /**
     * Always builds a new tag; Minecraft returns cached tags for values from -128 to 1024.
     */
    public static IntTag valueOf(int data) { return new IntTag(data); }

    @Override
    public byte getId() { return 3; }

    @Override
    public IntTag copy() { return this; }

    @Override
    public void write(DataOutput out) throws IOException { out.writeInt(data); }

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
    public String toString() { return data + ""; }
}
