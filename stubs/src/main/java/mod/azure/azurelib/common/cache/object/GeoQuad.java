// Stand-in for AzureLib's mod.azure.azurelib.common.cache.object.GeoQuad: only what this project calls.
package mod.azure.azurelib.common.cache.object;

import org.joml.Vector3f;

/** One face of a cube: four vertices and a normal. */
public record GeoQuad(GeoVertex[] vertices, Vector3f normal) {
}
