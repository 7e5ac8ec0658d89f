// Stand-in for Minecraft's net.minecraft.core.Position: only what this project calls.
package net.minecraft.core;

public interface Position {
    double x();

    double y();

    double z();
}
