/*
 * Stand-in for Minecraft 1.21.1's net.minecraft.nbt.NbtIo: reads and writes NBT in the stand-in's own binary
 * format (a type byte, then the payload; compounds as a count of key/type/payload entries, lists as element type,
 * count and payloads), GZIP-compressed in the *Compressed methods.
 */
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private static final int MAX_DEPTH = 512;

    private NbtIo() {
    }

    /**
     * Minecraft's NbtIo closes the stream passed in after writing, while this version only
     * finishes the GZIP data and flushes.
     */
    public static void writeCompressed(final CompoundTag tag, final OutputStream out) throws IOException {
        // The caller's stream is flushed but left open.
        final GZIPOutputStream gz = new GZIPOutputStream(new BufferedOutputStream(out));
        final DataOutputStream data = new DataOutputStream(gz);
        write(tag, data);
        data.flush();
        gz.finish();
        gz.flush();
    }

    public static void writeCompressed(final CompoundTag tag, final Path file) throws IOException {
        try (OutputStream out = Files.newOutputStream(file)) {
            writeCompressed(tag, out);
        }
    }

    /**
     * The given stream is not closed here, whereas Minecraft's NbtIo closes it after reading.
     */
    public static CompoundTag readCompressed(final InputStream in, final NbtAccounter accounter) throws IOException {
        final DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)));
        return read(data, accounter);
    }

    public static CompoundTag readCompressed(final Path file, final NbtAccounter accounter) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            return readCompressed(in, accounter);
        }
    }

    /**
     * No root name is written, whereas Minecraft's NbtIo.write puts an empty name string between
     * the id and the payload, so data written by one cannot be read by the other.
     */
    public static void write(final CompoundTag tag, final DataOutput out) throws IOException { writeAnyTag(tag, out); }

    public static CompoundTag read(final DataInput in) throws IOException { return read(in, NbtAccounter.unlimitedHeap()); }

    public static CompoundTag read(final DataInput in, final NbtAccounter accounter) throws IOException {
        if (readAnyTag(in, accounter) instanceof CompoundTag c) return c;
        throw new IOException("Root tag must be a named compound tag");
    }

    public static void writeAnyTag(final Tag tag, final DataOutput out) throws IOException {
        out.writeByte(tag.getId());
        if (tag.getId() != Tag.TAG_END) tag.write(out);
    }

    /** Reads one tag written by writeAnyTag; a TAG_END id yields an EndTag. */
    public static Tag readAnyTag(final DataInput in, final NbtAccounter accounter) throws IOException {
        final byte id = in.readByte();
        return id == Tag.TAG_END ? EndTag.INSTANCE : readPayload(id, in, accounter, 0);
    }

    private static Tag readPayload(final byte id, final DataInput in, final NbtAccounter acc, final int depth) throws IOException {
        if (depth > MAX_DEPTH) throw new IOException("Tried to read NBT tag with too high complexity, depth > " + MAX_DEPTH);
        switch (id) {
            case Tag.TAG_BYTE: acc.accountBytes(9); return ByteTag.valueOf(in.readByte());
            case Tag.TAG_SHORT: acc.accountBytes(10); return ShortTag.valueOf(in.readShort());
            case Tag.TAG_INT: acc.accountBytes(12); return IntTag.valueOf(in.readInt());
            case Tag.TAG_LONG: acc.accountBytes(16); return LongTag.valueOf(in.readLong());
            case Tag.TAG_FLOAT: acc.accountBytes(12); return FloatTag.valueOf(in.readFloat());
            case Tag.TAG_DOUBLE: acc.accountBytes(16); return DoubleTag.valueOf(in.readDouble());
            case Tag.TAG_STRING: {
                final String s = in.readUTF();
                acc.accountBytes(36 + 2L * s.length());
                return StringTag.valueOf(s);
            }
            case Tag.TAG_BYTE_ARRAY: {
                final int n = length(in, acc, 1);
                final byte[] a = new byte[n];
                in.readFully(a);
                return new ByteArrayTag(a);
            }
            case Tag.TAG_INT_ARRAY: {
                final int n = length(in, acc, 4);
                final int[] a = new int[n];
                for (int i = 0; i < n; i++) a[i] = in.readInt();
                return new IntArrayTag(a);
            }
            case Tag.TAG_LONG_ARRAY: {
                final int n = length(in, acc, 8);
                final long[] a = new long[n];
                for (int i = 0; i < n; i++) a[i] = in.readLong();
                return new LongArrayTag(a);
            }
            case Tag.TAG_LIST: {
                final byte type = in.readByte();
                final int n = length(in, acc, 4);
                final List<Tag> list = new ArrayList<>(n);
                for (int i = 0; i < n; i++) list.add(readPayload(type, in, acc, depth + 1));
                return new ListTag(list, n == 0 ? Tag.TAG_END : type);
            }
            case Tag.TAG_COMPOUND: {
                final int n = length(in, acc, 36);
                final Map<String, Tag> map = new HashMap<>();
                for (int i = 0; i < n; i++) {
                    final String key = in.readUTF();
                    final byte type = in.readByte();
                    map.put(key, readPayload(type, in, acc, depth + 1));
                }
                return new CompoundTag(map);
            }
            default:
                throw new IOException("Invalid tag id: " + id);
        }
    }

    private static int length(final DataInput in, final NbtAccounter acc, final int each) throws IOException {
        final int n = in.readInt();
        if (n < 0) throw new IOException("Negative NBT length " + n);
        acc.accountBytes(24L + (long) each * n);
        return n;
    }
}
