// Stand-in host: NeoForge's enum extension. Each mod's mods.toml may name a JSON file (enumExtensions = "META-INF/...json")
// listing constants to add to game enums: {"entries":[{"enum":"pkg/Enum$Inner","name":"MODID_X","constructor":"(ZL...;)V",
// "parameters":{"class":"pkg/Owner","method":"m"} | [constant values]}]}. Before mods are constructed the host adds them;
// argument i comes from the static method m(int i, Class<?> type), or from the listed constants. A Java enum cannot grow at
// run time, so the stand-in's extensible enums are classes with a public static create(String name, <constructor params>).
package net.neoforged.fml.loading.standin;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

final class EnumExtensions {
    private EnumExtensions() {
    }

    /** Reads each file and adds its constants; problems are logged per entry. */
    static void apply(Launcher host, List<URL> files, ClassLoader loader) {
        for (URL file : files) {
            JsonObject root;
            try (Reader reader = new InputStreamReader(file.openStream(), StandardCharsets.UTF_8)) {
                root = JsonParser.parseReader(reader).getAsJsonObject();
            } catch (Exception e) {
                host.log("enum extensions " + file + " unreadable: " + e);
                continue;
            }
            for (JsonElement el : root.getAsJsonArray("entries")) {
                JsonObject entry = el.getAsJsonObject();
                // NeoForge requires each constant name to begin with the mod id; here the name is
                // used exactly as the file gives it.
                String name = entry.get("name").getAsString();
                try {
                    Class<?> target = Class.forName(entry.get("enum").getAsString().replace('/', '.'), true, loader);
                    Class<?>[] types = parameterTypes(entry.get("constructor").getAsString(), loader);
                    Object[] args = arguments(entry.get("parameters"), types, loader);
                    Class<?>[] createTypes = new Class<?>[types.length + 1];
                    createTypes[0] = String.class;
                    System.arraycopy(types, 0, createTypes, 1, types.length);
                    Method create = target.getMethod("create", createTypes);
                    Object[] createArgs = new Object[args.length + 1];
                    createArgs[0] = name;
                    System.arraycopy(args, 0, createArgs, 1, args.length);
                    create.invoke(null, createArgs);
                    host.log("enum extension " + target.getSimpleName() + "." + name + " added");
                } catch (InvocationTargetException e) {
                    host.error("enum extension " + name, e.getCause());
                } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                    host.error("enum extension " + name + " (the stand-in enum needs a public static create(String, <constructor params>))", e);
                }
            }
        }
    }

    private static Object[] arguments(JsonElement parameters, Class<?>[] types, ClassLoader loader) throws ReflectiveOperationException {
        Object[] args = new Object[types.length];
        if (parameters.isJsonObject() && parameters.getAsJsonObject().has("method")) {
            JsonObject p = parameters.getAsJsonObject();
            Class<?> owner = Class.forName(p.get("class").getAsString().replace('/', '.'), true, loader);
            Method m = owner.getMethod(p.get("method").getAsString(), int.class, Class.class);
            for (int i = 0; i < types.length; i++) {
                try {
                    args[i] = m.invoke(null, i, types[i]);
                } catch (InvocationTargetException e) {
                    throw new IllegalStateException("argument " + i + " from " + owner.getName() + "." + m.getName(), e.getCause());
                }
            }
            return args;
        }
        if (parameters.isJsonArray()) {
            JsonArray list = parameters.getAsJsonArray();
            for (int i = 0; i < types.length; i++) args[i] = constant(list.get(i), types[i]);
            return args;
        }
        // NeoForge also accepts an object naming a class and a field that holds an EnumProxy; here
        // that form has no "method" key and is not a list, so it ends in this exception like any
        // other unknown form.
        throw new IllegalArgumentException("parameters must be a list of constants or {\"class\", \"method\"}");
    }

    private static Object constant(JsonElement v, Class<?> type) {
        if (v.isJsonNull()) return null;
        if (type == boolean.class || type == Boolean.class) return v.getAsBoolean();
        if (type == int.class || type == Integer.class) return v.getAsInt();
        if (type == long.class || type == Long.class) return v.getAsLong();
        if (type == float.class || type == Float.class) return v.getAsFloat();
        if (type == double.class || type == Double.class) return v.getAsDouble();
        if (type == char.class || type == Character.class) return v.getAsString().charAt(0);
        if (type == String.class) return v.getAsString();
        throw new IllegalArgumentException("a constant cannot be given for a parameter of type " + type.getName());
    }

    /** The parameter types of a JVM method descriptor, e.g. "(ZLjava/lang/String;[I)V". */
    static Class<?>[] parameterTypes(String descriptor, ClassLoader loader) throws ClassNotFoundException {
        List<Class<?>> out = new ArrayList<>();
        int i = descriptor.indexOf('(') + 1;
        while (descriptor.charAt(i) != ')') {
            int start = i;
            while (descriptor.charAt(i) == '[') i++;
            if (descriptor.charAt(i) == 'L') i = descriptor.indexOf(';', i);
            i++;
            out.add(type(descriptor.substring(start, i), loader));
        }
        return out.toArray(new Class<?>[0]);
    }

    private static Class<?> type(String d, ClassLoader loader) throws ClassNotFoundException {
        return switch (d.charAt(0)) {
            case 'Z' -> boolean.class;
            case 'B' -> byte.class;
            case 'C' -> char.class;
            case 'S' -> short.class;
            case 'I' -> int.class;
            case 'J' -> long.class;
            case 'F' -> float.class;
            case 'D' -> double.class;
            case 'L' -> Class.forName(d.substring(1, d.length() - 1).replace('/', '.'), false, loader);
            case '[' -> Class.forName(d.replace('/', '.'), false, loader);
            default -> throw new IllegalArgumentException("bad descriptor part " + d);
        };
    }
}
