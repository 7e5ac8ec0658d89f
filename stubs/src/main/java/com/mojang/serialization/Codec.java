// Stand-in for Mojang DataFixerUpper's com.mojang.serialization.Codec: only what this project calls.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import com.mojang.datafixers.util.Pair;

public interface Codec<A> {
    /** Reads a value; the pair's second element is what is left of the input (the stand-in returns the input). */
    <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input);

    /** Writes a value; map-shaped codecs merge their fields into a map-shaped prefix. */
    <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) { return decode(ops, input).map(Pair::getFirst); }

    default <T> DataResult<A> parse(Dynamic<T> input) { return parse(input.getOps(), input.getValue()); }

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) { return encode(input, ops, ops.empty()); }

    // ---- derived codecs ----

    default MapCodec<A> fieldOf(String name) { return MapCodec.field(name, this); }

    default MapCodec<Optional<A>> optionalFieldOf(String name) { return MapCodec.optionalField(name, this); }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return optionalFieldOf(name).xmap(o -> o.orElse(defaultValue), a -> Objects.equals(a, defaultValue) ? Optional.empty() : Optional.of(a));
    }

    default Codec<List<A>> listOf() { return list(this); }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> flatComapMap(Function<? super A, ? extends S> to, Function<? super S, ? extends DataResult<? extends A>> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), from);
    }

    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
                return self.decode(ops, input).flatMap(p -> {
                    DataResult<? extends S> r = to.apply(p.getFirst());
                    return r.map(s -> Pair.of((S) s, p.getSecond()));
                });
            }

            @Override
            public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) {
                DataResult<? extends A> r = from.apply(input);
                return r.flatMap(a -> self.encode(a, ops, prefix));
            }

            @Override
            public String toString() { return self + "[xmapped]"; }
        };
    }

    default Codec<A> validate(Function<A, DataResult<A>> check) { return flatXmap(check, check); }

    /**
     * A codec for a family of subtypes chosen by a type key stored beside the fields: this codec
     * reads and writes the key; {@code codec} gives the map codec for each key.
     */
    default <E> Codec<E> dispatch(String typeKey, Function<? super E, ? extends A> type, Function<? super A, ? extends MapCodec<? extends E>> codec) {
        return partialDispatch(typeKey, e -> DataResult.success(type.apply(e)), k -> DataResult.success(codec.apply(k)));
    }

    /** As {@link #dispatch}, where the key of a value and the map codec of a key may be an error. */
    default <E> Codec<E> partialDispatch(String typeKey, Function<? super E, ? extends DataResult<? extends A>> type, Function<? super A, ? extends DataResult<? extends MapCodec<? extends E>>> codec) {
        Codec<A> keyCodec = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<E, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(map -> {
                    T rawKey = map.get(typeKey);
                    if (rawKey == null) return DataResult.error(() -> "Input does not contain a key [" + typeKey + "]: " + input);
                    return keyCodec.parse(ops, rawKey).flatMap(k -> codec.apply(k).<MapCodec<? extends E>>map(c -> c).flatMap(sub -> {
                        Map<String, T> rest = new LinkedHashMap<>(map);
                        rest.remove(typeKey);
                        return sub.decode(ops, rest).map(e -> Pair.of((E) e, input));
                    }));
                });
            }

            @Override
            @SuppressWarnings("unchecked")
            public <T> DataResult<T> encode(E input, DynamicOps<T> ops, T prefix) {
                return type.apply(input).<A>map(k -> k).flatMap(key -> codec.apply(key).<MapCodec<E>>map(c -> (MapCodec<E>) c)
                        .flatMap(sub -> keyCodec.encodeStart(ops, key).flatMap(encodedKey -> {
                    Map<String, T> out = new LinkedHashMap<>();
                    ops.getMap(prefix).result().ifPresent(out::putAll);
                    out.put(typeKey, encodedKey);
                    return sub.encode(input, ops, out).map(ops::createMap);
                })));
            }

            @Override
            public String toString() { return "Dispatch[" + typeKey + "]"; }
        };
    }

    // ---- primitives ----

    PrimitiveCodec<Boolean> BOOL = new PrimitiveCodec<>() {
        @Override
        public <T> DataResult<Boolean> read(DynamicOps<T> ops, T input) { return ops.getBooleanValue(input); }

        @Override
        public <T> T write(DynamicOps<T> ops, Boolean value) { return ops.createBoolean(value); }

        @Override
        public String toString() { return "BOOL"; }
    };

    PrimitiveCodec<Byte> BYTE = new PrimitiveCodec<>() {
        @Override
        public <T> DataResult<Byte> read(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::byteValue); }

        @Override
        public <T> T write(DynamicOps<T> ops, Byte value) { return ops.createByte(value); }

        @Override
        public String toString() { return "BYTE"; }
    };

    PrimitiveCodec<Short> SHORT = new PrimitiveCodec<>() {
        @Override
        public <T> DataResult<Short> read(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::shortValue); }

        @Override
        public <T> T write(DynamicOps<T> ops, Short value) { return ops.createShort(value); }

        @Override
        public String toString() { return "SHORT"; }
    };

    PrimitiveCodec<Integer> INT = new PrimitiveCodec<>() {
        @Override
        public <T> DataResult<Integer> read(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::intValue); }

        @Override
        public <T> T write(DynamicOps<T> ops, Integer value) { return ops.createInt(value); }

        @Override
        public String toString() { return "INT"; }
    };

    PrimitiveCodec<Long> LONG = new PrimitiveCodec<>() {
        @Override
        public <T> DataResult<Long> read(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::longValue); }

        @Override
        public <T> T write(DynamicOps<T> ops, Long value) { return ops.createLong(value); }

        @Override
        public String toString() { return "LONG"; }
    };

    PrimitiveCodec<Float> FLOAT = new PrimitiveCodec<>() {
        @Override
        public <T> DataResult<Float> read(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::floatValue); }

        @Override
        public <T> T write(DynamicOps<T> ops, Float value) { return ops.createFloat(value); }

        @Override
        public String toString() { return "FLOAT"; }
    };

    PrimitiveCodec<Double> DOUBLE = new PrimitiveCodec<>() {
        @Override
        public <T> DataResult<Double> read(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::doubleValue); }

        @Override
        public <T> T write(DynamicOps<T> ops, Double value) { return ops.createDouble(value); }

        @Override
        public String toString() { return "DOUBLE"; }
    };

    PrimitiveCodec<String> STRING = new PrimitiveCodec<>() {
        @Override
        public <T> DataResult<String> read(DynamicOps<T> ops, T input) { return ops.getStringValue(input); }

        @Override
        public <T> T write(DynamicOps<T> ops, String value) { return ops.createString(value); }

        @Override
        public String toString() { return "STRING"; }
    };

    static <A> Codec<A> unit(A value) { return MapCodec.unit(value).codec(); }

    static <A> Codec<List<A>> list(Codec<A> element) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<List<A>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getList(input).flatMap(items -> {
                    List<A> out = new ArrayList<>(items.size());
                    for (int i = 0; i < items.size(); i++) {
                        DataResult<A> r = element.parse(ops, items.get(i));
                        // This stub stops at the first element that fails and returns an error
                        // with no partial list, unlike DataFixerUpper's list codec, which goes on
                        // decoding and keeps the elements that succeeded as a partial result.
                        if (r.isError()) {
                            final int index = i;
                            String msg = r.error().map(DataResult.Error::message).orElse("?");
                            return DataResult.error(() -> "Failed to decode element " + index + ": " + msg);
                        }
                        out.add(r.result().orElse(null));
                    }
                    return DataResult.success(Pair.of(out, input));
                });
            }

            // The prefix is ignored here and the first failing element ends the encode, unlike
            // DataFixerUpper's list codec, which builds the list into the given prefix.
            @Override
            public <T> DataResult<T> encode(List<A> input, DynamicOps<T> ops, T prefix) {
                List<T> out = new ArrayList<>(input.size());
                for (A a : input) {
                    DataResult<T> r = element.encodeStart(ops, a);
                    if (r.isError()) return r;
                    out.add(r.result().orElse(ops.empty()));
                }
                return DataResult.success(ops.createList(out.stream()));
            }

            @Override
            public String toString() { return "ListCodec[" + element + "]"; }
        };
    }

    /** Map with string-encoded keys. */
    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<Map<K, V>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(map -> {
                    Map<K, V> out = new LinkedHashMap<>();
                    for (Map.Entry<String, T> e : map.entrySet()) {
                        DataResult<K> k = keyCodec.parse(ops, ops.createString(e.getKey()));
                        DataResult<V> v = valueCodec.parse(ops, e.getValue());
                        if (k.isError()) return DataResult.error(() -> "Bad key " + e.getKey());
                        if (v.isError()) return DataResult.error(() -> "Bad value for key " + e.getKey() + ": " + v.error().get().message());
                        out.put(k.result().orElse(null), v.result().orElse(null));
                    }
                    return DataResult.success(Pair.of(out, input));
                });
            }

            // The prefix is ignored here, unlike DataFixerUpper's unbounded map codec, which
            // builds its entries into the given prefix.
            @Override
            public <T> DataResult<T> encode(Map<K, V> input, DynamicOps<T> ops, T prefix) {
                Map<String, T> out = new LinkedHashMap<>();
                for (Map.Entry<K, V> e : input.entrySet()) {
                    DataResult<String> k = keyCodec.encodeStart(ops, e.getKey()).flatMap(ops::getStringValue);
                    DataResult<T> v = valueCodec.encodeStart(ops, e.getValue());
                    if (k.isError()) return DataResult.error(() -> "Key is not a string: " + e.getKey());
                    if (v.isError()) return v;
                    out.put(k.result().orElse(""), v.result().orElse(ops.empty()));
                }
                return DataResult.success(ops.createMap(out));
            }
        };
    }

    static Codec<Integer> intRange(int min, int max) {
        return INT.validate(v -> v >= min && v <= max ? DataResult.success(v) : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]", v));
    }

    static Codec<Float> floatRange(float min, float max) {
        return FLOAT.validate(v -> v >= min && v <= max ? DataResult.success(v) : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]", v));
    }

    static Codec<Double> doubleRange(double min, double max) {
        return DOUBLE.validate(v -> v >= min && v <= max ? DataResult.success(v) : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]", v));
    }
}
