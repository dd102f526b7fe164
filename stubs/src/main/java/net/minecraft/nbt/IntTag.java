/* Stand-in for Minecraft 1.21.1's net.minecraft.nbt.IntTag: an immutable int NBT value. */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class IntTag extends NumericTag {
    private final int data;

    IntTag(final int data) {
        this.data = data;
    }

    /**
     * Always allocates a new tag, whereas Minecraft's IntTag hands out shared cached instances for
     * small values, so identity comparisons differ.
     */
    public static IntTag valueOf(final int data) { return new IntTag(data); }

    @Override public byte getId() { return TAG_INT; }
    @Override public IntTag copy() { return this; }
    @Override public void write(final DataOutput out) throws IOException { out.writeInt(data); }
    @Override public long getAsLong() { return (long) data; }
    @Override public int getAsInt() { return data; }
    @Override public short getAsShort() { return (short) data; }
    @Override public byte getAsByte() { return (byte) data; }
    @Override public double getAsDouble() { return data; }
    @Override public float getAsFloat() { return (float) data; }
    @Override public Number getAsNumber() { return data; }
    @Override public String toString() { return String.valueOf(data); }
}
