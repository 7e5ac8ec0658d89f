// Stand-in for AzureLib's mod.azure.azurelib.common.cache.object.GeoVertex: only what this project calls.
package mod.azure.azurelib.common.cache.object;

import org.joml.Vector3f;

/** One corner of a quad: position (in blocks) and texture coordinates. */
public record GeoVertex(Vector3f position, float texU, float texV) {
    public GeoVertex(double x, double y, double z) {
        this(new Vector3f((float) x, (float) y, (float) z), 0, 0);
    }

    public GeoVertex withUVs(float u, float v) {
        return new GeoVertex(position, u, v);
    }
}
