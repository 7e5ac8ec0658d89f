// Stand-in for the host API type mod.azure.azurelib.common.cache.object.GeoCube (skeleton; no registry serves it).
package mod.azure.azurelib.common.cache.object;

public class GeoCube {
}
