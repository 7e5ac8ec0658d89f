// Stand-in for Minecraft's net.minecraft.network.syncher.EntityDataSerializer: how one kind of synced value is sent and copied.
package net.minecraft.network.syncher;

import java.util.function.UnaryOperator;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public interface EntityDataSerializer<T> {
    StreamCodec<? super RegistryFriendlyByteBuf, T> codec();

    default EntityDataAccessor<T> createAccessor(int id) { return new EntityDataAccessor<>(id, this); }

    /** Values stored are copies, so later changes to a mutable value do not leak in. */
    T copy(T value);

    static <T> EntityDataSerializer<T> forValueType(StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        return forValueType(codec, UnaryOperator.identity());
    }

    static <T> EntityDataSerializer<T> forValueType(StreamCodec<? super RegistryFriendlyByteBuf, T> codec, UnaryOperator<T> copier) {
        return new EntityDataSerializer<>() {
            @Override
            public StreamCodec<? super RegistryFriendlyByteBuf, T> codec() { return codec; }

            @Override
            public T copy(T value) { return copier.apply(value); }
        };
    }
}
