/*
 * After Connection.setProtocol returns, schedules one read on the connection's Netty channel event
 * loop. The read only happens if the channel is still open and auto-read is on.
 */
package com.ixrebex.vettura.mixin;

import io.netty.channel.Channel;

import net.minecraft.network.Connection;
import net.minecraft.network.ConnectionProtocol;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Re-arms inbound reads on the channel's event loop after the connection's
 * protocol has been set.
 */
@Mixin(Connection.class)
public abstract class ConnectionAutoReadMixin {

    /**
     * Connection's channel field; it may be null, so the injection checks it before scheduling
     * anything.
     */
    @Shadow private Channel channel;

    @Inject(method = "setProtocol", at = @At("TAIL"))
    private void vettura$rearmRead(final ConnectionProtocol protocol, final CallbackInfo ci) {
        // Issue one read on the event loop if the channel is still open and auto-read is on.
        final Channel ch = this.channel;
        if (ch == null) return;
        ch.eventLoop().execute(() -> {
            // The checks run inside the task because the channel may close or turn off auto-read
            // before the event loop gets to it.
            if (ch.isOpen() && ch.config().isAutoRead()) ch.read();
        });
    }
}
