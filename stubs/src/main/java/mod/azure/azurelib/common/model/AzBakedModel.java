// Stand-in for AzureLib's mod.azure.azurelib.common.model.AzBakedModel: only what this project calls.
package mod.azure.azurelib.common.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** A baked model: its top-level bones, every bone indexed by name, and an id. */
public class AzBakedModel {
    private final List<AzBone> topLevelBones;
    private final Map<String, AzBone> bonesByName = new LinkedHashMap<>();
    private final UUID modelUUID;

    public AzBakedModel(List<AzBone> topLevelBones, UUID modelUUID) {
        this.topLevelBones = List.copyOf(topLevelBones);
        this.modelUUID = modelUUID;
        for (AzBone bone : this.topLevelBones) {
            index(bone, null);
        }
    }

    public AzBakedModel(List<AzBone> topLevelBones) {
        this(topLevelBones, UUID.randomUUID());
    }

    private void index(AzBone bone, AzBone parent) {
        // Bones grafted in from a copy are relinked to the bone that now holds them.
        if (parent != null && bone.getParent() != parent) bone.setParent(parent);
        bonesByName.putIfAbsent(bone.getName(), bone);
        for (AzBone child : bone.getChildBones()) {
            index(child, bone);
        }
    }

    public java.util.Optional<AzBone> getBone(String name) {
        return java.util.Optional.ofNullable(getBoneOrNull(name));
    }

    public AzBone getBoneOrNull(String name) {
        return name == null ? null : bonesByName.get(name);
    }

    public List<AzBone> getTopLevelBones() {
        return topLevelBones;
    }

    public Map<String, AzBone> getBonesByName() {
        return Collections.unmodifiableMap(bonesByName);
    }

    public UUID getModelUUID() {
        return modelUUID;
    }

    /** A copy with every bone copied, so posing the copy leaves this model alone. */
    public AzBakedModel deepCopy() {
        List<AzBone> copies = new java.util.ArrayList<>();
        for (AzBone bone : topLevelBones) {
            AzBone copy = bone.deepCopy();
            copy.setParent(null);
            copies.add(copy);
        }
        return new AzBakedModel(copies, modelUUID);
    }
}
