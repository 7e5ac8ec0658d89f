// Stand-in for the host API type net.minecraft.network.syncher.SynchedEntityData (skeleton; no registry serves it).
package net.minecraft.network.syncher;

public class SynchedEntityData {
    public static class Builder {
    }
}
