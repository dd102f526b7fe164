/* Stand-in for Minecraft 1.21.1's net.minecraft.network.syncher.EntityDataSerializer: how one type of synced entity value is written, read and copied. */
package net.minecraft.network.syncher;

import java.util.function.UnaryOperator;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public interface EntityDataSerializer<T> {
    StreamCodec<? super RegistryFriendlyByteBuf, T> codec();

    default EntityDataAccessor<T> createAccessor(final int id) { return new EntityDataAccessor<>(id, this); }

    /** An independent copy of value, so a synced copy never shares mutable state with the original. */
    T copy(T value);

    static <T> EntityDataSerializer<T> forValueType(final StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        return forValueType(codec, v -> v);
    }

    static <T> EntityDataSerializer<T> forValueType(final StreamCodec<? super RegistryFriendlyByteBuf, T> codec, final UnaryOperator<T> copier) {
        return new EntityDataSerializer<>() {
            @Override public StreamCodec<? super RegistryFriendlyByteBuf, T> codec() { return codec; }
            @Override public T copy(final T value) { return copier.apply(value); }
        };
    }
}
