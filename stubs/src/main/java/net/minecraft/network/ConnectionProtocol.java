/* Stand-in skeleton for net.minecraft.network.ConnectionProtocol: not yet written. */
package net.minecraft.network;

public enum ConnectionProtocol {
}
