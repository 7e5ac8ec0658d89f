// Stand-in for the host API type net.minecraft.world.level.block.state.properties.ChestType (skeleton; no registry serves it).
package net.minecraft.world.level.block.state.properties;

public class ChestType {
}
