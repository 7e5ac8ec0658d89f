// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeModifier: only what this project calls.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

/**
 * Saves and loads id, amount and operation as tags.
 */
public record AttributeModifier(ResourceLocation id, double amount, Operation operation) {
    public boolean is(ResourceLocation other) {
        return id.equals(other);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", id.toString());
        tag.putDouble("amount", amount);
        tag.putString("operation", operation.getSerializedName());
        return tag;
    }

    public static AttributeModifier load(CompoundTag tag) {
        // An unknown operation name falls back to ADD_VALUE; vanilla's codec load yields null on
        // bad data.
        Operation op = Operation.ADD_VALUE;
        for (Operation o : Operation.values()) if (o.getSerializedName().equals(tag.getString("operation"))) op = o;
        return new AttributeModifier(ResourceLocation.parse(tag.getString("id")), tag.getDouble("amount"), op);
    }

    public enum Operation {
        ADD_VALUE("add_value", 0),
        ADD_MULTIPLIED_BASE("add_multiplied_base", 1),
        ADD_MULTIPLIED_TOTAL("add_multiplied_total", 2);

        private final String name;
        private final int id;

        Operation(String name, int id) {
            this.name = name;
            this.id = id;
        }

        public int id() {
            return id;
        }

        public String getSerializedName() {
            return name;
        }
    }
}
