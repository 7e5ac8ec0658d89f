// Stand-in for the host API type net.minecraft.world.entity.AgeableMob (skeleton; no registry serves it).
package net.minecraft.world.entity;

public class AgeableMob {
    public static class AgeableMobGroupData {
    }
}
