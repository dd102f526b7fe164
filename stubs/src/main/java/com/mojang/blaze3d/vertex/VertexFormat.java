/* Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.vertex.VertexFormat: an ordered list of named elements with a
   real vertex size; Mode and IndexType carry the real index arithmetic. */
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

public class VertexFormat {
    private final List<String> names;
    private final List<VertexFormatElement> elements;
    private final int vertexSize;

    VertexFormat(List<String> names, List<VertexFormatElement> elements, int padding) {
        this.names = List.copyOf(names);
        this.elements = List.copyOf(elements);
        int size = padding;
        for (VertexFormatElement e : elements) size += e.byteSize();
        this.vertexSize = size;
    }

    public static Builder builder() {
        return new Builder();
    }

    public int getVertexSize() {
        return vertexSize;
    }

    @Override
    public String toString() {
        return "VertexFormat" + names;
    }

    public static final class Builder {
        private final List<String> names = new ArrayList<>();
        private final List<VertexFormatElement> elements = new ArrayList<>();
        private int padding;

        Builder() {
        }

        public Builder add(String name, VertexFormatElement element) {
            names.add(name);
            elements.add(element);
            return this;
        }

        public Builder padding(int bytes) {
            padding += bytes;
            return this;
        }

        public VertexFormat build() {
            return new VertexFormat(names, elements, padding);
        }
    }

    /**
     * The game's Mode also has DEBUG_LINES and DEBUG_LINE_STRIP, and each of its constants carries
     * GL primitive and stride data; only the index count is kept here.
     */
    public enum Mode {
        LINES, LINE_STRIP, TRIANGLES, TRIANGLE_STRIP, TRIANGLE_FAN, QUADS;

        public int indexCount(int vertices) {
            return switch (this) {
                case LINES, QUADS -> vertices / 4 * 6;
                default -> vertices;
            };
        }
    }

    public enum IndexType {
        SHORT(2), INT(4);

        public final int bytes;

        IndexType(int bytes) {
            this.bytes = bytes;
        }

        public static IndexType least(int vertices) {
            return (vertices & 0xFFFF0000) != 0 ? INT : SHORT;
        }
    }
}
