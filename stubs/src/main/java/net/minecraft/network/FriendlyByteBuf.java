/* Stand-in skeleton for net.minecraft.network.FriendlyByteBuf: not yet written. */
package net.minecraft.network;

public class FriendlyByteBuf {
}
