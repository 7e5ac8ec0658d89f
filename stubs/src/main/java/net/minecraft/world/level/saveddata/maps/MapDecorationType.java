// Stand-in for Minecraft's net.minecraft.world.level.saveddata.maps.MapDecorationType: only what this project calls.
package net.minecraft.world.level.saveddata.maps;

public record MapDecorationType(String assetId, boolean showOnItemFrame, int mapColor, boolean explorationMapElement, boolean trackCount) {
}
