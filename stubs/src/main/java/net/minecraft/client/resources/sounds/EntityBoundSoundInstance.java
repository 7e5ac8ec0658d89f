// Stand-in for the host API type net.minecraft.client.resources.sounds.EntityBoundSoundInstance (skeleton; no registry serves it).
package net.minecraft.client.resources.sounds;

public class EntityBoundSoundInstance {
}
