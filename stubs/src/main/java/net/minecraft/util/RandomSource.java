// Stand-in for the host API type net.minecraft.util.RandomSource (skeleton; no registry serves it).
package net.minecraft.util;

public interface RandomSource {
}
