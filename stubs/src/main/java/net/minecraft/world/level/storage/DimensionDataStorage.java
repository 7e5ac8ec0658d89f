// Stand-in for the host API type net.minecraft.world.level.storage.DimensionDataStorage (skeleton; no registry serves it).
package net.minecraft.world.level.storage;

public class DimensionDataStorage {
}
