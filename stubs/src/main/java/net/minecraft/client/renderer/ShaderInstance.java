/* Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.ShaderInstance: there is no OpenGL context here, so
   no program can be built: the constructor reads the program's definition (shaders/core/<path>.json) as Minecraft's
   does, throwing FileNotFoundException when it is missing, and otherwise fails as compiling needs OpenGL; a mod's
   RegisterShadersEvent handler thus takes its not-loaded path. The members the mod calls on a shader stay: a named
   shader with an id from a counter, an opaque blend mode and uniforms made on first request that keep the values set
   on them; samplers are remembered by name; apply and clear do nothing. Implements the mod's
   ShaderInstanceBlendAccessor. */
package net.minecraft.client.renderer;

import com.ixrebex.vettura.mixin.client.ShaderInstanceBlendAccessor;
import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.shaders.BlendMode;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

import org.jetbrains.annotations.Nullable;

public class ShaderInstance implements AutoCloseable, ShaderInstanceBlendAccessor {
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
        resources.getResourceOrThrow(ResourceLocation.fromNamespaceAndPath(location.getNamespace(),
                "shaders/core/" + location.getPath() + ".json"));
        throw new IOException("Couldn't compile shader program " + name + ": no OpenGL context");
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

    @Override
    public BlendMode vettura$blend() {
        return blend;
    }
}
