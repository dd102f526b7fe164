/* Stand-in for Minecraft 1.21.1's net.minecraft.nbt.CompoundTag: a mutable string-keyed map of NBT values; typed getters return 0 / "" / empty values when a key is missing or of another type. */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public class CompoundTag implements Tag {
    private final Map<String, Tag> tags;

    public CompoundTag() {
        this(new HashMap<>());
    }

    CompoundTag(final Map<String, Tag> tags) {
        this.tags = tags;
    }

    @Override public byte getId() { return TAG_COMPOUND; }

    public Set<String> getAllKeys() { return tags.keySet(); }
    public int size() { return tags.size(); }
    public boolean isEmpty() { return tags.isEmpty(); }

    @Nullable public Tag put(final String key, final Tag value) { return tags.put(key, value); }
    public void putByte(final String key, final byte v) { tags.put(key, ByteTag.valueOf(v)); }
    public void putShort(final String key, final short v) { tags.put(key, ShortTag.valueOf(v)); }
    public void putInt(final String key, final int v) { tags.put(key, IntTag.valueOf(v)); }
    public void putLong(final String key, final long v) { tags.put(key, LongTag.valueOf(v)); }
    public void putFloat(final String key, final float v) { tags.put(key, FloatTag.valueOf(v)); }
    public void putDouble(final String key, final double v) { tags.put(key, DoubleTag.valueOf(v)); }
    public void putString(final String key, final String v) { tags.put(key, StringTag.valueOf(v)); }
    public void putBoolean(final String key, final boolean v) { tags.put(key, ByteTag.valueOf(v)); }
    public void putByteArray(final String key, final byte[] v) { tags.put(key, new ByteArrayTag(v)); }
    public void putIntArray(final String key, final int[] v) { tags.put(key, new IntArrayTag(v)); }
    public void putLongArray(final String key, final long[] v) { tags.put(key, new LongArrayTag(v)); }
    public void putUUID(final String key, final UUID id) { tags.put(key, NbtUtils.createUUID(id)); }

    @Nullable public Tag get(final String key) { return tags.get(key); }

    public byte getTagType(final String key) {
        final Tag t = tags.get(key);
        return t == null ? TAG_END : t.getId();
    }

    public boolean contains(final String key) { return tags.containsKey(key); }

    /** True if the key holds a tag of the given type; TAG_ANY_NUMERIC matches every number type. */
    public boolean contains(final String key, final int type) {
        final int id = getTagType(key);
        return id == type || type == TAG_ANY_NUMERIC && id >= TAG_BYTE && id <= TAG_DOUBLE;
    }

    public boolean hasUUID(final String key) {
        return tags.get(key) instanceof IntArrayTag a && a.size() == 4;
    }

    public UUID getUUID(final String key) { return NbtUtils.loadUUID(tags.get(key)); }

    private NumericTag number(final String key) { return tags.get(key) instanceof NumericTag n ? n : null; }

    public byte getByte(final String key) { final NumericTag n = number(key); return n == null ? 0 : n.getAsByte(); }
    public short getShort(final String key) { final NumericTag n = number(key); return n == null ? 0 : n.getAsShort(); }
    public int getInt(final String key) { final NumericTag n = number(key); return n == null ? 0 : n.getAsInt(); }
    public long getLong(final String key) { final NumericTag n = number(key); return n == null ? 0L : n.getAsLong(); }
    public float getFloat(final String key) { final NumericTag n = number(key); return n == null ? 0.0F : n.getAsFloat(); }
    public double getDouble(final String key) { final NumericTag n = number(key); return n == null ? 0.0 : n.getAsDouble(); }
    public boolean getBoolean(final String key) { return getByte(key) != 0; }

    public String getString(final String key) { return tags.get(key) instanceof StringTag s ? s.getAsString() : ""; }

    public byte[] getByteArray(final String key) { return tags.get(key) instanceof ByteArrayTag t ? t.getAsByteArray() : new byte[0]; }
    public int[] getIntArray(final String key) { return tags.get(key) instanceof IntArrayTag t ? t.getAsIntArray() : new int[0]; }
    public long[] getLongArray(final String key) { return tags.get(key) instanceof LongArrayTag t ? t.getAsLongArray() : new long[0]; }

    public CompoundTag getCompound(final String key) { return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag(); }

    /** The list under key if its elements have the given type (or it is empty); otherwise a new empty list. */
    public ListTag getList(final String key, final int type) {
        if (tags.get(key) instanceof ListTag l && (l.isEmpty() || l.getElementType() == type)) return l;
        return new ListTag();
    }

    public void remove(final String key) { tags.remove(key); }

    /** Copies every entry of other into this tag, merging nested compounds. */
    public CompoundTag merge(final CompoundTag other) {
        for (final Map.Entry<String, Tag> e : other.tags.entrySet()) {
            if (e.getValue() instanceof CompoundTag c && tags.get(e.getKey()) instanceof CompoundTag mine) {
                mine.merge(c);
            } else {
                tags.put(e.getKey(), e.getValue().copy());
            }
        }
        return this;
    }

    @Override
    public CompoundTag copy() {
        final Map<String, Tag> out = new HashMap<>();
        for (final Map.Entry<String, Tag> e : tags.entrySet()) out.put(e.getKey(), e.getValue().copy());
        return new CompoundTag(out);
    }

    @Override
    public void write(final DataOutput out) throws IOException {
        // Writes an int count, then for each entry the key, the type byte and the payload, unlike
        // Minecraft, which writes no count, puts the type byte before the key and closes the
        // compound with an end byte of 0.
        out.writeInt(tags.size());
        for (final Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeUTF(e.getKey());
            out.writeByte(e.getValue().getId());
            e.getValue().write(out);
        }
    }

    @Override public boolean equals(final Object o) { return this == o || o instanceof CompoundTag c && c.tags.equals(tags); }
    @Override public int hashCode() { return tags.hashCode(); }

    @Override
    public String toString() {
        // Prints entries in HashMap order with keys unquoted, unlike Minecraft's SNBT, which sorts
        // the keys and quotes those that need it.
        final StringBuilder b = new StringBuilder("{");
        for (final Map.Entry<String, Tag> e : tags.entrySet()) {
            if (b.length() > 1) b.append(',');
            b.append(e.getKey()).append(':').append(e.getValue());
        }
        return b.append('}').toString();
    }
}
