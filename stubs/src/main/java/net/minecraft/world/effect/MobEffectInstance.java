// Stand-in for the host API type net.minecraft.world.effect.MobEffectInstance (skeleton; no registry serves it).
package net.minecraft.world.effect;

public class MobEffectInstance {
}
