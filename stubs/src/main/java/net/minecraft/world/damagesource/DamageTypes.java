// Stand-in for the host API type net.minecraft.world.damagesource.DamageTypes (skeleton; no registry serves it).
package net.minecraft.world.damagesource;

public class DamageTypes {
}
