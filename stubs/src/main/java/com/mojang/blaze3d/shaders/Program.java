/* Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.shaders.Program: a shader stage type holder; nothing is
   compiled: compileShaderInternal (where Vettura's DynamicLightProgramMixin hooks in the game; nothing here calls
   it) hands the source text to GlStateManager.glShaderSource and returns shader id 0. */
package com.mojang.blaze3d.shaders;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.preprocessor.GlslPreprocessor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class Program {
    private Program() {
    }

    protected static int compileShaderInternal(Type type, String name, InputStream stream, String sourceName,
                                               GlslPreprocessor preprocessor) throws IOException {
        GlStateManager.glShaderSource(0, List.of(new String(stream.readAllBytes(), StandardCharsets.UTF_8)));
        return 0;
    }

    public enum Type {
        VERTEX, FRAGMENT
    }
}
