// Stand-in for the host API type net.minecraft.nbt.StringTag (skeleton; no registry serves it).
package net.minecraft.nbt;

public class StringTag {
}
