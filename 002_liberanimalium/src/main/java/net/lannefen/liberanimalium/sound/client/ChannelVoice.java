package net.lannefen.liberanimalium.sound.client;

import java.util.HashMap;
import java.util.Map;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.sound.FaunaSoundHelper;
import net.lannefen.liberanimalium.sound.SoundConfig;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.EntityBoundSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.sounds.SoundEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Sustained-action voices: an optional {@code _start}, then {@code _loop},
 * and an optional {@code _end} on release.
 *
 * <p>{@code _start} plays at full volume while the loop is started muted at
 * the same pitch. Shortly before the {@link TakeLengths OGG length} of the
 * starter runs out ({@code SWAP_BEFORE_END_TICKS} early), or when the starter
 * stops playing, the loop is brought up to full volume and the starter is
 * stopped. On release the starter is stopped; if an {@code _end} exists and
 * the loop already took over, the loop fades out over {@code RELEASE_TICKS},
 * otherwise it is stopped. The {@code _end} then plays.
 */
final class ChannelVoice {
    /** Ticks the loop fades out over on release. */
    private static final int RELEASE_TICKS = 3;
    /** Ticks before the end of the {@code _start} take at which the loop takes over. */
    private static final int SWAP_BEFORE_END_TICKS = 2;

    /** The takes held for one body. {@code start} is null once the loop has
     * taken over, or when there was no starter. */
    private record Held(
            @Nullable Take start,
            @Nullable Take loop,
            /** Game tick past which {@code start} is retired for {@code loop}.
             * Stamped from the {@code _start} OGG's length at engage.
             * {@code Long.MAX_VALUE} when the length was unknown. */
            long swapAt) {}

    /**
     * Keyed by entity id, with one entry per body on this channel. An entry exists from engage
     * until release or removal.
     */
    private final Map<Integer, Held> held = new HashMap<>();

    /**
     * (De)materialize one body's voices to match the caller's verdict.
     */
    void tick(FaunaBase body, boolean on,
              @Nullable String start, String loop, boolean looping, @Nullable String end) {
        SoundManager sounds = Minecraft.getInstance().getSoundManager();
        Held now = held.get(body.getId());
        // Game time of the body's level.
        long tick = body.level().getGameTime();

        if (on) {
            if (now == null) {
                // NaN pitch lets the starter roll its own pitch. The loop then reuses that pitch,
                // so the handover does not jump.
                Take opening = Take.of(body, start, false, Float.NaN);
                if (opening == null) {
                    // With no starter the loop plays at full at once. If the loop has no sound
                    // either, a null loop is held, and the restart branch below retries every
                    // tick.
                    held.put(body.getId(), new Held(null, play(Take.of(body, loop, looping, Float.NaN), 1f), tick));
                } else {
                    play(opening, 1f);
                    Take silent = play(Take.of(body, loop, looping, opening.getPitch()), 0f);
                    float seconds = TakeLengths.seconds(opening);
                    // The length already includes the pitch. For example, a 1.5 s starter gives
                    // round(30) - 2 = 28, so the swap comes 28 ticks after engage. A starter
                    // shorter than 2 ticks is clamped to 0 and swaps on the next tick.
                    long swapAt = seconds < 0
                            ? Long.MAX_VALUE
                            : tick + Math.max(0, Math.round(seconds * 20) - SWAP_BEFORE_END_TICKS);
                    held.put(body.getId(), new Held(opening, silent, swapAt));
                }
            } else if (now.start() != null && (tick >= now.swapAt() || !playing(sounds, now.start()))) {
                // Bring the muted loop up to full and retire the starter.
                if (now.loop() != null) now.loop().fadeTo(1f, 0);
                // The loop is raised before the starter is stopped, so the handover leaves no
                // silent gap.
                sounds.stop(now.start());
                // swapAt is kept only as a value. It is not read again once start is null.
                held.put(body.getId(), new Held(null, now.loop(), now.swapAt()));
            } else if (now.start() == null && !playing(sounds, now.loop())) {
                // The loop is no longer playing; start it again.
                held.put(body.getId(), new Held(null, play(Take.of(body, loop, looping, Float.NaN), 1f), tick));
            }
        } else if (now != null) {
            // The entry is removed first, so later off ticks do nothing and the next on engages
            // fresh.
            held.remove(body.getId());
            // Cut a starter that is still playing.
            if (now.start() != null) sounds.stop(now.start());
            Take ending = Take.of(body, end, false, Float.NaN);
            if (now.loop() != null) {
                // A loop still under its starter is muted, so it is stopped rather than faded.
                // Without an end voice, the loop is cut immediately.
                if (ending != null && now.start() == null) {
                    // Fade to silence over RELEASE_TICKS.
                    now.loop().fadeTo(0f, RELEASE_TICKS);
                } else {
                    sounds.stop(now.loop());
                }
            }
            // A null ending plays nothing.
            play(ending, 1f);
        }
    }

    /**
     * Removal stops everything with no fade and no end voice.
     */
    void remove(FaunaBase body) {
        Held now = held.remove(body.getId());
        if (now == null) return;
        SoundManager sounds = Minecraft.getInstance().getSoundManager();
        if (now.start() != null) sounds.stop(now.start());
        if (now.loop() != null) sounds.stop(now.loop());
    }

    private static boolean playing(SoundManager sounds, @Nullable SoundInstance instance) {
        return instance != null && sounds.isActive(instance);
    }

    @Nullable
    private static Take play(@Nullable Take take, float share) {
        if (take == null) return null;
        // The volume is set before play, so a loop started with share 0 is audible only once
        // fadeTo raises it.
        take.fadeTo(share, 0);
        Minecraft.getInstance().getSoundManager().play(take);
        return take;
    }

    /**
     * An {@link EntityBoundSoundInstance} whose volume can be ramped to a share
     * of its full volume over a number of ticks.
     */
    private static final class Take extends EntityBoundSoundInstance {
        private final boolean looping;
        private final float full;
        private float target;
        private float step;

        private Take(SoundEvent sound, FaunaBase body, float full, float pitch, boolean looping) {
            super(sound, body.getSoundSource(), full, pitch, body, body.getRandom().nextLong());
            this.looping = looping;
            this.full = full;
        }

        /** The named voice of the body as a take, or null when it has no sound.
         * A NaN pitch picks the voice's own pitch. */
        @Nullable
        static Take of(FaunaBase body, @Nullable String voiceName, boolean looping, float pitch) {
            if (voiceName == null) return null;
            SoundConfig voice = FaunaSoundHelper.voice(body, voiceName);
            SoundEvent sound = voice == null ? null : voice.sound();
            if (sound == null) return null;
            return new Take(sound, body, voice.volume(),
                    Float.isNaN(pitch) ? voice.pitchFor(body.getRandom()) : pitch, looping);
        }

        /** @param ticks ramp width; anything ≤ 0 snaps */
        void fadeTo(float share, int ticks) {
            // share is a fraction of the voice's configured volume, not an absolute volume.
            target = full * share;
            if (ticks <= 0) {
                volume = target;
                step = 0f;
            } else {
                // For example, fading from 0.8 to 0 over 3 ticks gives a step of about -0.267 per
                // tick.
                step = (target - volume) / ticks;
            }
        }

        @Override public boolean isLooping() { return looping; }
        /**
         * Lets the sound manager accept the muted loop at volume 0 instead of dropping it.
         */
        @Override public boolean canStartSilent() { return true; }

        @Override
        public void tick() {
            super.tick();
            if (step == 0f) return;
            volume += step;
            // The last step is clamped to the target, so overshoot never leaves the volume past
            // it.
            if (step > 0 ? volume >= target : volume <= target) {
                volume = target;
                step = 0f;
                // A faded-out loop is a stopped loop.
                if (target <= 0f) stop();
            }
        }
    }
}
