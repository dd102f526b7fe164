/* Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.shaders.Uniform: a named uniform that keeps its values;
   no program exists, so location lookups report -1 (not found). */
package com.mojang.blaze3d.shaders;

public class Uniform extends AbstractUniform {
    private final String name;

    public Uniform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static int glGetUniformLocation(int program, CharSequence name) {
        return -1;
    }
}
