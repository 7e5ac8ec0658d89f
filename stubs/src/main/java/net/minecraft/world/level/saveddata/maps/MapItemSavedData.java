// Stand-in for the host API type net.minecraft.world.level.saveddata.maps.MapItemSavedData (skeleton; no registry serves it).
package net.minecraft.world.level.saveddata.maps;

public class MapItemSavedData {
}
