/*
 * Collects vertices as raw bytes in a growable off-heap block and turns each batch into a
 * MeshData. Callers reserve space with take, write fields through f and i using the packing
 * helpers, then call mesh, which copies the bytes into a reused ByteBufferBuilder and rewinds the
 * cursor. base, at and end are absolute addresses, so any address handed out is valid only until
 * the next growth, because memRealloc may move the block.
 */
package com.ixrebex.vettura.client.render;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.nio.ByteBuffer;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.system.MemoryUtil;

// "就地"顶点攒批器。
// 顶点内容直接用 putFloat / putInt 写进一块本地堆外内存,不经过 VertexConsumer 的逐字段调用;
// mesh(...) 时用 memCopy 整块拷进 ByteBufferBuilder 申请的缓冲,封成 MeshData,并把游标归零。
//
// 本地内存只增不缩(每批复用)。
public final class FastVertices {
    private ByteBuffer buffer;
    /**
     * base is the block start, at the write cursor and end one past the last usable byte; bytes()
     * is at - base.
     */
    private long base;
    private long at;
    private long end;

    private ByteBufferBuilder meshBytes;
    private ByteBufferBuilder indexBytes;

    public FastVertices(int bytes) {
        buffer = MemoryUtil.memAlloc(bytes);
        base = at = MemoryUtil.memAddress(buffer);
        end = base + bytes;
    }

    /** 把游标归零(下一批从头攒)。 */
    public void reset() {
        at = base;
    }

    public int bytes() {
        return (int) (at - base);
    }

    /** 把已写内容截到前 count 字节(不会向后延长)。 */
    public void truncate(int count) {
        // A larger count leaves the size unchanged, so this only ever drops the tail.
        at = base + Math.min(count, bytes());
    }

    /** 从起点算第 offset 字节处的地址(写 i 号顶点就是 address(i * vertexStride))。 */
    public long address(int offset) {
        return base + offset;
    }

    /** 确保还能容纳 size 字节,返回要写入的起始地址。容量不够就翻倍增长。 */
    public long take(int size) {
        // Example: with capacity 1024, 1000 bytes used and take(100), the block grows to max(2048,
        // 1100) = 2048 bytes and keeps the first 1000.
        if (at + size > end) grow(size);
        long p = at;
        at += size;
        return p;
    }

    private void grow(int extra) {
        int used = bytes();
        int size = Math.max(buffer.capacity() * 2, used + extra);
        buffer = MemoryUtil.memRealloc(buffer, size);
        // All three addresses are rebuilt from the possibly moved block, keeping the used byte
        // count.
        base = MemoryUtil.memAddress(buffer);
        at = base + used;
        end = base + size;
    }

    /**
     * 把本地内容拷进 ByteBufferBuilder 并封成一块 MeshData,随后游标归零。
     * 没有完整顶点时返回 null。sorting 非空时按它给四边形索引排序。
     */
    @Nullable
    public MeshData mesh(VertexFormat format, VertexFormat.Mode mode, @Nullable VertexSorting sorting) {
        int size = bytes();
        // Integer division, so only whole vertices are counted.
        int vertices = size / format.getVertexSize();
        // Rewinding before the early returns means every call starts a new batch, even when
        // nothing is built; the old bytes stay in place for the copy below.
        reset();
        if (vertices == 0) return null;
        if (meshBytes == null) meshBytes = new ByteBufferBuilder(Math.max(size, 64 * 1024));
        MemoryUtil.memCopy(base, meshBytes.reserve(size), size);

        ByteBufferBuilder.Result result = meshBytes.build();
        if (result == null) return null;
        MeshData mesh = new MeshData(result, new MeshData.DrawState(format, vertices,
                mode.indexCount(vertices), mode, VertexFormat.IndexType.least(vertices)));
        // 需要排序时(如半透明组)把排好的索引写进独立的 index 缓冲。
        if (sorting != null) {
            if (indexBytes == null) indexBytes = new ByteBufferBuilder(4096);
            mesh.sortQuads(indexBytes, sorting);
        }
        return mesh;
    }

    // ---- 顶点字段原语 ----

    public static int rgba(int r, int g, int b, int a) {
        // Red goes in the lowest byte: rgba(255, 0, 0, 255) is 0xFF0000FF.
        return (r & 0xFF) | ((g & 0xFF) << 8) | ((b & 0xFF) << 16) | ((a & 0xFF) << 24);
    }

    /** 两个 16 位值打包进一个 int(低 16 位 u,高 16 位 v)。 */
    public static int shorts(int u, int v) {
        // Example: shorts(1, 2) is 0x00020001.
        return (u & 0xFFFF) | ((v & 0xFFFF) << 16);
    }

    /** 归一化法线按有符号字节打包(-127~127)。 */
    public static int normal(float x, float y, float z) {
        return toNormalByte(x) | (toNormalByte(y) << 8) | (toNormalByte(z) << 16);
    }

    private static int toNormalByte(float v) {
        // Clamps, scales and truncates toward zero, then keeps the two's-complement byte: -1 gives
        // -127, stored as 0x81, and 0.5 gives 63; the fourth byte of normal() stays zero.
        return ((int) (Math.max(-1.0f, Math.min(1.0f, v)) * 127.0f)) & 0xFF;
    }

    public static void f(long address, float v) {
        MemoryUtil.memPutFloat(address, v);
    }

    public static void i(long address, int v) {
        MemoryUtil.memPutInt(address, v);
    }
}
