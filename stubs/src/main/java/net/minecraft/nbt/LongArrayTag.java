/* Stand-in for Minecraft 1.21.1's net.minecraft.nbt.LongArrayTag: a long[] NBT value (held by reference, copied by copy()). */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class LongArrayTag implements Tag {
    private final long[] data;

    public LongArrayTag(final long[] data) {
        this.data = data;
    }

    public long[] getAsLongArray() { return data; }

    public int size() { return data.length; }

    @Override public byte getId() { return TAG_LONG_ARRAY; }
    @Override public LongArrayTag copy() { return new LongArrayTag(data.clone()); }

    @Override
    public void write(final DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (final long v : data) out.writeLong(v);
    }

    @Override public boolean equals(final Object o) { return this == o || o instanceof LongArrayTag t && Arrays.equals(t.data, data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
    /**
     * Prints [1, 2], where Minecraft's LongArrayTag prints SNBT such as [L;1L,2L].
     */
    @Override public String toString() { return Arrays.toString(data); }
}
