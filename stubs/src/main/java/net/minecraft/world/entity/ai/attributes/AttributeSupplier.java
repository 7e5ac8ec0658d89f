// Stand-in for the host API type net.minecraft.world.entity.ai.attributes.AttributeSupplier (skeleton; no registry serves it).
package net.minecraft.world.entity.ai.attributes;

public class AttributeSupplier {
    public static class Builder {
    }
}
