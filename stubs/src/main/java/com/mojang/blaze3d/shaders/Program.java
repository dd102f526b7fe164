/* Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.shaders.Program: a shader stage; compiling one fails at its first
   step, as there is no OpenGL context to create the shader in. */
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
        int shader = GlStateManager.glCreateShader(type == Type.VERTEX ? 0x8B31 : 0x8B30);
        if (shader == 0) {
            throw new IOException("Couldn't create " + type + " program (" + sourceName + ", " + name + "): no OpenGL context");
        }
        // The preprocessor is ignored and the source goes in unchanged, whereas the real method
        // runs it over the source first to resolve #moj_import lines.
        GlStateManager.glShaderSource(shader, List.of(new String(stream.readAllBytes(), StandardCharsets.UTF_8)));
        return shader;
    }

    public enum Type {
        VERTEX, FRAGMENT
    }
}
