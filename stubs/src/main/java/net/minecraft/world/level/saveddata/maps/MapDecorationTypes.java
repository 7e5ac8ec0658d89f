// Stand-in for the host API type net.minecraft.world.level.saveddata.maps.MapDecorationTypes (skeleton; no registry serves it).
package net.minecraft.world.level.saveddata.maps;

public class MapDecorationTypes {
}
