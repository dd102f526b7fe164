/* Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.MultiBufferSource: hands out a VertexConsumer per
   RenderType. BufferSource gives one recording BufferBuilder per type (readable through builders()); endBatch moves
   a type's recorded vertices to drawn() (appended per type) and the next getBuffer starts a fresh builder. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public interface MultiBufferSource {
    static BufferSource immediate(ByteBufferBuilder buffer) {
        return new BufferSource(buffer);
    }

    VertexConsumer getBuffer(RenderType type);

    class BufferSource implements MultiBufferSource {
        protected final ByteBufferBuilder sharedBuffer;
        private final Map<RenderType, BufferBuilder> builders = new LinkedHashMap<>();
        private final Map<RenderType, List<BufferBuilder.RecordedVertex>> drawn = new LinkedHashMap<>();

        protected BufferSource(ByteBufferBuilder sharedBuffer) {
            this.sharedBuffer = sharedBuffer;
        }

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return builders.computeIfAbsent(type, t -> new BufferBuilder(sharedBuffer, t.mode(), t.format()));
        }

        public void endBatch() {
            for (RenderType type : List.copyOf(builders.keySet())) endBatch(type);
        }

        public void endBatch(RenderType type) {
            BufferBuilder builder = builders.remove(type);
            if (builder == null || builder.recorded().isEmpty()) return;
            type.setupRenderState();
            type.clearRenderState();
            drawn.computeIfAbsent(type, t -> new ArrayList<>()).addAll(builder.recorded());
        }

        /** Stand-in only: the builders still open, per render type. */
        public Map<RenderType, BufferBuilder> builders() {
            return Collections.unmodifiableMap(builders);
        }

        /** Stand-in only: forgets what was drawn (a launcher calls it as each frame starts). */
        public void clearDrawn() {
            drawn.clear();
        }

        /** Stand-in only: every vertex ended through endBatch, per render type, in order. */
        public Map<RenderType, List<BufferBuilder.RecordedVertex>> drawn() {
            return Collections.unmodifiableMap(drawn);
        }
    }
}
