// Stand-in for AzureLib's mod.azure.azurelib.common.cache.object.GeoCube: only what this project calls.
package mod.azure.azurelib.common.cache.object;

import net.minecraft.world.phys.Vec3;

/** A baked cube: its faces, pivot (in sixteenths), rotation (radians) and size. */
public record GeoCube(GeoQuad[] quads, Vec3 pivot, Vec3 rotation, Vec3 size, double inflate, boolean mirror) {
}
