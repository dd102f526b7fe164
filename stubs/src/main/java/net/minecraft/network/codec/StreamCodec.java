/* Stand-in skeleton for net.minecraft.network.codec.StreamCodec: not yet written. */
package net.minecraft.network.codec;

public interface StreamCodec {
}
