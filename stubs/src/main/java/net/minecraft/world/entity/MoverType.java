// Stand-in for Minecraft's net.minecraft.world.entity.MoverType: only what this project calls.
package net.minecraft.world.entity;

public enum MoverType {
    SELF, PLAYER, PISTON, SHULKER_BOX, SHULKER
}
