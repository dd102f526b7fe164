/* Stand-in for Minecraft 1.21.1's net.minecraft.nbt.DoubleTag: an immutable double NBT value. */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class DoubleTag extends NumericTag {
    private final double data;

    DoubleTag(final double data) {
        this.data = data;
    }

    public static DoubleTag valueOf(final double data) { return new DoubleTag(data); }

    @Override public byte getId() { return TAG_DOUBLE; }
    @Override public DoubleTag copy() { return this; }
    @Override public void write(final DataOutput out) throws IOException { out.writeDouble(data); }
    /**
     * Casts truncate toward zero, so -1.5 gives -1; Minecraft's DoubleTag floors its integer
     * getters, giving -2.
     */
    @Override public long getAsLong() { return (long) data; }
    @Override public int getAsInt() { return (int) data; }
    @Override public short getAsShort() { return (short) data; }
    @Override public byte getAsByte() { return (byte) data; }
    @Override public double getAsDouble() { return data; }
    @Override public float getAsFloat() { return (float) data; }
    @Override public Number getAsNumber() { return data; }
    @Override public String toString() { return data + "d"; }
}
