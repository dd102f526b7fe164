/* Stand-in for Minecraft 1.21.1's net.minecraft.nbt.StringTag: an immutable string NBT value. */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Objects;

public class StringTag implements Tag {
    private final String data;

    private StringTag(final String data) {
        this.data = Objects.requireNonNull(data, "Null string not allowed");
    }

    public static StringTag valueOf(final String data) { return new StringTag(data); }

    @Override public byte getId() { return TAG_STRING; }
    @Override public StringTag copy() { return this; }
    @Override public void write(final DataOutput out) throws IOException { out.writeUTF(data); }
    @Override public String getAsString() { return data; }

    @Override public boolean equals(final Object o) { return this == o || o instanceof StringTag s && s.data.equals(data); }
    @Override public int hashCode() { return data.hashCode(); }

    @Override
    public String toString() {
        // Always uses double quotes, printing a"b as "a\"b", whereas Minecraft's StringTag
        // switches to single quotes there and prints 'a"b'.
        return '"' + data.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
