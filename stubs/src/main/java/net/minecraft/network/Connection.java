/*
 * Stand-in for Minecraft 1.21.1's net.minecraft.network.Connection: a network connection; the
 * stand-in opens no sockets, so its netty channel stays null.
 */
package net.minecraft.network;

import io.netty.channel.Channel;

import org.jetbrains.annotations.Nullable;

public class Connection {
    @Nullable
    private Channel channel;
}
