/* Stand-in for Minecraft 1.21.1's net.minecraft.network.ConnectionProtocol: the protocol phases of a connection. */
package net.minecraft.network;

public enum ConnectionProtocol {
    HANDSHAKING, PLAY, STATUS, LOGIN, CONFIGURATION
}
