// Stand-in for the host API type net.minecraft.core.HolderLookup (skeleton; no registry serves it).
package net.minecraft.core;

public class HolderLookup {
}
