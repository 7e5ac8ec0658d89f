// Stand-in for the host API type net.minecraft.resources.ResourceKey (skeleton; no registry serves it).
package net.minecraft.resources;

public class ResourceKey {
}
