// Stand-in for Mojang DataFixerUpper's com.mojang.serialization.DynamicOps: a small format adapter.
// Maps are handled as ordered String-keyed maps (all formats this project uses key maps by strings).
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number n);

    default T createByte(byte v) { return createNumeric(v); }

    default T createShort(short v) { return createNumeric(v); }

    default T createInt(int v) { return createNumeric(v); }

    default T createLong(long v) { return createNumeric(v); }

    default T createFloat(float v) { return createNumeric(v); }

    default T createDouble(double v) { return createNumeric(v); }

    default T createBoolean(boolean v) { return createByte((byte) (v ? 1 : 0)); }

    T createString(String s);

    T createList(Stream<T> values);

    T createMap(Map<String, T> entries);

    DataResult<Number> getNumberValue(T input);

    default Number getNumberValue(T input, Number def) { return getNumberValue(input).result().orElse(def); }

    default DataResult<Boolean> getBooleanValue(T input) { return getNumberValue(input).map(n -> n.byteValue() != 0); }

    DataResult<String> getStringValue(T input);

    DataResult<List<T>> getList(T input);

    /** Entries of a map value, in order. */
    DataResult<Map<String, T>> getMap(T input);

    /** Re-expresses a value of this format in another format. */
    <U> U convertTo(DynamicOps<U> outOps, T input);

    default DataResult<T> get(T input, String key) {
        return getMap(input).flatMap(m -> m.containsKey(key) ? DataResult.success(m.get(key)) : DataResult.error(() -> "No key " + key + " in " + input));
    }

    /**
     * A non-map input is replaced by a new map holding only key, while DataFixerUpper returns a
     * non-map, non-empty input unchanged.
     */
    default T set(T input, String key, T value) {
        Map<String, T> m = new LinkedHashMap<>(getMap(input).result().orElse(Map.of()));
        m.put(key, value);
        return createMap(m);
    }

    default T remove(T input, String key) {
        DataResult<Map<String, T>> r = getMap(input);
        if (r.isError()) return input;
        Map<String, T> m = new LinkedHashMap<>(r.result().orElse(Map.of()));
        m.remove(key);
        return createMap(m);
    }

    /** Shared conversion used by convertTo: walks a value of these ops into outOps. */
    static <T, U> U convertWith(DynamicOps<T> in, DynamicOps<U> out, T input, boolean isNumber, boolean isBool) {
        if (isBool) return out.createBoolean(in.getBooleanValue(input).result().orElse(false));
        if (isNumber) {
            Number n = in.getNumberValue(input).result().orElse(0);
            if (n instanceof Byte b) return out.createByte(b);
            if (n instanceof Short s) return out.createShort(s);
            if (n instanceof Integer i) return out.createInt(i);
            if (n instanceof Long l) return out.createLong(l);
            if (n instanceof Float f) return out.createFloat(f);
            if (n instanceof Double d) return out.createDouble(d);
            return out.createNumeric(n);
        }
        DataResult<String> s = in.getStringValue(input);
        if (s.isSuccess()) return out.createString(s.result().orElse(""));
        DataResult<Map<String, T>> m = in.getMap(input);
        if (m.isSuccess()) {
            Map<String, U> conv = new LinkedHashMap<>();
            m.result().orElse(Map.of()).forEach((k, v) -> conv.put(k, in.convertTo(out, v)));
            return out.createMap(conv);
        }
        DataResult<List<T>> l = in.getList(input);
        if (l.isSuccess()) return out.createList(l.result().orElse(List.of()).stream().map(v -> in.convertTo(out, v)));
        return out.empty();
    }
}
