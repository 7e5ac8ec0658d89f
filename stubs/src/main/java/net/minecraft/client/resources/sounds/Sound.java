// Stand-in for Minecraft's net.minecraft.client.resources.sounds.Sound: one sound file a sound event resolves to.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

public class Sound {
    private final ResourceLocation location;
    private final float volume;
    private final float pitch;

    public Sound(ResourceLocation location, float volume, float pitch) {
        this.location = location;
        this.volume = volume;
        this.pitch = pitch;
    }

    public ResourceLocation getLocation() {
        return location;
    }

    /** Path of the sound file: sounds/&lt;path&gt;.ogg in the location's namespace. */
    public ResourceLocation getPath() {
        return ResourceLocation.fromNamespaceAndPath(location.getNamespace(), "sounds/" + location.getPath() + ".ogg");
    }

    public float getVolume() {
        return volume;
    }

    public float getPitch() {
        return pitch;
    }

    @Override
    public String toString() {
        return "Sound[" + location + "]";
    }
}
