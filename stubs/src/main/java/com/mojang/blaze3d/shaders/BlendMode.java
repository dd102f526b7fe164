/* Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.shaders.BlendMode: blend factors as plain data; applying one
   only records it as the last applied mode (no GL). */
package com.mojang.blaze3d.shaders;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

public class BlendMode {
    @Nullable
    private static BlendMode lastApplied;
    private final int srcColorFactor;
    private final int srcAlphaFactor;
    private final int dstColorFactor;
    private final int dstAlphaFactor;
    private final int blendFunc;
    private final boolean separateBlend;
    private final boolean opaque;

    private BlendMode(boolean separateBlend, boolean opaque, int srcColor, int dstColor, int srcAlpha, int dstAlpha,
                      int func) {
        this.separateBlend = separateBlend;
        this.srcColorFactor = srcColor;
        this.dstColorFactor = dstColor;
        this.srcAlphaFactor = srcAlpha;
        this.dstAlphaFactor = dstAlpha;
        this.opaque = opaque;
        this.blendFunc = func;
    }

    public BlendMode() {
        this(false, true, 1, 0, 1, 0, 32774);
    }

    public BlendMode(int srcFactor, int dstFactor, int func) {
        this(false, false, srcFactor, dstFactor, srcFactor, dstFactor, func);
    }

    /** Records this mode as the last applied (no GL). */
    public void apply() {
        lastApplied = this;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof BlendMode b && blendFunc == b.blendFunc && srcAlphaFactor == b.srcAlphaFactor
                && dstAlphaFactor == b.dstAlphaFactor && srcColorFactor == b.srcColorFactor
                && dstColorFactor == b.dstColorFactor && separateBlend == b.separateBlend && opaque == b.opaque;
    }

    @Override
    public int hashCode() {
        return Objects.hash(srcColorFactor, srcAlphaFactor, dstColorFactor, dstAlphaFactor, blendFunc, separateBlend,
                opaque);
    }
}
