// Stand-in for the host API type net.minecraft.server.packs.PackResources (skeleton; no registry serves it).
package net.minecraft.server.packs;

public interface PackResources {
}
