// Stand-in for the host API type net.minecraft.world.entity.ai.attributes.AttributeModifier (skeleton; no registry serves it).
package net.minecraft.world.entity.ai.attributes;

public class AttributeModifier {
    public static class Operation {
    }
}
