/*
 * Stand-in for the Vextris mesh library's com.ixrebex.vextris.client.GpuGeometry: geometry written
 * off-thread, uploaded once and drawn many times. Here write() really records the vertices into
 * a BufferBuilder, and upload() takes over the built MeshData instead of making a GPU buffer;
 * draw() only counts draws and groups for stats(). The epoch never changes, as there is no GL
 * context to lose.
 */
package com.ixrebex.vextris.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import net.minecraft.client.renderer.RenderType;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

public final class GpuGeometry {
    private static final long EPOCH = 1L;
    private static final AtomicLong DRAWS = new AtomicLong();
    private static final AtomicLong GROUPS = new AtomicLong();
    /** Open batches on the render thread, and the render type of the batch's last draw. */
    private static int batches;
    private static RenderType batchType;

    private final long epoch;
    private @Nullable ByteBufferBuilder bytes;
    private @Nullable MeshData mesh;
    private boolean closed;

    private GpuGeometry(Written from, Options options) {
        this.epoch = from.epoch;
        this.bytes = from.bytes;
        this.mesh = from.mesh;
        from.bytes = null;
        from.mesh = null;
    }

    /** The current context epoch; geometry written under another one is stale. */
    public static long epoch() {
        return EPOCH;
    }

    /** Runs {@code writer} into a fresh BufferBuilder; safe off the render thread. */
    public static Written write(VertexFormat.Mode mode, VertexFormat format, long epoch, Consumer<VertexConsumer> writer) {
        ByteBufferBuilder bytes = new ByteBufferBuilder(16384);
        try {
            BufferBuilder builder = new BufferBuilder(bytes, mode, format);
            writer.accept(builder);
            return new Written(bytes, builder.build(), epoch);
        } catch (RuntimeException | Error e) {
            bytes.close();
            throw e;
        }
    }

    /** Takes over the written vertices; null when they were written under an older epoch. */
    public static @Nullable GpuGeometry upload(Written written, Options options) {
        if (written.epoch != EPOCH) return null;
        return new GpuGeometry(written, options);
    }

    /** Draws the geometry with a pose, colour, overlay and (with per-draw light) light; counted only. */
    public void draw(RenderType type, Matrix4f pose, float r, float g, float b, float a, int overlay, int light) {
        if (closed || mesh == null) return;
        DRAWS.incrementAndGet();
        if (batches == 0 || type != batchType) GROUPS.incrementAndGet();
        if (batches > 0) batchType = type;
    }

    public boolean isCurrent() {
        return !closed && epoch == EPOCH;
    }

    public void close() {
        if (closed) return;
        closed = true;
        if (mesh != null) mesh.close();
        if (bytes != null) bytes.close();
        mesh = null;
        bytes = null;
    }

    public static Stats stats() {
        return new Stats(DRAWS.get(), GROUPS.get());
    }

    /** Upload options. */
    public static final class Options {
        private boolean perDrawLight;

        public Options() {}

        /** The light is given with each draw instead of baked into the vertices. */
        public Options perDrawLight() {
            perDrawLight = true;
            return this;
        }
    }

    /** Vertices written but not yet uploaded; closing frees them unless an upload took them. */
    public static final class Written {
        private @Nullable ByteBufferBuilder bytes;
        private @Nullable MeshData mesh;
        private final long epoch;

        private Written(ByteBufferBuilder bytes, @Nullable MeshData mesh, long epoch) {
            this.bytes = bytes;
            this.mesh = mesh;
            this.epoch = epoch;
        }

        public void close() {
            if (mesh != null) mesh.close();
            if (bytes != null) bytes.close();
            mesh = null;
            bytes = null;
        }
    }

    /** Groups draws that share a render type; draws of one type in a row count as one group. */
    public static final class Batch implements AutoCloseable {
        private boolean open = true;

        private Batch() {}

        public static Batch begin() {
            if (batches++ == 0) batchType = null;
            return new Batch();
        }

        @Override
        public void close() {
            if (!open) return;
            open = false;
            if (--batches == 0) batchType = null;
        }
    }

    /** Draws and groups since start. */
    public static final class Stats {
        public final long draws;
        public final long groups;

        private Stats(long draws, long groups) {
            this.draws = draws;
            this.groups = groups;
        }
    }
}
