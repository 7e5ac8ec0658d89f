// Stand-in for AzureLib's mod.azure.azurelib.common.render.entity.AzEntityLayerRenderer: only what this project calls.
package mod.azure.azurelib.common.render.entity;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import mod.azure.azurelib.common.render.AzLayerRenderer;
import mod.azure.azurelib.common.render.layer.AzRenderLayer;

import net.minecraft.world.entity.Entity;

/** The layer runner of entity renderers. */
public class AzEntityLayerRenderer<T extends Entity> extends AzLayerRenderer<UUID, T> {
    public AzEntityLayerRenderer(Supplier<List<AzRenderLayer<UUID, T>>> renderLayerSupplier) {
        super(renderLayerSupplier);
    }
}
