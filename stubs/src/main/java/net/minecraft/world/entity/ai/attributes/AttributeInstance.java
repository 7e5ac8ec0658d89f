// Stand-in for the host API type net.minecraft.world.entity.ai.attributes.AttributeInstance (skeleton; no registry serves it).
package net.minecraft.world.entity.ai.attributes;

public class AttributeInstance {
}
