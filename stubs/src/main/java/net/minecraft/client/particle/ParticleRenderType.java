/* Stand-in for Minecraft 1.21.1's net.minecraft.client.particle.ParticleRenderType: how a particle sheet is drawn;
   begin hands out a recording BufferBuilder (NO_RENDER gives null). */
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.texture.TextureManager;

import org.jetbrains.annotations.Nullable;

public interface ParticleRenderType {
    ParticleRenderType PARTICLE_SHEET_OPAQUE = new Sheet("PARTICLE_SHEET_OPAQUE", true);
    ParticleRenderType PARTICLE_SHEET_TRANSLUCENT = new Sheet("PARTICLE_SHEET_TRANSLUCENT", true);
    ParticleRenderType PARTICLE_SHEET_LIT = new Sheet("PARTICLE_SHEET_LIT", true);
    ParticleRenderType NO_RENDER = new Sheet("NO_RENDER", false);

    @Nullable
    BufferBuilder begin(Tesselator tesselator, TextureManager textures);

    record Sheet(String name, boolean draws) implements ParticleRenderType {
        @Nullable
        @Override
        public BufferBuilder begin(Tesselator tesselator, TextureManager textures) {
            // Ignores the texture manager and sets no render state, while vanilla's sheets bind
            // the particle atlas and set depth and blend state before handing out the builder.
            return draws ? tesselator.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE) : null;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
