// Stand-in for the host API type net.minecraft.sounds.SoundEvents (skeleton; no registry serves it).
package net.minecraft.sounds;

public class SoundEvents {
}
