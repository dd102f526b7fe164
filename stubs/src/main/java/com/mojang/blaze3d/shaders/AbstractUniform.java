/* Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.shaders.AbstractUniform: a shader uniform whose set calls
   store the values (readable through values()) instead of uploading them. */
package com.mojang.blaze3d.shaders;

import org.joml.Matrix4f;

public class AbstractUniform {
    private float[] values = new float[0];

    /** Stand-in only: the values last set, as floats (ints are widened, matrices column-major). */
    public float[] values() {
        return values.clone();
    }

    private void store(float... v) {
        values = v;
    }

    public void set(float x) {
        store(x);
    }

    public void set(float x, float y, float z) {
        store(x, y, z);
    }

    public void set(float x, float y, float z, float w) {
        store(x, y, z, w);
    }

    public void set(int x) {
        store(x);
    }

    public void set(Matrix4f matrix) {
        store(matrix.get(new float[16]));
    }
}
