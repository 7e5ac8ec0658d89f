package net.lannefen.liberanimalium.render.layer;

import java.util.Set;
import java.util.UUID;

import mod.azure.azurelib.common.render.AzRendererPipelineContext;

/**
 * A layer's contract with the dispatcher for per-bone rendering.
 */
public interface BoneAudience {

    /**
     * Add the bone names this layer wishes to receive per-bone callbacks for.
     * Implementations must leave {@code into} untouched and return without
     * adding to it if the layer has nothing to declare this frame.
     */
    void wantedBones(AzRendererPipelineContext<UUID, ?> ctx, Set<String> into);
}
