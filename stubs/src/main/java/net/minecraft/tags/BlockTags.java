// Stand-in for the host API type net.minecraft.tags.BlockTags (skeleton; no registry serves it).
package net.minecraft.tags;

public class BlockTags {
}
