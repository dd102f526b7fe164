/* Stand-in for DataFixerUpper's com.mojang.serialization.MapCodec: here only a typed handle around a value supplier, since nothing is serialized through codecs in the stand-in. */
package com.mojang.serialization;

import java.util.function.Supplier;

public abstract class MapCodec<A> {
    public static <A> MapCodec<A> unit(final A value) { return unit(() -> value); }

    public static <A> MapCodec<A> unit(final Supplier<A> value) {
        return new MapCodec<>() {
            @Override public A defaultValue() { return value.get(); }
        };
    }

    /** The value this codec decodes to when given nothing. */
    public abstract A defaultValue();

    public Codec<A> codec() { return this::defaultValue; }
}
