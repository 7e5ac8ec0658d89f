// Stand-in for Minecraft's net.minecraft.world.level.NaturalSpawner: only what this project calls.
// Only the unreferenced compat/v20 code uses it (by an obfuscated name), so nothing is declared.
package net.minecraft.world.level;

public final class NaturalSpawner {
    private NaturalSpawner() {}
}
