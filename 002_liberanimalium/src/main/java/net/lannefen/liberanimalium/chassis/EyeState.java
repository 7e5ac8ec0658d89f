package net.lannefen.liberanimalium.chassis;

import net.lannefen.liberanimalium.body.anim.binding.AnimSignalSync;
import net.minecraft.util.Mth;

/**
 * Per-entity smoothing for the eye glow: eases toward the regard value read
 * from the body's packed social signals through {@link AnimSignalSync}.
 */
public final class EyeState {

    /** Per-tick ease factor toward the target mood. */
    static final float EASE = 0.15f;

    private float mood;
    private float moodO;

    /** Advance one tick toward the current target mood. */
    void tick(FaunaBase body) {
        // Saved before the update so that mood(partialTick) blends from the previous tick's value.
        moodO = mood;
        float target = AnimSignalSync.regardOf(body.getSyncedSocialSignalsPacked());
        // Each tick closes 15% of the remaining gap. From 0 toward a target of 1 the mood reads
        // 0.15, then 0.2775.
        mood += (target - mood) * EASE;
    }

    /** The mood for this frame, interpolated between the last two ticks. */
    public float mood(float partialTick) {
        return Mth.lerp(partialTick, moodO, mood);
    }
}
