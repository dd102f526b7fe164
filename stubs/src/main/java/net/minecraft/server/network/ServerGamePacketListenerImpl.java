/* Stand-in skeleton for net.minecraft.server.network.ServerGamePacketListenerImpl: not yet written. */
package net.minecraft.server.network;

public class ServerGamePacketListenerImpl {
}
