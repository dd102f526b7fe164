/* Stand-in skeleton for net.minecraft.network.protocol.common.custom.CustomPacketPayload: not yet written. */
package net.minecraft.network.protocol.common.custom;

public interface CustomPacketPayload {
}
