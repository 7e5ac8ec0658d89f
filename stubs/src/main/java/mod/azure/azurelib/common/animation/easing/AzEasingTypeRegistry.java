// Stand-in for AzureLib's mod.azure.azurelib.common.animation.easing.AzEasingTypeRegistry: only what this project calls.
package mod.azure.azurelib.common.animation.easing;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Easing types by name; lookups ignore case and underscores. */
public final class AzEasingTypeRegistry {
    private static final Map<String, AzEasingType> TYPES = new ConcurrentHashMap<>();

    private AzEasingTypeRegistry() {
    }

    static String key(String name) {
        return name.toLowerCase(Locale.ROOT).replace("_", "");
    }

    public static <T extends AzEasingType> T register(T type) {
        TYPES.putIfAbsent(key(type.name()), type);
        return type;
    }

    public static AzEasingType getOrNull(String name) {
        if (name == null) return null;
        AzEasingTypes.LINEAR.name(); // make sure the built-in types are registered
        return TYPES.get(key(name));
    }
}
