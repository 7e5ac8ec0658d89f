// Stand-in for the host API type net.minecraft.server.packs.metadata.MetadataSectionSerializer (skeleton; no registry serves it).
package net.minecraft.server.packs.metadata;

public class MetadataSectionSerializer {
}
