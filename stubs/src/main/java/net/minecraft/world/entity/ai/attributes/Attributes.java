// Stand-in for the host API type net.minecraft.world.entity.ai.attributes.Attributes (skeleton; no registry serves it).
package net.minecraft.world.entity.ai.attributes;

public class Attributes {
}
