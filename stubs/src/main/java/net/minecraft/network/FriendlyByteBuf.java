/*
 * Stand-in for Minecraft 1.21.1's net.minecraft.network.FriendlyByteBuf: a wrapper over a netty ByteBuf that
 * delegates the plain ByteBuf calls (sharing the source's indexes) and adds real VarInt/VarLong, length-checked
 * UTF-8 strings, NBT (NbtIo's format), BlockPos, UUID, enum and collection encodings.
 */
package net.minecraft.network;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.IntFunction;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.EndTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.codec.StreamDecoder;
import net.minecraft.network.codec.StreamEncoder;

import org.jetbrains.annotations.Nullable;

/**
 * Minecraft's FriendlyByteBuf extends netty's ByteBuf, but this one only wraps it and offers just
 * the calls below, so it cannot be passed where a ByteBuf is expected.
 */
public class FriendlyByteBuf {
    public static final int DEFAULT_NBT_QUOTA = 2097152;
    public static final short MAX_STRING_LENGTH = Short.MAX_VALUE;
    private final ByteBuf source;

    public FriendlyByteBuf(final ByteBuf source) {
        this.source = source;
    }

    /** The netty buffer this wraps. */
    public ByteBuf unwrap() { return source; }

    // ---- VarInt / VarLong ----

    public static int getVarIntSize(final int v) {
        for (int i = 1; i < 5; i++) if ((v & -1 << i * 7) == 0) return i;
        return 5;
    }

    public FriendlyByteBuf writeVarInt(int v) {
        while ((v & ~0x7F) != 0) {
            source.writeByte(v & 0x7F | 0x80);
            v >>>= 7;
        }
        source.writeByte(v);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            final byte b = source.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IllegalStateException("VarInt too big");
    }

    public FriendlyByteBuf writeVarLong(long v) {
        while ((v & ~0x7FL) != 0) {
            source.writeByte((int) (v & 0x7F) | 0x80);
            v >>>= 7;
        }
        source.writeByte((int) v);
        return this;
    }

    public long readVarLong() {
        long value = 0;
        for (int shift = 0; shift < 70; shift += 7) {
            final byte b = source.readByte();
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IllegalStateException("VarLong too big");
    }

    // ---- strings ----

    public FriendlyByteBuf writeUtf(final String s) { return writeUtf(s, MAX_STRING_LENGTH); }

    public FriendlyByteBuf writeUtf(final String s, final int maxLength) {
        // Limits are reported with IllegalArgumentException, whereas Minecraft throws netty's
        // EncoderException for an oversized string.
        if (s.length() > maxLength) throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        final byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) throw new IllegalArgumentException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        writeVarInt(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    public String readUtf() { return readUtf(MAX_STRING_LENGTH); }

    public String readUtf(final int maxLength) {
        final int n = readVarInt();
        // These checks throw IllegalStateException, whereas Minecraft throws netty's
        // DecoderException for a bad string length.
        if (n > maxLength * 3) throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + n + " > " + maxLength * 3 + ")");
        if (n < 0) throw new IllegalStateException("The received encoded string buffer length is less than zero! Weird string!");
        if (n > source.readableBytes()) throw new IllegalStateException("Not enough bytes in buffer, expected " + n + ", but got " + source.readableBytes());
        final String s = source.toString(source.readerIndex(), n, StandardCharsets.UTF_8);
        source.readerIndex(source.readerIndex() + n);
        if (s.length() > maxLength) throw new IllegalStateException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
        return s;
    }

    // ---- NBT ----

    /** Writes the tag, or an end marker for null. */
    public FriendlyByteBuf writeNbt(@Nullable final Tag tag) {
        try {
            NbtIo.writeAnyTag(tag == null ? EndTag.INSTANCE : tag, new ByteBufOutputStream(source));
        } catch (final IOException e) {
            throw new IllegalStateException("Failed to write NBT", e);
        }
        return this;
    }

    /** Reads a compound written by writeNbt; null if null was written. */
    @Nullable
    public CompoundTag readNbt() {
        final Tag t = readNbt(NbtAccounter.create(DEFAULT_NBT_QUOTA));
        if (t == null || t instanceof CompoundTag) return (CompoundTag) t;
        throw new IllegalStateException("Not a compound tag: " + t);
    }

    @Nullable
    public Tag readNbt(final NbtAccounter accounter) {
        try {
            final Tag t = NbtIo.readAnyTag(new ByteBufInputStream(source), accounter);
            return t.getId() == Tag.TAG_END ? null : t;
        } catch (final IOException e) {
            throw new IllegalStateException("Failed to read NBT", e);
        }
    }

    // ---- other encodings ----

    public FriendlyByteBuf writeBlockPos(final BlockPos pos) {
        source.writeLong(pos.asLong());
        return this;
    }

    public BlockPos readBlockPos() { return BlockPos.of(source.readLong()); }

    public FriendlyByteBuf writeUUID(final UUID id) {
        source.writeLong(id.getMostSignificantBits());
        source.writeLong(id.getLeastSignificantBits());
        return this;
    }

    public UUID readUUID() { return new UUID(source.readLong(), source.readLong()); }

    public FriendlyByteBuf writeEnum(final Enum<?> value) { return writeVarInt(value.ordinal()); }

    public <T extends Enum<T>> T readEnum(final Class<T> type) { return type.getEnumConstants()[readVarInt()]; }

    public FriendlyByteBuf writeByteArray(final byte[] bytes) {
        writeVarInt(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    public byte[] readByteArray() {
        final int n = readVarInt();
        if (n < 0 || n > source.readableBytes()) throw new IllegalStateException("ByteArray with size " + n + " is bigger than allowed");
        final byte[] b = new byte[n];
        source.readBytes(b);
        return b;
    }

    public <T> void writeCollection(final Collection<T> items, final StreamEncoder<? super FriendlyByteBuf, T> writer) {
        writeVarInt(items.size());
        for (final T t : items) writer.encode(this, t);
    }

    public <T, C extends Collection<T>> C readCollection(final IntFunction<C> factory, final StreamDecoder<? super FriendlyByteBuf, T> reader) {
        final int n = readVarInt();
        final C out = factory.apply(n);
        for (int i = 0; i < n; i++) out.add(reader.decode(this));
        return out;
    }

    public <T> List<T> readList(final StreamDecoder<? super FriendlyByteBuf, T> reader) { return readCollection(ArrayList::new, reader); }

    // ---- delegated ByteBuf calls ----

    public boolean readBoolean() { return source.readBoolean(); }
    public FriendlyByteBuf writeBoolean(final boolean v) { source.writeBoolean(v); return this; }
    public byte readByte() { return source.readByte(); }
    public short readUnsignedByte() { return source.readUnsignedByte(); }
    public FriendlyByteBuf writeByte(final int v) { source.writeByte(v); return this; }
    public short readShort() { return source.readShort(); }
    public FriendlyByteBuf writeShort(final int v) { source.writeShort(v); return this; }
    public int readInt() { return source.readInt(); }
    public FriendlyByteBuf writeInt(final int v) { source.writeInt(v); return this; }
    public long readLong() { return source.readLong(); }
    public FriendlyByteBuf writeLong(final long v) { source.writeLong(v); return this; }
    public float readFloat() { return source.readFloat(); }
    public FriendlyByteBuf writeFloat(final float v) { source.writeFloat(v); return this; }
    public double readDouble() { return source.readDouble(); }
    public FriendlyByteBuf writeDouble(final double v) { source.writeDouble(v); return this; }
    public FriendlyByteBuf readBytes(final byte[] dst) { source.readBytes(dst); return this; }
    public FriendlyByteBuf writeBytes(final byte[] src) { source.writeBytes(src); return this; }
    public FriendlyByteBuf writeBytes(final ByteBuf src) { source.writeBytes(src); return this; }
    public FriendlyByteBuf writeBytes(final ByteBuf src, final int index, final int length) { source.writeBytes(src, index, length); return this; }

    /** Copies length bytes from another FriendlyByteBuf's source, starting at index, without moving its reader index. */
    public FriendlyByteBuf writeBytes(final FriendlyByteBuf src, final int index, final int length) {
        source.writeBytes(src.source, index, length);
        return this;
    }

    public int readableBytes() { return source.readableBytes(); }
    public int writableBytes() { return source.writableBytes(); }
    public boolean isReadable() { return source.isReadable(); }
    public int readerIndex() { return source.readerIndex(); }
    public FriendlyByteBuf readerIndex(final int i) { source.readerIndex(i); return this; }
    public int writerIndex() { return source.writerIndex(); }
    public FriendlyByteBuf writerIndex(final int i) { source.writerIndex(i); return this; }
    public FriendlyByteBuf clear() { source.clear(); return this; }
    public boolean release() { return source.release(); }
}
