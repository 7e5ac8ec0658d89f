package net.lannefen.liberanimalium.sound;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.fauna.api.PoseFlag;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/**
 * Plays fauna voices from their species' voice table.
 *
 * <p>Everything here asks {@link FaunaSoundTable#voice}. A {@code null} voice means the table
 * has none for that name, so the caller's own fallback applies.
 */
public final class FaunaSoundHelper {
    private static final String IDLE = "idle";
    private static final String IDLE_SETTLED = "idle_settled";
    private static final String ASLEEP = "asleep";

    private FaunaSoundHelper() {}

    /** The voice table for a body's species. */
    public static FaunaSoundTable table(FaunaBase body) {
        // Never null: a species without a loaded table gets the empty one.
        return FaunaSoundRegistry.of(body.animSpeciesId());
    }

    /** The voice this body gives to a name, if it gives one. */
    public static SoundConfig voice(FaunaBase body, String name) {
        return table(body).voice(name);
    }

    /** The voice for a sound event key. */
    public static SoundConfig voice(FaunaBase body, SoundEventKey key) {
        return voice(body, key.voiceName());
    }

    /**
     * The voice name for this body's ambient sound: asleep while sleeping, the settled idle for a
     * tame body whose table has one, and the plain idle otherwise.
     */
    public static String ambientVoice(FaunaBase body) {
        if (body.hasFaunaPose(PoseFlag.SLEEPING)) return ASLEEP;
        // A tame body whose table lacks the settled idle falls back to the plain idle.
        if (body.isTame() && voice(body, IDLE_SETTLED) != null) return IDLE_SETTLED;
        return IDLE;
    }

    /** Whether a voice name is a call, which also emits a call game event when played. */
    public static boolean isCall(String name) {
        // Asleep is no call, so a sleeping body's ambient voice emits no call event.
        return name.equals(IDLE) || name.equals(IDLE_SETTLED)
                || name.equals(SoundEventKey.ROAR.voiceName());
    }

    /**
     * Plays a voice on the server, through the body's {@link VoiceGate}. A voice with a range is
     * played at that fixed range; calls also emit a call game event.
     */
    public static void play(FaunaBase body, String name) {
        if (body.level().isClientSide) return; // server side only
        SoundConfig config = voice(body, name);
        // Checked before the gate, so a voice the table lacks never takes the gate's slot.
        if (config == null) return;
        SoundEvent sound = config.sound();
        // A SILENT or unparseable voice ends here, also before the gate.
        if (sound == null) return;
        if (!body.voiceGate().admit(name, body.tickCount)) return;
        // A range of 0 plays at the sound event's own range.
        if (config.range() > 0) {
            playAtRange(body, sound, config);
        } else {
            body.playSound(sound, config.volume(), config.pitchFor(body.getRandom()));
        }
        // Only reached when the gate admitted the voice, so a refused call emits no event either.
        if (isCall(name)) net.lannefen.liberanimalium.body.nav.noise.FaunaGameEvents.call(body);
    }

    /** Plays a voice with a fixed hearing range, seeded from the body's random. */
    private static void playAtRange(FaunaBase body, SoundEvent sound, SoundConfig config) {
        if (body.isSilent() || !(body.level() instanceof ServerLevel level)) return;
        Holder<SoundEvent> ranged = Holder.direct(
                SoundEvent.createFixedRangeEvent(sound.getLocation(), config.range()));
        // No player is excluded, so every nearby player hears it.
        level.playSeededSound(null, body.getX(), body.getY(), body.getZ(), ranged,
                body.getSoundSource(), config.volume(), config.pitchFor(body.getRandom()), body.getRandom().nextLong());
    }

    /** Plays a voice locally on the client, through the voice gate. */
    public static void playLocal(FaunaBase body, String name) {
        // On the server this does nothing; play is the server path.
        if (!body.level().isClientSide) return;
        SoundConfig config = voice(body, name);
        if (config == null || config.sound() == null) return;
        if (!body.voiceGate().admit(name, body.tickCount)) return;
        playLocalUngated(body, config);
    }

    private static void playLocalUngated(FaunaBase body, SoundConfig config) {
        if (config == null) return;
        SoundEvent sound = config.sound();
        if (sound == null) return;
        body.level().playLocalSound(body.getX(), body.getY(), body.getZ(), sound,
                body.getSoundSource(), config.volume(), config.pitchFor(body.getRandom()), false);
    }

    /** Plays the voice for a sound event key. */
    public static void playSound(FaunaBase body, SoundEventKey key) {
        play(body, key.voiceName());
    }

    /** Plays the wingbeat locally on the client, without the gate. */
    public static void playFlapSound(FaunaBase body) {
        // The wingbeat bypasses the voice gate, so it is not spaced by GAP_TICKS.
        if (!body.level().isClientSide) return;
        playLocalUngated(body, voice(body, SoundEventKey.FLAP.voiceName()));
    }

    /** Plays this body's ambient voice. */
    public static void playIdleSound(FaunaBase body) {
        play(body, ambientVoice(body));
    }

    /**
     * Plays the roar voice, or the ravager's roar when the table has none.
     */
    public static void playRoarSound(FaunaBase body) {
        // A roar entry authored as null is SILENT but not null, so it silences the roar and skips
        // the fallback.
        if (voice(body, SoundEventKey.ROAR) != null) {
            playSound(body, SoundEventKey.ROAR);
            return;
        }
        if (body.level().isClientSide) return;
        // Pitch from 0.9 up to 1.1, drawn from the body's random.
        body.playSound(SoundEvents.RAVAGER_ROAR, 1.2f, 0.9f + body.getRandom().nextFloat() * 0.2f);
        // the fallback roar still counts as a call
        net.lannefen.liberanimalium.body.nav.noise.FaunaGameEvents.call(body);
    }

    /** The sound of this body's ambient voice, or {@code null}. */
    public static SoundEvent getAmbientSound(FaunaBase body) {
        // Null when the table has no ambient voice, as well as for SILENT.
        SoundConfig config = voice(body, ambientVoice(body));
        return config == null ? null : config.sound();
    }

    /** The sound of the hurt voice, or {@code null}. */
    public static SoundEvent getHurtSound(FaunaBase body) {
        SoundConfig config = voice(body, SoundEventKey.HURT);
        return config == null ? null : config.sound();
    }
}
