// Stand-in for the host API type net.minecraft.world.effect.MobEffectCategory (skeleton; no registry serves it).
package net.minecraft.world.effect;

public class MobEffectCategory {
}
