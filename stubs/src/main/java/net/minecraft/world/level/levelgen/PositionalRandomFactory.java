// Stand-in for Minecraft's net.minecraft.world.level.levelgen.PositionalRandomFactory: only what this project calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

public interface PositionalRandomFactory {
    RandomSource at(int x, int y, int z);

    RandomSource fromHashOf(String name);
}
