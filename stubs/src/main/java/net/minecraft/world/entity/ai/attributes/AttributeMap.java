// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeMap: the live attribute instances of one entity.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * Creates instances lazily from the supplier and reads supplier values for ones not yet created.
 */
public class AttributeMap {
    private final Map<Attribute, AttributeInstance> attributes = new LinkedHashMap<>();
    private final AttributeSupplier supplier;

    public AttributeMap(AttributeSupplier supplier) {
        this.supplier = supplier;
    }

    @Nullable
    public AttributeInstance getInstance(Holder<Attribute> attribute) {
        AttributeInstance instance = attributes.get(attribute.value());
        if (instance == null) {
            instance = supplier.createInstance(i -> { }, attribute);
            if (instance != null) attributes.put(attribute.value(), instance);
        }
        return instance;
    }

    public boolean hasAttribute(Holder<Attribute> attribute) {
        return attributes.get(attribute.value()) != null || supplier.hasAttribute(attribute);
    }

    public boolean hasModifier(Holder<Attribute> attribute, net.minecraft.resources.ResourceLocation id) {
        AttributeInstance instance = attributes.get(attribute.value());
        return instance != null ? instance.getModifier(id) != null : false;
    }

    public double getValue(Holder<Attribute> attribute) {
        AttributeInstance instance = attributes.get(attribute.value());
        return instance != null ? instance.getValue() : supplier.getValue(attribute);
    }

    public double getBaseValue(Holder<Attribute> attribute) {
        AttributeInstance instance = attributes.get(attribute.value());
        return instance != null ? instance.getBaseValue() : supplier.getBaseValue(attribute);
    }

    /**
     * Returns every created instance, without vanilla's filter to client-syncable attributes.
     */
    public Collection<AttributeInstance> getSyncableAttributes() {
        return attributes.values();
    }

    public ListTag save() {
        ListTag list = new ListTag();
        for (AttributeInstance instance : attributes.values()) list.add(instance.save());
        return list;
    }

    public void load(ListTag list) {
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompound(i);
            String id = tag.getString("id");
            // Matches ids to supplier description ids, not to vanilla's attribute registry keys.
            for (AttributeInstance template : supplier.templates()) {
                if (template.getAttribute().value().getDescriptionId().equals(id)) {
                    AttributeInstance instance = getInstance(template.getAttribute());
                    if (instance != null) instance.load(tag);
                }
            }
        }
    }

}
