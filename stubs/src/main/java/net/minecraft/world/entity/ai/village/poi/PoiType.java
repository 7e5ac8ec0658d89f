// Stand-in for the host API type net.minecraft.world.entity.ai.village.poi.PoiType (skeleton; no registry serves it).
package net.minecraft.world.entity.ai.village.poi;

public class PoiType {
}
