/*
 * Merges an attachment model into a base model by bone name and memoizes each merged result per
 * pair of identifiers. getOrComposite keys the shared cache on both ids, composite deep-copies the
 * base and grafts each top-level attachment bone into the copy, and clearCache drops every stored
 * composite so the next request rebuilds it.
 */
package net.lannefen.liberanimalium.render;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mod.azure.azurelib.common.model.AzBakedModel;
import mod.azure.azurelib.common.model.AzBone;

import net.minecraft.resources.ResourceLocation;

public class ModelCompositor {

    private static final Map<String, AzBakedModel> COMPOSITE_CACHE = new ConcurrentHashMap<>();

    public static AzBakedModel getOrComposite(ResourceLocation baseId, AzBakedModel baseModel,
                                               ResourceLocation attachmentId, AzBakedModel attachmentModel) {
        // The key joins both ids with ":", so a later call with the same ids returns the stored
        // composite even if different model objects are passed, until clearCache runs.
        String cacheKey = baseId.toString() + ":" + attachmentId.toString();
        return COMPOSITE_CACHE.computeIfAbsent(cacheKey, k -> composite(baseModel, attachmentModel));
    }

    private static AzBakedModel composite(AzBakedModel base, AzBakedModel attachment) {
        AzBakedModel result = base.deepCopy();
        for (AzBone attachTopBone : attachment.getTopLevelBones()) {
            graftRecursively(result, attachTopBone);
        }
        // The result wraps the grafted copy's top-level bones under the base model's UUID.
        return new AzBakedModel(result.getTopLevelBones(), base.getModelUUID());
    }

    private static void graftRecursively(AzBakedModel targetModel, AzBone sourceBone) {
        // A source bone whose name the target lacks is skipped with its whole subtree; only
        // children of a matched bone are deep-copied in when missing.
        AzBone targetBone = targetModel.getBoneOrNull(sourceBone.getName());
        if (targetBone != null) {
            targetBone.getCubes().addAll(sourceBone.getCubes());
            for (AzBone sourceChild : sourceBone.getChildBones()) {
                if (targetModel.getBoneOrNull(sourceChild.getName()) != null) {
                    graftRecursively(targetModel, sourceChild);
                } else {
                    targetBone.getChildBones().add(sourceChild.deepCopy());
                }
            }
        }
    }

    public static void clearCache() {
        COMPOSITE_CACHE.clear();
    }
}
