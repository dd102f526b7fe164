/* Stand-in for Minecraft 1.21.1's net.minecraft.nbt.ShortTag: an immutable short NBT value. */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ShortTag extends NumericTag {
    private final short data;

    ShortTag(final short data) {
        this.data = data;
    }

    /**
     * Always allocates a new tag, whereas Minecraft's ShortTag hands out shared cached instances
     * for small values, so identity comparisons differ.
     */
    public static ShortTag valueOf(final short data) { return new ShortTag(data); }

    @Override public byte getId() { return TAG_SHORT; }
    @Override public ShortTag copy() { return this; }
    @Override public void write(final DataOutput out) throws IOException { out.writeShort(data); }
    @Override public long getAsLong() { return (long) data; }
    @Override public int getAsInt() { return (int) data; }
    @Override public short getAsShort() { return data; }
    @Override public byte getAsByte() { return (byte) data; }
    @Override public double getAsDouble() { return data; }
    @Override public float getAsFloat() { return (float) data; }
    @Override public Number getAsNumber() { return data; }
    @Override public String toString() { return data + "s"; }
}
