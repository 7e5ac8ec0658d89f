// Stand-in for the host API type net.minecraft.world.level.saveddata.SavedData (skeleton; no registry serves it).
package net.minecraft.world.level.saveddata;

public class SavedData {
    public static class Factory {
    }
}
