/* Stand-in for Minecraft 1.21.1's net.minecraft.nbt.ByteArrayTag: a byte[] NBT value (held by reference, copied by copy()). */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class ByteArrayTag implements Tag {
    private final byte[] data;

    public ByteArrayTag(final byte[] data) {
        this.data = data;
    }

    public byte[] getAsByteArray() { return data; }

    public int size() { return data.length; }

    @Override public byte getId() { return TAG_BYTE_ARRAY; }
    @Override public ByteArrayTag copy() { return new ByteArrayTag(data.clone()); }

    @Override
    public void write(final DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (final byte v : data) out.writeByte(v);
    }

    @Override public boolean equals(final Object o) { return this == o || o instanceof ByteArrayTag t && Arrays.equals(t.data, data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
    /**
     * Prints like [1, 2], unlike Minecraft's SNBT form [B;1B,2B].
     */
    @Override public String toString() { return Arrays.toString(data); }
}
