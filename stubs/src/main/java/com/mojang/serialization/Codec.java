/* Stand-in for DataFixerUpper's com.mojang.serialization.Codec: here only a typed handle that can hand back a default value, since nothing is serialized through codecs in the stand-in. */
package com.mojang.serialization;

import java.util.function.Supplier;

public interface Codec<A> {
    static <A> Codec<A> unit(final A value) { return unit(() -> value); }

    static <A> Codec<A> unit(final Supplier<A> value) { return value::get; }

    /** The value this codec decodes to when given nothing. */
    A defaultValue();
}
