// Stand-in for the host API type net.minecraft.world.entity.ai.village.poi.PoiManager (skeleton; no registry serves it).
package net.minecraft.world.entity.ai.village.poi;

public class PoiManager {
    public static class Occupancy {
    }
}
