// Stand-in for Mojang DataFixerUpper's com.mojang.serialization.MapCodec: only what this project calls.
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/** Reads and writes a value as some of the fields of a map. */
public abstract class MapCodec<A> {
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input);

    /** Adds this value's fields to {@code out}; returns {@code out} or an error. */
    public abstract <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> out);

    public MapCodecCodec<A> codec() { return new MapCodecCodec<>(this); }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) { return RecordCodecBuilder.of(getter, this); }

    public MapCodec<A> fieldOf(String name) { return codec().fieldOf(name); }

    public <S> MapCodec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    public <S> MapCodec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends DataResult<? extends A>> from) {
        MapCodec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<S> decode(DynamicOps<T> ops, Map<String, T> input) {
                return self.decode(ops, input).flatMap(a -> to.apply(a).map(s -> (S) s));
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(S input, DynamicOps<T> ops, Map<String, T> out) {
                return from.apply(input).flatMap(a -> self.encode(a, ops, out));
            }

            @Override
            public String toString() { return self + "[xmapped]"; }
        };
    }

    public MapCodec<A> validate(Function<A, DataResult<A>> check) { return flatXmap(check, check); }

    public static <A> MapCodec<A> unit(A value) { return unit(() -> value); }

    public static <A> MapCodec<A> unit(Supplier<A> value) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) { return DataResult.success(value.get()); }

            @Override
            public <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> out) { return DataResult.success(out); }

            @Override
            public String toString() { return "UnitCodec[" + value.get() + "]"; }
        };
    }

    /** Required field {@code name} holding a value of {@code codec}. */
    public static <A> MapCodec<A> field(String name, Codec<A> codec) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
                T value = input.get(name);
                if (value == null) return DataResult.error(() -> "No key " + name + " in " + input.keySet());
                return codec.parse(ops, value).mapError(e -> name + ": " + e);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> out) {
                return codec.encodeStart(ops, input).map(v -> {
                    out.put(name, v);
                    return out;
                });
            }

            @Override
            public String toString() { return "Field[" + name + ": " + codec + "]"; }
        };
    }

    /** Optional field: absent gives empty, present but malformed is an error. */
    public static <A> MapCodec<Optional<A>> optionalField(String name, Codec<A> codec) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, Map<String, T> input) {
                T value = input.get(name);
                // An explicit empty value, such as JSON null under JsonOps, counts as absent here;
                // DataFixerUpper's optional field treats only a missing key as absent and parses
                // anything present.
                if (value == null || value.equals(ops.empty())) return DataResult.success(Optional.empty());
                return codec.parse(ops, value).map(Optional::of).mapError(e -> name + ": " + e);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(Optional<A> input, DynamicOps<T> ops, Map<String, T> out) {
                if (input.isEmpty()) return DataResult.success(out);
                return codec.encodeStart(ops, input.get()).map(v -> {
                    out.put(name, v);
                    return out;
                });
            }

            @Override
            public String toString() { return "OptionalField[" + name + ": " + codec + "]"; }
        };
    }

    public record MapCodecCodec<A>(MapCodec<A> codec) implements Codec<A> {
        @Override
        public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(map -> codec.decode(ops, map)).map(a -> Pair.of(a, input));
        }

        @Override
        public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
            Map<String, T> out = new LinkedHashMap<>();
            // A prefix that is not a map is silently dropped here; DataFixerUpper's map codec
            // gives an error for a non-empty prefix that is not a map.
            ops.getMap(prefix).result().ifPresent(out::putAll);
            return codec.encode(input, ops, out).map(ops::createMap);
        }

        @Override
        public String toString() { return codec.toString(); }
    }
}
