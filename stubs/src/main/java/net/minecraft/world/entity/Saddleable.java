// Stand-in for the host API type net.minecraft.world.entity.Saddleable (skeleton; no registry serves it).
package net.minecraft.world.entity;

public interface Saddleable {
}
