/* Stand-in skeleton for net.minecraft.client.multiplayer.ClientPacketListener: not yet written. */
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}
