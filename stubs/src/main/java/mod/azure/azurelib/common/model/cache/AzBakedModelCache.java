// Stand-in for AzureLib's mod.azure.azurelib.common.model.cache.AzBakedModelCache: only what this project calls.
package mod.azure.azurelib.common.model.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mod.azure.azurelib.common.model.AzBakedModel;

import net.minecraft.resources.ResourceLocation;

/**
 * Baked models by resource location. The stand-in does not read .geo.json files; models are
 * added with {@link #add}, and an unknown location answers null.
 */
public class AzBakedModelCache {
    private static final AzBakedModelCache INSTANCE = new AzBakedModelCache();

    private final Map<ResourceLocation, AzBakedModel> models = new ConcurrentHashMap<>();

    public static AzBakedModelCache getInstance() {
        return INSTANCE;
    }

    public AzBakedModel getNullable(ResourceLocation location) {
        return location == null ? null : models.get(location);
    }

    public void add(ResourceLocation location, AzBakedModel model) {
        models.put(location, model);
    }

    public void clear() {
        models.clear();
    }
}
