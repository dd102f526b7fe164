/* Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.vertex.ByteBufferBuilder: a growable block of real native
   memory (LWJGL MemoryUtil, allocated on first reserve); reserve hands out addresses, build wraps what was written
   since the last build. */
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.system.MemoryUtil;

public class ByteBufferBuilder implements AutoCloseable {
    private long pointer;
    private int capacity;
    private int writeOffset;
    private int nextResultOffset;

    public ByteBufferBuilder(int capacity) {
        this.capacity = Math.max(capacity, 1);
    }

    public long reserve(int bytes) {
        int at = writeOffset;
        int end = at + bytes;
        if (pointer == 0L || end > capacity) {
            int grown = pointer == 0L ? Math.max(end, capacity) : Math.max(end, capacity * 2);
            long moved = MemoryUtil.nmemRealloc(pointer, grown);
            if (moved == 0L) throw new OutOfMemoryError("Failed to resize to " + grown + " bytes");
            pointer = moved;
            capacity = grown;
        }
        writeOffset = end;
        return pointer + at;
    }

    @Nullable
    public Result build() {
        int from = nextResultOffset;
        int size = writeOffset - from;
        if (size == 0) return null;
        nextResultOffset = writeOffset;
        return new Result(from, size);
    }

    public void clear() {
        writeOffset = 0;
        nextResultOffset = 0;
    }

    public void discard() {
        clear();
    }

    @Override
    public void close() {
        if (pointer != 0L) {
            MemoryUtil.nmemFree(pointer);
            pointer = 0L;
        }
    }

    public class Result implements AutoCloseable {
        private final int offset;
        private final int capacity;

        Result(int offset, int capacity) {
            this.offset = offset;
            this.capacity = capacity;
        }

        public ByteBuffer byteBuffer() {
            return MemoryUtil.memByteBuffer(pointer + offset, capacity);
        }

        /**
         * Closing a result does nothing here; the real one hands its bytes back to the builder for
         * reuse when it is the latest result.
         */
        @Override
        public void close() {
        }
    }
}
