/*
 * Lets callers register message classes with encoder, decoder and handler lambdas and then send
 * plain message objects over NeoForge's payload system. registerMessage builds an Entry for each
 * message and indexes it by exact class, while wrap looks that Entry up and pairs it with the
 * message in a Packet whose type() and codec come from the Entry. register(PayloadRegistrar)
 * installs only the entries present when it runs, so every registerMessage call must come first.
 * On receipt, the Entry's codec decodes back into a Packet that carries the same Entry, and the
 * Entry's handler unwraps the message.
 */
package com.ixrebex.vettura.network;

import com.ixrebex.vettura.Vettura;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.HandlerThread;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Лёгкий фасад поверх Payload-API: сохраняет вызов {@code registerMessage(id, Class<M>,
 * encoder, decoder, handler, Optional<NetworkDirection>)}, запаковывает
 * message в универсальный {@link Packet}-payload и регистрирует его в новом диспатчере.
 */
public final class SimpleChannel {

    /** Обёртка над любым message; тип payload берётся из его entry. */
    public record Packet(Entry<?> entry, Object message) implements CustomPacketPayload {
        /**
         * The payload type comes from the entry rather than from the message, so each message
         * class travels under its own p<id> type while sharing this one record.
         */
        @Override public Type<? extends CustomPacketPayload> type() { return entry.type; }
    }

    /** Одна зарегистрированная message. Создаётся в registerMessage(). */
    public static final class Entry<M> {
        final CustomPacketPayload.Type<Packet> type;
        final BiConsumer<M, FriendlyByteBuf> encoder;
        final Function<FriendlyByteBuf, M> decoder;
        final BiConsumer<M, Supplier<NetworkEvent.Context>> handler;
        final NetworkDirection direction;

        Entry(int id, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                BiConsumer<M, Supplier<NetworkEvent.Context>> handler, NetworkDirection direction) {
            // The id becomes the path of the payload type, so id 3 gives "p3"; two entries built
            // with the same id would share one type name.
            this.type = new CustomPacketPayload.Type<>(Vettura.id("p" + id));
            this.encoder = encoder;
            this.decoder = decoder;
            this.handler = handler;
            this.direction = direction;
        }

        @SuppressWarnings("unchecked")
        StreamCodec<RegistryFriendlyByteBuf, Packet> codec() {
            // Encoding casts the stored message back to M, which holds because wrap pairs a
            // message only with the entry registered for its class. Decoding wraps the result with
            // this same entry, so the received Packet reports the same type it was sent under.
            return StreamCodec.of(
                    (buf, packet) -> encoder.accept((M) packet.message(), buf),  // RegistryFriendlyByteBuf — это FriendlyByteBuf
                    buf -> new Packet(this, decoder.apply(buf)));
        }

        @SuppressWarnings("unchecked")
        IPayloadHandler<Packet> payloadHandler() {
            // One Context is built for each received packet, and the supplier always returns that
            // same instance, so the handler sees one context however often it calls get().
            return (packet, context) -> {
                NetworkEvent.Context c = new NetworkEvent.Context(context);
                handler.accept((M) packet.message(), () -> c);
            };
        }
    }

    /**
     * entries keeps registration order for register(PayloadRegistrar), and byClass serves wrap
     * lookups by exact runtime class.
     */
    private final List<Entry<?>> entries = new ArrayList<>();
    private final Map<Class<?>, Entry<?>> byClass = new HashMap<>();

    /** Регистрирует message. id задаёт имя payload-типа ({@code p<id>}). */
    public <M> void registerMessage(int id, Class<M> messageClass, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
            Optional<NetworkDirection> direction) {
        Entry<M> e = new Entry<>(id, encoder, decoder, handler, direction.orElse(null));
        entries.add(e);
        // A second registration of the same class throws, so one class never maps to two payload
        // types.
        if (byClass.put(messageClass, e) != null) throw new IllegalStateException("two registrations of " + messageClass);
    }

    /** Без направления — message регистрируется как двусторонняя. */
    public <M> void registerMessage(int id, Class<M> messageClass, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
        registerMessage(id, messageClass, encoder, decoder, handler, Optional.empty());
    }

    /** Обернуть message в Packet для отправки. */
    public Packet wrap(Object message) {
        // The lookup uses the exact runtime class, so an instance of a subclass of a registered
        // class is rejected with IllegalArgumentException.
        Entry<?> e = byClass.get(message.getClass());
        if (e == null) throw new IllegalArgumentException("not a registered message: " + message.getClass());
        return new Packet(e, message);
    }

    /** Регистрирует все entries в переданный registrar; обработчики выполняются в сетевом потоке. */
    void register(PayloadRegistrar registrar) {
        // Handlers run on the network thread rather than the main game thread, so any world access
        // inside them happens off the main thread unless the handler schedules it there.
        PayloadRegistrar r = registrar.executesOn(HandlerThread.NETWORK);
        for (Entry<?> e : entries) {
            // A null direction, which the five-argument overload always produces, falls through to
            // bidirectional registration.
            if (e.direction == NetworkDirection.PLAY_TO_SERVER) {
                r.playToServer(e.type, e.codec(), e.payloadHandler());
            } else if (e.direction == NetworkDirection.PLAY_TO_CLIENT) {
                r.playToClient(e.type, e.codec(), e.payloadHandler());
            } else {
                r.playBidirectional(e.type, e.codec(), e.payloadHandler());
            }
        }
    }
}
