/* Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.pipeline.RenderTarget: a framebuffer as plain data (size,
   ids from GlStateManager's counters, clear colour); binding, clearing and resizing touch no GL. */
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.GlStateManager;

/**
 * Keeps framebuffer state as plain data and issues no GL calls, unlike Minecraft's RenderTarget.
 */
public abstract class RenderTarget {
    public int width;
    public int height;
    public final boolean useDepth;
    public int frameBufferId = -1;
    protected int colorTextureId = -1;
    protected int depthBufferId = -1;
    private final float[] clearChannels = {1.0F, 1.0F, 1.0F, 0.0F};

    public RenderTarget(boolean useDepth) {
        this.useDepth = useDepth;
    }

    public void resize(int width, int height, boolean clearError) {
        createBuffers(width, height, clearError);
    }

    public void createBuffers(int width, int height, boolean clearError) {
        this.width = width;
        this.height = height;
        if (frameBufferId < 0) frameBufferId = GlStateManager.glGenFramebuffers();
        if (colorTextureId < 0) colorTextureId = GlStateManager._genTexture();
        if (useDepth && depthBufferId < 0) depthBufferId = GlStateManager._genTexture();
    }

    public void setClearColor(float red, float green, float blue, float alpha) {
        clearChannels[0] = red;
        clearChannels[1] = green;
        clearChannels[2] = blue;
        clearChannels[3] = alpha;
    }

    /**
     * Does nothing here, while Minecraft's clear fills the buffers with the clear colour.
     */
    public void clear(boolean clearError) {
    }

    public void bindWrite(boolean setViewport) {
    }

    public int getColorTextureId() {
        return colorTextureId;
    }

    public int getDepthTextureId() {
        return depthBufferId;
    }
}
