/* Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.shaders.Program: a shader stage type holder; nothing is
   compiled. */
package com.mojang.blaze3d.shaders;

public class Program {
    private Program() {
    }

    public enum Type {
        VERTEX, FRAGMENT
    }
}
