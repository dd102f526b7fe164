/* Stand-in skeleton for net.minecraft.network.Connection: not yet written. */
package net.minecraft.network;

public class Connection {
}
