// Stand-in for Minecraft's net.minecraft.util.GsonHelper: only what this project calls.
package net.minecraft.util;

import java.io.Reader;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;

public final class GsonHelper {
    private GsonHelper() {}

    public static boolean isStringValue(JsonObject o, String key) {
        return isValueNode(o, key) && o.getAsJsonPrimitive(key).isString();
    }

    public static boolean isNumberValue(JsonObject o, String key) {
        return isValueNode(o, key) && o.getAsJsonPrimitive(key).isNumber();
    }

    public static boolean isBooleanValue(JsonObject o, String key) {
        return isValueNode(o, key) && o.getAsJsonPrimitive(key).isBoolean();
    }

    public static boolean isArrayNode(JsonObject o, String key) { return o.has(key) && o.get(key).isJsonArray(); }

    public static boolean isObjectNode(JsonObject o, String key) { return o.has(key) && o.get(key).isJsonObject(); }

    public static boolean isValueNode(JsonObject o, String key) { return o.has(key) && o.get(key).isJsonPrimitive(); }

    /**
     * Keeps the first ten characters plus "..." and reports a missing and a JSON null value alike,
     * whereas Minecraft's version abbreviates in the middle and tells "missing" apart from "json"
     * null.
     */
    private static String describe(JsonElement e) {
        String s = String.valueOf(e);
        if (s.length() > 10) s = s.substring(0, 10) + "...";
        if (e == null || e.isJsonNull()) return "null (" + s + ")";
        if (e.isJsonArray()) return "an array (" + s + ")";
        if (e.isJsonObject()) return "an object (" + s + ")";
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isNumber()) return "a number (" + s + ")";
        if (p.isBoolean()) return "a boolean (" + s + ")";
        return s;
    }

    private static JsonElement member(JsonObject o, String key, String kind) {
        if (!o.has(key)) throw new JsonSyntaxException("Missing " + key + ", expected to find " + kind);
        return o.get(key);
    }

    public static String convertToString(JsonElement e, String name) {
        if (e.isJsonPrimitive()) return e.getAsString();
        throw new JsonSyntaxException("Expected " + name + " to be a string, was " + describe(e));
    }

    public static String getAsString(JsonObject o, String key) { return convertToString(member(o, key, "a string"), key); }

    public static String getAsString(JsonObject o, String key, String def) { return o.has(key) ? convertToString(o.get(key), key) : def; }

    public static boolean convertToBoolean(JsonElement e, String name) {
        if (e.isJsonPrimitive()) return e.getAsBoolean();
        throw new JsonSyntaxException("Expected " + name + " to be a Boolean, was " + describe(e));
    }

    public static boolean getAsBoolean(JsonObject o, String key) { return convertToBoolean(member(o, key, "a Boolean"), key); }

    public static boolean getAsBoolean(JsonObject o, String key, boolean def) { return o.has(key) ? convertToBoolean(o.get(key), key) : def; }

    private static JsonPrimitive number(JsonElement e, String name) {
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) return e.getAsJsonPrimitive();
        // A string that parses as a double is accepted as a number here, so "3" converts;
        // Minecraft's GsonHelper throws for any string where a number is expected.
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            try {
                Double.parseDouble(e.getAsString());
                return e.getAsJsonPrimitive();
            } catch (NumberFormatException ignored) {
            }
        }
        throw new JsonSyntaxException("Expected " + name + " to be a number, was " + describe(e));
    }

    public static int convertToInt(JsonElement e, String name) { return number(e, name).getAsInt(); }

    public static int getAsInt(JsonObject o, String key) { return convertToInt(member(o, key, "an Int"), key); }

    public static int getAsInt(JsonObject o, String key, int def) { return o.has(key) ? convertToInt(o.get(key), key) : def; }

    public static long convertToLong(JsonElement e, String name) { return number(e, name).getAsLong(); }

    public static long getAsLong(JsonObject o, String key) { return convertToLong(member(o, key, "a Long"), key); }

    public static long getAsLong(JsonObject o, String key, long def) { return o.has(key) ? convertToLong(o.get(key), key) : def; }

    public static float convertToFloat(JsonElement e, String name) { return number(e, name).getAsFloat(); }

    public static float getAsFloat(JsonObject o, String key) { return convertToFloat(member(o, key, "a Float"), key); }

    public static float getAsFloat(JsonObject o, String key, float def) { return o.has(key) ? convertToFloat(o.get(key), key) : def; }

    public static double convertToDouble(JsonElement e, String name) { return number(e, name).getAsDouble(); }

    public static double getAsDouble(JsonObject o, String key) { return convertToDouble(member(o, key, "a Double"), key); }

    public static double getAsDouble(JsonObject o, String key, double def) { return o.has(key) ? convertToDouble(o.get(key), key) : def; }

    public static JsonObject convertToJsonObject(JsonElement e, String name) {
        if (e != null && e.isJsonObject()) return e.getAsJsonObject();
        throw new JsonSyntaxException("Expected " + name + " to be a JsonObject, was " + describe(e));
    }

    public static JsonObject getAsJsonObject(JsonObject o, String key) { return convertToJsonObject(member(o, key, "a JsonObject"), key); }

    public static JsonObject getAsJsonObject(JsonObject o, String key, JsonObject def) {
        return o.has(key) ? convertToJsonObject(o.get(key), key) : def;
    }

    public static JsonArray convertToJsonArray(JsonElement e, String name) {
        if (e != null && e.isJsonArray()) return e.getAsJsonArray();
        throw new JsonSyntaxException("Expected " + name + " to be a JsonArray, was " + describe(e));
    }

    public static JsonArray getAsJsonArray(JsonObject o, String key) { return convertToJsonArray(member(o, key, "a JsonArray"), key); }

    public static JsonArray getAsJsonArray(JsonObject o, String key, JsonArray def) {
        return o.has(key) ? convertToJsonArray(o.get(key), key) : def;
    }

    public static JsonObject parse(Reader reader) { return convertToJsonObject(JsonParser.parseReader(reader), "json"); }

    public static JsonObject parse(String text) { return convertToJsonObject(JsonParser.parseString(text), "json"); }

    public static JsonArray parseArray(Reader reader) { return convertToJsonArray(JsonParser.parseReader(reader), "json"); }
}
