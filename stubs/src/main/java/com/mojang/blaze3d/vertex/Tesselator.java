/* Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.vertex.Tesselator: a shared instance whose begin hands out a
   fresh recording BufferBuilder (the last one stays readable through lastBuilder()). */
package com.mojang.blaze3d.vertex;

import org.jetbrains.annotations.Nullable;

public class Tesselator {
    private static final Tesselator INSTANCE = new Tesselator();
    private final ByteBufferBuilder buffer = new ByteBufferBuilder(256);
    @Nullable
    private BufferBuilder last;

    public static Tesselator getInstance() {
        return INSTANCE;
    }

    public BufferBuilder begin(VertexFormat.Mode mode, VertexFormat format) {
        last = new BufferBuilder(buffer, mode, format);
        return last;
    }

    /** Stand-in only: the builder handed out by the last begin, or null. */
    @Nullable
    public BufferBuilder lastBuilder() {
        return last;
    }
}
