// Stand-in for the host API type net.minecraft.world.entity.animal.Animal (skeleton; no registry serves it).
package net.minecraft.world.entity.animal;

public class Animal {
}
