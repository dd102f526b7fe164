/* Stand-in for Minecraft 1.21.1's net.minecraft.network.Connection: a network connection; the stand-in opens no sockets, so it is only a handle passed to packet callbacks. */
package net.minecraft.network;

public class Connection {
}
