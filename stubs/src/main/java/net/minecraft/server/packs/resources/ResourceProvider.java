// Stand-in for the host API type net.minecraft.server.packs.resources.ResourceProvider (skeleton; no registry serves it).
package net.minecraft.server.packs.resources;

public class ResourceProvider {
}
