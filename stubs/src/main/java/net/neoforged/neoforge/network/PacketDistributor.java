/* Stand-in skeleton for net.neoforged.neoforge.network.PacketDistributor: not yet written. */
package net.neoforged.neoforge.network;

public class PacketDistributor {
}
