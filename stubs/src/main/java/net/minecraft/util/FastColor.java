// Stand-in for the host API type net.minecraft.util.FastColor (skeleton; no registry serves it).
package net.minecraft.util;

public class FastColor {
}
