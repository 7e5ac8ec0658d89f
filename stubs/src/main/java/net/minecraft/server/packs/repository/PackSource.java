// Stand-in for the host API type net.minecraft.server.packs.repository.PackSource (skeleton; no registry serves it).
package net.minecraft.server.packs.repository;

public class PackSource {
}
