// Stand-in for the host API type net.minecraft.sounds.SoundEvent (skeleton; no registry serves it).
package net.minecraft.sounds;

public class SoundEvent {
}
