/* Stand-in for Minecraft 1.21.1's net.minecraft.nbt.IntArrayTag: a int[] NBT value (held by reference, copied by copy()). */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class IntArrayTag implements Tag {
    private final int[] data;

    public IntArrayTag(final int[] data) {
        this.data = data;
    }

    public int[] getAsIntArray() { return data; }

    public int size() { return data.length; }

    @Override public byte getId() { return TAG_INT_ARRAY; }
    @Override public IntArrayTag copy() { return new IntArrayTag(data.clone()); }

    @Override
    public void write(final DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (final int v : data) out.writeInt(v);
    }

    @Override public boolean equals(final Object o) { return this == o || o instanceof IntArrayTag t && Arrays.equals(t.data, data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
    /**
     * Prints [1, 2], where Minecraft's IntArrayTag prints the SNBT form [I;1,2].
     */
    @Override public String toString() { return Arrays.toString(data); }
}
