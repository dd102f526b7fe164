/* Stand-in skeleton for net.minecraft.network.RegistryFriendlyByteBuf: not yet written. */
package net.minecraft.network;

public class RegistryFriendlyByteBuf {
}
