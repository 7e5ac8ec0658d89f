// Stand-in for Mojang DataFixerUpper's com.mojang.serialization.JsonOps: only what this project calls.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

public class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    protected JsonOps() {}

    @Override
    public JsonElement empty() { return JsonNull.INSTANCE; }

    @Override
    public JsonElement createNumeric(Number n) { return new JsonPrimitive(n); }

    @Override
    public JsonElement createBoolean(boolean v) { return new JsonPrimitive(v); }

    @Override
    public JsonElement createString(String s) { return new JsonPrimitive(s); }

    @Override
    public JsonElement createList(Stream<JsonElement> values) {
        JsonArray arr = new JsonArray();
        values.forEach(arr::add);
        return arr;
    }

    @Override
    public JsonElement createMap(Map<String, JsonElement> entries) {
        JsonObject obj = new JsonObject();
        entries.forEach(obj::add);
        return obj;
    }

    @Override
    public DataResult<Number> getNumberValue(JsonElement input) {
        if (input != null && input.isJsonPrimitive()) {
            JsonPrimitive p = input.getAsJsonPrimitive();
            if (p.isNumber()) return DataResult.success(p.getAsNumber());
            if (p.isBoolean()) return DataResult.success(p.getAsBoolean() ? 1 : 0);
        }
        return DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<Boolean> getBooleanValue(JsonElement input) {
        if (input != null && input.isJsonPrimitive()) {
            JsonPrimitive p = input.getAsJsonPrimitive();
            if (p.isBoolean()) return DataResult.success(p.getAsBoolean());
            if (p.isNumber()) return DataResult.success(p.getAsNumber().byteValue() != 0);
        }
        return DataResult.error(() -> "Not a boolean: " + input);
    }

    @Override
    public DataResult<String> getStringValue(JsonElement input) {
        if (input != null && input.isJsonPrimitive() && (input.getAsJsonPrimitive().isString() || input.getAsJsonPrimitive().isNumber())) {
            return DataResult.success(input.getAsString());
        }
        return DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<List<JsonElement>> getList(JsonElement input) {
        if (input != null && input.isJsonArray()) {
            List<JsonElement> out = new ArrayList<>();
            input.getAsJsonArray().forEach(out::add);
            return DataResult.success(out);
        }
        return DataResult.error(() -> "Not a json array: " + input);
    }

    @Override
    public DataResult<Map<String, JsonElement>> getMap(JsonElement input) {
        if (input != null && input.isJsonObject()) {
            Map<String, JsonElement> out = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : input.getAsJsonObject().entrySet()) out.put(e.getKey(), e.getValue());
            return DataResult.success(out);
        }
        return DataResult.error(() -> "Not a JSON object: " + input);
    }

    @Override
    public <U> U convertTo(DynamicOps<U> outOps, JsonElement input) {
        if (outOps == this) {
            @SuppressWarnings("unchecked") U same = (U) input;
            return same;
        }
        if (input == null || input.isJsonNull()) return outOps.empty();
        boolean prim = input.isJsonPrimitive();
        // Numbers keep their Java type here, so a Gson-parsed number that is none of Byte through
        // Double goes to createNumeric; DataFixerUpper's JsonOps instead picks the narrowest of
        // byte, short, int, long, float or double that holds the value exactly.
        return DynamicOps.convertWith(this, outOps, input, prim && input.getAsJsonPrimitive().isNumber(), prim && input.getAsJsonPrimitive().isBoolean());
    }

    @Override
    public String toString() { return "JSON"; }
}
