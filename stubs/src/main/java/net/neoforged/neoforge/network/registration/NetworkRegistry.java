/*
 * Stand-in for NeoForge 21.1's net.neoforged.neoforge.network.registration.NetworkRegistry: the
 * in-process "network". It keeps the registered payload types and, when a launcher attaches one,
 * the client: its player's server-side ServerPlayer, a supplier of the client-side player and the
 * client's main-thread executor. Sending encodes the payload with its StreamCodec into a
 * RegistryFriendlyByteBuf, decodes a copy and runs the other side's handler. The server side is
 * ServerLifecycleHooks.getCurrentServer(); with no client attached (a dedicated server)
 * client-bound payloads are dropped, and nothing reaches the server.
 */
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import io.netty.buffer.Unpooled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NetworkRegistry {
    private static final Logger LOGGER = LoggerFactory.getLogger(NetworkRegistry.class);
    private static final Map<ResourceLocation, Registration<?>> PAYLOADS = new ConcurrentHashMap<>();
    @Nullable
    private static volatile Client client;

    private NetworkRegistry() {
    }

    record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, HandlerThread thread,
            String version, boolean toServer, boolean toClient) {
    }

    private record Client(ServerPlayer connection, Supplier<? extends Player> localPlayer, Executor mainThread) {
    }

    private record Context(@Nullable Player player, Executor mainThread) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            return CompletableFuture.runAsync(work, mainThread);
        }
    }

    static void register(Registration<?> registration) {
        PAYLOADS.put(registration.type().id(), registration);
    }

    /**
     * Attaches the in-process client: connection is its player on the server, localPlayer gives
     * the client-side player handed to client handlers, mainThread runs their queued work.
     */
    public static void attachClient(ServerPlayer connection, Supplier<? extends Player> localPlayer, Executor mainThread) {
        client = new Client(connection, localPlayer, mainThread);
    }

    public static void detachClient() {
        client = null;
    }

    /** The attached client's player on the server, or null with no client. */
    @Nullable
    public static ServerPlayer clientConnection() {
        Client c = client;
        return c == null ? null : c.connection();
    }

    /** Client to server: handled with the attached client's ServerPlayer as the sender. */
    public static void sendToServer(CustomPacketPayload payload) {
        Client c = client;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (c == null || server == null) return;
        Registration<?> registration = find(payload, true);
        if (registration != null) deliver(registration, payload, server, new Context(c.connection(), server));
    }

    /** Server to client: handled only when the target is the attached client's player. */
    public static void sendToPlayer(ServerPlayer target, CustomPacketPayload payload) {
        Client c = client;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (c == null || server == null || c.connection() != target) return;
        Registration<?> registration = find(payload, false);
        if (registration != null) deliver(registration, payload, server, new Context(c.localPlayer().get(), c.mainThread()));
    }

    @Nullable
    private static Registration<?> find(CustomPacketPayload payload, boolean toServer) {
        Registration<?> registration = PAYLOADS.get(payload.type().id());
        if (registration == null || !(toServer ? registration.toServer() : registration.toClient())) {
            LOGGER.warn("Payload {} is not registered to go {}", payload.type().id(), toServer ? "to the server" : "to the client");
            return null;
        }
        return registration;
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(Registration<T> registration, CustomPacketPayload payload,
            MinecraftServer server, Context context) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), server.registryAccess());
        registration.codec().encode(buf, (T) payload);
        T received = registration.codec().decode(buf);
        Runnable handle = () -> {
            try {
                registration.handler().handle(received, context);
            } catch (RuntimeException e) {
                LOGGER.error("Payload {} failed in its handler", registration.type().id(), e);
            }
        };
        if (registration.thread() == HandlerThread.MAIN) context.mainThread().execute(handle);
        else handle.run();
    }
}
