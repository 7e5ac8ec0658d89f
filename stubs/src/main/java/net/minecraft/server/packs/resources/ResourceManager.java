// Stand-in for the host API type net.minecraft.server.packs.resources.ResourceManager (skeleton; no registry serves it).
package net.minecraft.server.packs.resources;

public class ResourceManager {
}
