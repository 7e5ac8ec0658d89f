// Stand-in for the host API type net.minecraft.world.phys.HitResult (skeleton; no registry serves it).
package net.minecraft.world.phys;

public class HitResult {
    public static class Type {
    }
}
