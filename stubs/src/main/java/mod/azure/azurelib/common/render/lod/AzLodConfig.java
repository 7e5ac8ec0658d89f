// Stand-in for AzureLib's mod.azure.azurelib.common.render.lod.AzLodConfig: only what this project calls.
package mod.azure.azurelib.common.render.lod;

/** Level-of-detail settings for a renderer; the stand-in only knows "off". */
public final class AzLodConfig {
    public static final AzLodConfig DISABLED = new AzLodConfig(false);

    private final boolean enabled;

    private AzLodConfig(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean enabled() {
        return enabled;
    }
}
