package com.ixrebex.vettura.network;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;

/**
 * Forge-style packet context for {@link SimpleChannel} handlers, over NeoForge's
 * {@link IPayloadContext}.
 */
public final class NetworkEvent {

    private NetworkEvent() {}

    /** What a handler gets: the sender on the server, and the main-thread queue. */
    public static final class Context {
        private final IPayloadContext context;

        public Context(IPayloadContext context) {
            this.context = context;
        }

        /** Runs the work on the main thread of the receiving side. */
        public void enqueueWork(Runnable work) {
            context.enqueueWork(work);
        }

        /** The player who sent the packet, or null on the client. */
        @Nullable
        public ServerPlayer getSender() {
            return context.player() instanceof ServerPlayer player ? player : null;
        }

        /** NeoForge marks payloads handled itself; kept for the Forge-style handlers. */
        public void setPacketHandled(boolean handled) {}
    }
}
