// Stand-in for the host API type mod.azure.azurelib.common.model.cache.AzBakedModelCache (skeleton; no registry serves it).
package mod.azure.azurelib.common.model.cache;

public class AzBakedModelCache {
}
