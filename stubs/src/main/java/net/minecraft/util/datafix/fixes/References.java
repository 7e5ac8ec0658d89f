// Stand-in for the host API type net.minecraft.util.datafix.fixes.References (skeleton; no registry serves it).
package net.minecraft.util.datafix.fixes;

public class References {
}
