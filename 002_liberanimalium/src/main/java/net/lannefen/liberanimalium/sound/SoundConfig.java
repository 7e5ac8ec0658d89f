package net.lannefen.liberanimalium.sound;

import com.google.gson.JsonObject;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

/**
 * One voice: which sound, how loud, how pitched and how far heard.
 *
 * @param soundId  the sound id; {@code null} for {@link #SILENT} or an unparseable id
 * @param volume   volume, {@code 1.0} by default
 * @param pitch    base pitch, {@code 1.0} by default
 * @param variance pitch jitter of up to ±{@code variance}, drawn from the body's own random
 * @param range    fixed hearing range in blocks; {@code 0} is the sound's own range
 */
public record SoundConfig(ResourceLocation soundId, float volume, float pitch, float variance, int range) {

    /** A voice that plays nothing. */
    public static final SoundConfig SILENT = new SoundConfig(null, 0.0f, 1.0f, 0.0f, 0);

    /** A voice from its JSON object; throws on a negative {@code range}. */
    public static SoundConfig parse(JsonObject json) {
        // The range must be an integer; a non-numeric value throws.
        int range = json.has("range") ? json.get("range").getAsInt() : 0;
        // Zero is allowed; it leaves the event's own range.
        if (range < 0) throw new IllegalArgumentException("range is 0 (the event's own) or a number of blocks");
        return new SoundConfig(
                net.minecraft.resources.ResourceLocation.tryParse(json.get("sound").getAsString()),
                json.has("volume") ? json.get("volume").getAsFloat() : 1.0f,
                json.has("pitch") ? json.get("pitch").getAsFloat() : 1.0f,
                json.has("variance") ? json.get("variance").getAsFloat() : 0.0f,
                range);
    }

    /** The sound event this voice names, looked up when played; {@code null} without an id. */
    public SoundEvent sound() {
        // Looked up on every call, not stored.
        return soundId == null ? null : net.lannefen.liberanimalium.platform.registry.Regs.sound(soundId);
    }

    /** This play's pitch: the base plus a uniform ±{@code variance} draw from the body's own
     * random. {@code variance = 0} draws nothing. */
    public float pitchFor(net.minecraft.util.RandomSource random) {
        // A negative variance is treated as none.
        if (variance <= 0.0f) return pitch;
        // Pitch 1.0 with variance 0.2: nextFloat in [0, 1) gives a pitch in [0.8, 1.2).
        return pitch + (random.nextFloat() - 0.5f) * variance * 2.0f;
    }
}
