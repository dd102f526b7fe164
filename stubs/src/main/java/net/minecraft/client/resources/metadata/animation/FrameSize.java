/* Stand-in for Minecraft 1.21.1's net.minecraft.client.resources.metadata.animation.FrameSize: a frame's width and
   height. */
package net.minecraft.client.resources.metadata.animation;

public record FrameSize(int width, int height) {
}
