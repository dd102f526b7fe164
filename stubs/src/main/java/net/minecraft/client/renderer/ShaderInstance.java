/* Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.ShaderInstance: there is no OpenGL context here, so
   no program can be built: the constructor reads the program's definition (shaders/core/<path>.json) as Minecraft's
   does, throwing FileNotFoundException when it is missing, and compiles its vertex program through Program, which
   fails as compiling needs OpenGL; a mod's RegisterShadersEvent handler thus takes its not-loaded path. The members
   the mod calls on a shader stay: a named shader with an id from a counter, an opaque blend mode and uniforms made on
   first request that keep the values set on them; samplers are remembered by name; apply and clear do nothing. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.shaders.BlendMode;
import com.mojang.blaze3d.shaders.Program;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

import org.jetbrains.annotations.Nullable;

public class ShaderInstance implements AutoCloseable {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final String name;
    private final int programId = NEXT_ID.getAndIncrement();
    private final VertexFormat vertexFormat;
    private final BlendMode blend = new BlendMode();
    private final Map<String, Uniform> uniforms = new HashMap<>();
    private final Map<String, Object> samplers = new HashMap<>();
    @Nullable
    public final Uniform MODEL_VIEW_MATRIX = getUniform("ModelViewMat");
    @Nullable
    public final Uniform PROJECTION_MATRIX = getUniform("ProjMat");
    @Nullable
    public final Uniform FOG_START = getUniform("FogStart");
    @Nullable
    public final Uniform FOG_END = getUniform("FogEnd");
    @Nullable
    public final Uniform FOG_SHAPE = getUniform("FogShape");
    @Nullable
    public final Uniform CHUNK_OFFSET = getUniform("ChunkOffset");

    public ShaderInstance(ResourceProvider resources, ResourceLocation location, VertexFormat format)
            throws IOException {
        this.name = location.toString();
        this.vertexFormat = format;
        JsonObject json;
        try (Reader reader = resources.getResourceOrThrow(ResourceLocation.fromNamespaceAndPath(location.getNamespace(),
                "shaders/core/" + location.getPath() + ".json")).openAsReader()) {
            json = JsonParser.parseReader(reader).getAsJsonObject();
        }
        ResourceLocation vertex = ResourceLocation.parse(json.get("vertex").getAsString());
        try (InputStream source = resources.open(vertex.withPath("shaders/core/" + vertex.getPath() + ".vsh"))) {
            Program.compileShader(Program.Type.VERTEX, vertex.toString(), source, location.getNamespace(), null);
        }
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return programId;
    }

    public Uniform getUniform(String uniformName) {
        return uniforms.computeIfAbsent(uniformName, Uniform::new);
    }

    public AbstractUniform safeGetUniform(String uniformName) {
        return getUniform(uniformName);
    }

    public void setSampler(String samplerName, Object texture) {
        samplers.put(samplerName, texture);
    }

    public void apply() {
    }

    public void clear() {
    }

    @Override
    public void close() {
    }
}
