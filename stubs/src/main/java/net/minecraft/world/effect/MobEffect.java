// Stand-in for the host API type net.minecraft.world.effect.MobEffect (skeleton; no registry serves it).
package net.minecraft.world.effect;

public class MobEffect {
}
