// Stand-in for Minecraft's net.minecraft.client.sounds.SoundManager: headless, keeps a record of what plays instead of mixing audio.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

public class SoundManager {
    public static final Sound EMPTY_SOUND = new Sound(ResourceLocation.fromNamespaceAndPath("minecraft", "empty"), 1f, 1f);

    private final List<SoundInstance> active = new ArrayList<>();
    private final List<SoundInstance> history = Collections.synchronizedList(new ArrayList<>());

    /** Starts the sound (resolving it); a sound at volume 0 only starts if it may start silent. */
    public void play(SoundInstance sound) {
        if (sound == null || !sound.canPlaySound()) return;
        sound.resolve(this);
        if (sound.getVolume() <= 0f && !sound.canStartSilent()) return;
        active.add(sound);
        synchronized (history) {
            history.add(sound);
            if (history.size() > 4096) history.remove(0);
        }
    }

    public void playDelayed(SoundInstance sound, int delay) {
        play(sound);
    }

    public void stop(SoundInstance sound) {
        active.remove(sound);
    }

    public void stop() {
        active.clear();
    }

    public void stop(ResourceLocation location, SoundSource source) {
        active.removeIf(s -> (location == null || location.equals(s.getLocation())) && (source == null || source == s.getSource()));
    }

    public boolean isActive(SoundInstance sound) {
        return active.contains(sound);
    }

    /** Ticks the tickable sounds and ends the ones that stopped or were not looping. */
    public void tick(boolean paused) {
        if (paused) return;
        for (Iterator<SoundInstance> it = active.iterator(); it.hasNext(); ) {
            SoundInstance s = it.next();
            if (s instanceof TickableSoundInstance t) {
                t.tick();
                if (t.isStopped()) it.remove();
            } else if (!s.isLooping()) {
                it.remove();
            }
        }
    }

    /** Stand-in hook: the sounds playing now. */
    public List<SoundInstance> activeSounds() {
        return List.copyOf(active);
    }

    /** Stand-in hook: the sounds started (the last 4096), oldest first. */
    public List<SoundInstance> playedSounds() {
        synchronized (history) {
            return new ArrayList<>(history);
        }
    }
}
