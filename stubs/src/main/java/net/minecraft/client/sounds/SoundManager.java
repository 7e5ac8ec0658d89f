// Stand-in for the host API type net.minecraft.client.sounds.SoundManager (skeleton; no registry serves it).
package net.minecraft.client.sounds;

public class SoundManager {
}
