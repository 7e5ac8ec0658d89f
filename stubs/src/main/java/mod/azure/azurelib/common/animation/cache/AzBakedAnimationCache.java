// Stand-in for AzureLib's animation cache (mod.azure.azurelib.common.animation.cache): animations by file and name.
package mod.azure.azurelib.common.animation.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mod.azure.azurelib.common.animation.primitive.AzBakedAnimation;

import net.minecraft.resources.ResourceLocation;

/**
 * Baked animations per .animation.json location, by animation name. The stand-in does not read
 * files; animations are added with {@link #add}.
 */
public class AzBakedAnimationCache {
    private static final AzBakedAnimationCache INSTANCE = new AzBakedAnimationCache();

    private final Map<ResourceLocation, Map<String, AzBakedAnimation>> animations = new ConcurrentHashMap<>();

    public static AzBakedAnimationCache getInstance() {
        return INSTANCE;
    }

    public Map<String, AzBakedAnimation> getNullable(ResourceLocation location) {
        return location == null ? null : animations.get(location);
    }

    public void add(ResourceLocation location, AzBakedAnimation animation) {
        animations.computeIfAbsent(location, k -> new ConcurrentHashMap<>()).put(animation.name(), animation);
    }

    public void clear() {
        animations.clear();
    }
}
