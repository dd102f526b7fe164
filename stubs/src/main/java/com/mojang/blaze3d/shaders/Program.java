/* Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.shaders.Program: a shader stage; compileShader hands the source
   text to GlStateManager.glShaderSource for shader 0 and then fails, as there is no OpenGL context to compile in. */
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

    public static Program compileShader(Type type, String name, InputStream stream, String sourceName,
                                        GlslPreprocessor preprocessor) throws IOException {
        compileShaderInternal(type, name, stream, sourceName, preprocessor);
        return new Program();
    }

    protected static int compileShaderInternal(Type type, String name, InputStream stream, String sourceName,
                                               GlslPreprocessor preprocessor) throws IOException {
        GlStateManager.glShaderSource(0, List.of(new String(stream.readAllBytes(), StandardCharsets.UTF_8)));
        throw new IOException("Couldn't compile " + type + " program (" + sourceName + ", " + name + "): no OpenGL context");
    }

    public enum Type {
        VERTEX, FRAGMENT
    }
}
