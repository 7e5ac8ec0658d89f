package net.lannefen.liberanimalium.sound.client;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

/**
 * How long a take is, read from the OGG itself: the total sample count is the
 * granule position of the final page, divided by the Vorbis sample rate.
 */
final class TakeLengths {
    private TakeLengths() {}

    /**
     * Caches per file, failures included as -1, and is never cleared.
     */
    private static final Map<ResourceLocation, Float> SECONDS = new HashMap<>();

    /**
     * The played length of this take in seconds (file length divided by pitch),
     * or {@code -1} when it cannot be read or the pitch is not positive.
     */
    static float seconds(SoundInstance instance) {
        if (instance.getSound() == null || instance.getSound() == SoundManager.EMPTY_SOUND) return -1f;
        float length = SECONDS.computeIfAbsent(instance.getSound().getPath(), TakeLengths::read);
        float pitch = instance.getPitch();
        // For example, a 2.0 s file played at pitch 1.25 lasts 1.6 s.
        if (length <= 0 || pitch <= 0) return -1f;
        return length / pitch;
    }

    private static float read(ResourceLocation path) {
        Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(path);
        if (resource.isEmpty()) return -1f;
        try (InputStream in = resource.get().open()) {
            return length(in.readAllBytes());
        } catch (IOException e) {
            // Cached: a broken take must not be re-read every frame.
            return -1f;
        }
    }

    /** Seconds from the Vorbis identification rate and the last page's granule. */
    static float length(byte[] ogg) {
        // Sample rate from the Vorbis identification header.
        int rate = -1;
        // Only the first 256 bytes are searched. The i + 15 bound keeps the 4-byte rate read at i
        // + 12 inside the array.
        for (int i = 0; i + 15 < Math.min(ogg.length, 256); i++) {
            if (ogg[i] == 0x01 && ogg[i + 1] == 'v' && ogg[i + 2] == 'o'
                    && ogg[i + 3] == 'r' && ogg[i + 4] == 'b' && ogg[i + 5] == 'i' && ogg[i + 6] == 's') {
                // Offset 12 skips the type byte, "vorbis", the 4-byte version and the channel
                // byte.
                rate = int32(ogg, i + 12);
                break;
            }
        }
        // Last "OggS" page header; granule (sample count) is 6 bytes in.
        for (int i = ogg.length - 27; i >= 0; i--) {
            if (ogg[i] == 'O' && ogg[i + 1] == 'g' && ogg[i + 2] == 'g' && ogg[i + 3] == 'S') {
                // The granule is a little-endian 64-bit value. The low word is masked so that its
                // sign bit is not carried into the high word.
                long granule = (int32(ogg, i + 6) & 0xFFFFFFFFL) | ((long) int32(ogg, i + 10) << 32);
                // For example, 88200 samples at 44100 Hz gives 2.0 s. A granule that is not
                // positive yields -1.
                return granule > 0 && rate > 0 ? granule / (float) rate : -1f;
            }
        }
        return -1f;
    }

    private static int int32(byte[] b, int at) {
        // Little-endian, as the Ogg and Vorbis headers store these fields.
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
    }
}
