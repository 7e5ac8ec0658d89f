// Stand-in for Minecraft's net.minecraft.client.renderer.LevelRenderer: headless, no lighting engine, so every spot is fully lit.
package net.minecraft.client.renderer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

public class LevelRenderer {
    private final Minecraft minecraft;

    public LevelRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public static int getLightColor(BlockGetter level, BlockPos pos) {
        return LightTexture.FULL_BRIGHT;
    }

    public void needsUpdate() {
    }

    public void allChanged() {
    }
}
