// Stand-in for the host API type net.minecraft.world.effect.MobEffects (skeleton; no registry serves it).
package net.minecraft.world.effect;

public class MobEffects {
}
