// Stand-in for Minecraft's net.minecraft.nbt.FloatTag: only what this project calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class FloatTag extends NumericTag {
    private final float data;

    FloatTag(float data) { this.data = data; }

    public static FloatTag valueOf(float data) { return new FloatTag(data); }

    @Override
    public byte getId() { return 5; }

    @Override
    public FloatTag copy() { return this; }

    @Override
    public void write(DataOutput out) throws IOException { out.writeFloat(data); }

    @Override
    public long getAsLong() { return (long) data; }

    /**
     * Casting truncates, so -1.5f gives -1; Minecraft floors in the int, short and byte getters,
     * giving -2.
     */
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
    public String toString() { return data + "f"; }
}
