// Stand-in for the host API type net.minecraft.server.packs.metadata.pack.PackMetadataSection (skeleton; no registry serves it).
package net.minecraft.server.packs.metadata.pack;

public class PackMetadataSection {
}
