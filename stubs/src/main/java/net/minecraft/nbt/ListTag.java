/* Stand-in for Minecraft 1.21.1's net.minecraft.nbt.ListTag: a mutable list of NBT values that all share one type; typed getters return defaults on a mismatch. */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;
    private byte type;

    public ListTag() {
        this(new ArrayList<>(), TAG_END);
    }

    ListTag(final List<Tag> list, final byte type) {
        this.list = list;
        this.type = type;
    }

    @Override public byte getId() { return TAG_LIST; }

    /** The type of the elements, TAG_END while the list is empty. */
    public int getElementType() { return type; }

    @Override public int size() { return list.size(); }
    @Override public boolean isEmpty() { return list.isEmpty(); }
    @Override public Tag get(final int i) { return list.get(i); }

    @Override
    public Tag set(final int i, final Tag tag) {
        check(tag);
        return list.set(i, tag);
    }

    @Override
    public void add(final int i, final Tag tag) {
        check(tag);
        list.add(i, tag);
    }

    @Override
    public Tag remove(final int i) {
        final Tag t = list.remove(i);
        if (list.isEmpty()) type = TAG_END;
        return t;
    }

    @Override
    public void clear() {
        list.clear();
        type = TAG_END;
    }

    /** Adds if the type fits, returning false instead of throwing when it does not. */
    public boolean addTag(final int i, final Tag tag) {
        if (!fits(tag)) return false;
        add(i, tag);
        return true;
    }

    private boolean fits(final Tag tag) {
        return tag.getId() != TAG_END && (type == TAG_END || type == tag.getId());
    }

    private void check(final Tag tag) {
        // Throws IllegalArgumentException for add and set, whereas Minecraft's ListTag reports a
        // type mismatch with UnsupportedOperationException.
        if (!fits(tag)) throw new IllegalArgumentException("Trying to add tag of type " + tag.getId() + " to list of " + type);
        type = tag.getId();
    }

    public CompoundTag getCompound(final int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public ListTag getList(final int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof ListTag l ? l : new ListTag();
    }

    public short getShort(final int i) { return i >= 0 && i < list.size() && list.get(i) instanceof ShortTag t ? t.getAsShort() : 0; }
    public int getInt(final int i) { return i >= 0 && i < list.size() && list.get(i) instanceof IntTag t ? t.getAsInt() : 0; }
    public float getFloat(final int i) { return i >= 0 && i < list.size() && list.get(i) instanceof FloatTag t ? t.getAsFloat() : 0.0F; }
    public double getDouble(final int i) { return i >= 0 && i < list.size() && list.get(i) instanceof DoubleTag t ? t.getAsDouble() : 0.0; }

    public int[] getIntArray(final int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof IntArrayTag t ? t.getAsIntArray() : new int[0];
    }

    public long[] getLongArray(final int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof LongArrayTag t ? t.getAsLongArray() : new long[0];
    }

    public String getString(final int i) {
        if (i < 0 || i >= list.size()) return "";
        final Tag t = list.get(i);
        return t instanceof StringTag ? t.getAsString() : t.toString();
    }

    @Override
    public ListTag copy() {
        final List<Tag> out = new ArrayList<>(list.size());
        for (final Tag t : list) out.add(t.copy());
        return new ListTag(out, type);
    }

    @Override
    public void write(final DataOutput out) throws IOException {
        out.writeByte(type);
        out.writeInt(list.size());
        for (final Tag t : list) t.write(out);
    }

    @Override public boolean equals(final Object o) { return this == o || o instanceof ListTag l && l.list.equals(list); }
    @Override public int hashCode() { return list.hashCode(); }
    /**
     * Joins elements with a comma and a space, giving [1, 2], whereas Minecraft's ListTag prints
     * SNBT with no spaces, [1,2], and quotes strings in its own style.
     */
    @Override public String toString() { return list.toString(); }
}
