// Stand-in for AzureLib's mod.azure.azurelib.common.model.AzBone: only what this project calls.
package mod.azure.azurelib.common.model;

import java.util.ArrayList;
import java.util.List;

import mod.azure.azurelib.common.cache.object.GeoCube;

/**
 * One bone of a baked model: name, parent and children, cubes, pivot (sixteenths), and the
 * animated rotation (radians), position offset (sixteenths) and scale.
 */
public class AzBone {
    private AzBone parent;
    private final String name;
    private final List<AzBone> children = new ArrayList<>();
    private final List<GeoCube> cubes = new ArrayList<>();

    private float pivotX, pivotY, pivotZ;
    private float rotX, rotY, rotZ;
    private float posX, posY, posZ;
    private float scaleX = 1, scaleY = 1, scaleZ = 1;

    private boolean hidden;
    private boolean hidingChildren;
    private boolean positionChanged, rotationChanged, scaleChanged;

    private AzBoneSnapshot initialSnapshot;

    public AzBone(AzBone parent, String name) {
        this(parent, name, 0, 0, 0, 0, 0, 0);
    }

    public AzBone(AzBone parent, String name, float pivotX, float pivotY, float pivotZ,
                  float rotX, float rotY, float rotZ) {
        this.parent = parent;
        this.name = name;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.pivotZ = pivotZ;
        this.rotX = rotX;
        this.rotY = rotY;
        this.rotZ = rotZ;
        this.initialSnapshot = new AzBoneSnapshot(this);
    }

    public String getName() { return name; }
    public AzBone getParent() { return parent; }
    /** Relinks this bone under another parent (used when a model is assembled from copied bones). */
    public void setParent(AzBone parent) { this.parent = parent; }
    public List<AzBone> getChildBones() { return children; }
    public List<GeoCube> getCubes() { return cubes; }

    public float getPivotX() { return pivotX; }
    public float getPivotY() { return pivotY; }
    public float getPivotZ() { return pivotZ; }

    public float getRotX() { return rotX; }
    public float getRotY() { return rotY; }
    public float getRotZ() { return rotZ; }
    public float getPosX() { return posX; }
    public float getPosY() { return posY; }
    public float getPosZ() { return posZ; }
    public float getScaleX() { return scaleX; }
    public float getScaleY() { return scaleY; }
    public float getScaleZ() { return scaleZ; }

    public void setRotX(float value) { rotX = value; markRotationAsChanged(); }
    public void setRotY(float value) { rotY = value; markRotationAsChanged(); }
    public void setRotZ(float value) { rotZ = value; markRotationAsChanged(); }
    public void setPosX(float value) { posX = value; markPositionAsChanged(); }
    public void setPosY(float value) { posY = value; markPositionAsChanged(); }
    public void setPosZ(float value) { posZ = value; markPositionAsChanged(); }
    public void setScaleX(float value) { scaleX = value; markScaleAsChanged(); }
    public void setScaleY(float value) { scaleY = value; markScaleAsChanged(); }
    public void setScaleZ(float value) { scaleZ = value; markScaleAsChanged(); }

    public boolean isHidden() { return hidden; }
    public void setHidden(boolean hidden) { this.hidden = hidden; }
    public boolean isHidingChildren() { return hidingChildren; }
    public void setChildrenHidden(boolean hide) { this.hidingChildren = hide; }

    public void markPositionAsChanged() { positionChanged = true; }
    public void markRotationAsChanged() { rotationChanged = true; }
    public void markScaleAsChanged() { scaleChanged = true; }
    public boolean hasPositionChanged() { return positionChanged; }
    public boolean hasRotationChanged() { return rotationChanged; }
    public boolean hasScaleChanged() { return scaleChanged; }

    public void resetStateChanges() {
        positionChanged = false;
        rotationChanged = false;
        scaleChanged = false;
    }

    /** The rest pose captured when the bone was built. */
    public AzBoneSnapshot getInitialAzSnapshot() { return initialSnapshot; }

    /** Re-captures the current values as the rest pose. */
    public void saveInitialSnapshot() { initialSnapshot = new AzBoneSnapshot(this); }

    /** A copy of this bone and its subtree; the copy keeps this bone's parent until it is relinked. */
    public AzBone deepCopy() {
        return copyUnder(parent);
    }

    private AzBone copyUnder(AzBone newParent) {
        AzBone copy = new AzBone(newParent, name, pivotX, pivotY, pivotZ, rotX, rotY, rotZ);
        copy.posX = posX;
        copy.posY = posY;
        copy.posZ = posZ;
        copy.scaleX = scaleX;
        copy.scaleY = scaleY;
        copy.scaleZ = scaleZ;
        copy.hidden = hidden;
        copy.hidingChildren = hidingChildren;
        copy.initialSnapshot = initialSnapshot;
        copy.cubes.addAll(cubes);
        for (AzBone child : children) {
            copy.children.add(child.copyUnder(copy));
        }
        return copy;
    }

    @Override
    public String toString() {
        return "AzBone[" + name + "]";
    }
}
