// Stand-in for the host API type mod.azure.azurelib.common.render.lod.AzLodConfig (skeleton; no registry serves it).
package mod.azure.azurelib.common.render.lod;

public class AzLodConfig {
}
