// Stand-in for Mojang DataFixerUpper's com.mojang.serialization.Dynamic: only what this project calls.
package com.mojang.serialization;

import java.util.Objects;

/** A value together with the ops that understand it. */
public class Dynamic<T> {
    private final DynamicOps<T> ops;
    private final T value;

    public Dynamic(DynamicOps<T> ops) { this(ops, ops.empty()); }

    public Dynamic(DynamicOps<T> ops, T value) {
        this.ops = ops;
        this.value = value == null ? ops.empty() : value;
    }

    public DynamicOps<T> getOps() { return ops; }

    public T getValue() { return value; }

    /**
     * This returns a DataResult here, while DataFixerUpper's Dynamic.get returns an
     * OptionalDynamic instead.
     */
    public DataResult<Dynamic<T>> get(String key) { return ops.get(value, key).map(v -> new Dynamic<>(ops, v)); }

    public Dynamic<T> set(String key, Dynamic<?> v) { return new Dynamic<>(ops, ops.set(value, key, v.convert(ops).getValue())); }

    public Dynamic<T> remove(String key) { return new Dynamic<>(ops, ops.remove(value, key)); }

    public <R> Dynamic<R> convert(DynamicOps<R> outOps) {
        @SuppressWarnings("unchecked")
        Dynamic<R> same = Objects.equals(ops, outOps) ? (Dynamic<R>) this : null;
        return same != null ? same : new Dynamic<>(outOps, ops.convertTo(outOps, value));
    }

    public DataResult<String> asString() { return ops.getStringValue(value); }

    public String asString(String def) { return asString().result().orElse(def); }

    public int asInt(int def) { return ops.getNumberValue(value, def).intValue(); }

    public <A> DataResult<A> read(Codec<A> codec) { return codec.parse(ops, value); }

    @Override
    public boolean equals(Object o) { return o instanceof Dynamic<?> d && Objects.equals(d.ops, ops) && Objects.equals(d.value, value); }

    @Override
    public int hashCode() { return Objects.hash(ops, value); }

    @Override
    public String toString() { return ops + " " + value; }
}
