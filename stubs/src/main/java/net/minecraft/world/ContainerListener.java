// Stand-in for Minecraft's net.minecraft.world.ContainerListener: only what this project calls.
package net.minecraft.world;

public interface ContainerListener {
    void containerChanged(Container container);
}
