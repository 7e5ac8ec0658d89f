// Stand-in for Minecraft's net.minecraft.world.level.saveddata.maps.MapDecoration: only what this project calls.
package net.minecraft.world.level.saveddata.maps;

import net.minecraft.core.Holder;

public record MapDecoration(Holder<MapDecorationType> type, byte x, byte y, byte rot) {
}
