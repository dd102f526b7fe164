/* Stand-in skeleton for net.minecraft.client.resources.metadata.animation.FrameSize: not yet written. */
package net.minecraft.client.resources.metadata.animation;

public class FrameSize {
}
