/* Stand-in for NeoForge 21.1's net.neoforged.neoforge.network.registration.PayloadRegistrar: records each payload type's codec, handler, direction and handler thread in NetworkRegistry. */
package net.neoforged.neoforge.network.registration;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    private final String version;
    private final HandlerThread thread;

    public PayloadRegistrar(String version) {
        this(version, HandlerThread.MAIN);
    }

    private PayloadRegistrar(String version, HandlerThread thread) {
        this.version = version;
        this.thread = thread;
    }

    /** A registrar like this one whose handlers run on the given thread. */
    public PayloadRegistrar executesOn(HandlerThread thread) {
        return new PayloadRegistrar(version, thread);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        // Registering an id again silently replaces the earlier entry, and the version is stored
        // but never compared; NeoForge rejects duplicates and checks versions with the other side.
        NetworkRegistry.register(new NetworkRegistry.Registration<>(type, codec, handler, thread, version, true, false));
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        NetworkRegistry.register(new NetworkRegistry.Registration<>(type, codec, handler, thread, version, false, true));
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        NetworkRegistry.register(new NetworkRegistry.Registration<>(type, codec, handler, thread, version, true, true));
        return this;
    }
}
