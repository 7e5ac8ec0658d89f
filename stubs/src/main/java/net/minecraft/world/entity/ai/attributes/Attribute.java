// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.Attribute: only what this project calls.
package net.minecraft.world.entity.ai.attributes;

/**
 * Holds a description id, default value and client-sync flag; sanitizeValue passes any value
 * through unchanged.
 */
public class Attribute {
    private final double defaultValue;
    private final String descriptionId;
    private boolean syncable;

    protected Attribute(String descriptionId, double defaultValue) {
        this.descriptionId = descriptionId;
        this.defaultValue = defaultValue;
    }

    public double getDefaultValue() {
        return defaultValue;
    }

    public boolean isClientSyncable() {
        return syncable;
    }

    public Attribute setSyncable(boolean syncable) {
        this.syncable = syncable;
        return this;
    }

    public double sanitizeValue(double value) {
        return value;
    }

    public String getDescriptionId() {
        return descriptionId;
    }

    @Override
    public String toString() {
        return "Attribute[" + descriptionId + "]";
    }
}
