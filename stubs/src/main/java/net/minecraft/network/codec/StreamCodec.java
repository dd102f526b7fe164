/* Stand-in for Minecraft 1.21.1's net.minecraft.network.codec.StreamCodec: a paired buffer encoder and decoder that really encodes, with the usual factories. */
package net.minecraft.network.codec;

import java.util.function.Function;

/**
 * Only one- and two-field composite, map and the basic factories are here, whereas Minecraft's
 * StreamCodec has composites of more fields and combinators such as dispatch and apply.
 */
public interface StreamCodec<B, V> extends StreamDecoder<B, V>, StreamEncoder<B, V> {
    static <B, V> StreamCodec<B, V> of(final StreamEncoder<B, V> encoder, final StreamDecoder<B, V> decoder) {
        return new StreamCodec<>() {
            @Override public V decode(final B buffer) { return decoder.decode(buffer); }
            @Override public void encode(final B buffer, final V value) { encoder.encode(buffer, value); }
        };
    }

    static <B, V> StreamCodec<B, V> ofMember(final StreamMemberEncoder<B, V> encoder, final StreamDecoder<B, V> decoder) {
        return of((buffer, value) -> encoder.encode(value, buffer), decoder);
    }

    /** Writes nothing and always reads back the given value. */
    static <B, V> StreamCodec<B, V> unit(final V value) {
        return of((buffer, v) -> {
            if (!v.equals(value)) throw new IllegalStateException("Can't encode '" + v + "', expected '" + value + "'");
        }, buffer -> value);
    }

    static <B, C, T1> StreamCodec<B, C> composite(final StreamCodec<? super B, T1> c1, final Function<C, T1> g1,
            final Function<T1, C> factory) {
        return of((buf, v) -> c1.encode(buf, g1.apply(v)), buf -> factory.apply(c1.decode(buf)));
    }

    static <B, C, T1, T2> StreamCodec<B, C> composite(final StreamCodec<? super B, T1> c1, final Function<C, T1> g1,
            final StreamCodec<? super B, T2> c2, final Function<C, T2> g2, final java.util.function.BiFunction<T1, T2, C> factory) {
        return of((buf, v) -> {
            c1.encode(buf, g1.apply(v));
            c2.encode(buf, g2.apply(v));
        }, buf -> {
            final T1 a = c1.decode(buf);
            return factory.apply(a, c2.decode(buf));
        });
    }

    default <O> StreamCodec<B, O> map(final Function<? super V, ? extends O> to, final Function<? super O, ? extends V> from) {
        final StreamCodec<B, V> self = this;
        return of((buf, o) -> self.encode(buf, from.apply(o)), buf -> to.apply(self.decode(buf)));
    }
}
