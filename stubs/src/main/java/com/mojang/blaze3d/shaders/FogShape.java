/* Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.shaders.FogShape: the two fog shapes with their shader index. */
package com.mojang.blaze3d.shaders;

public enum FogShape {
    SPHERE(0), CYLINDER(1);

    private final int index;

    FogShape(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
