// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.ChestType: only what this project calls.
package net.minecraft.world.level.block.state.properties;

public enum ChestType {
    SINGLE, LEFT, RIGHT
}
