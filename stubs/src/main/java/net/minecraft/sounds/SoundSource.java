// Stand-in for the host API type net.minecraft.sounds.SoundSource (skeleton; no registry serves it).
package net.minecraft.sounds;

public class SoundSource {
}
