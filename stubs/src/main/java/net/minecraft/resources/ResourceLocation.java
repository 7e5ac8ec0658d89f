// Stand-in for the host API type net.minecraft.resources.ResourceLocation (skeleton; no registry serves it).
package net.minecraft.resources;

public class ResourceLocation {
}
