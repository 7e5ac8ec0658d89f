// Stand-in for the host API type net.minecraft.world.damagesource.DamageSource (skeleton; no registry serves it).
package net.minecraft.world.damagesource;

public class DamageSource {
}
