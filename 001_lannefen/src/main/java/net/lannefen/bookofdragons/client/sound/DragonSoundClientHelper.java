/*
 * Plays the Nightfury's dive sounds, once per client tick: a start clip, then a loop, then an end
 * clip when the dive stops. Two counters stored on the entity are read at the start and written
 * back at the end, which carries state across ticks. A tick counts as diving only while the entity
 * is flying, charging an attack and above 0.8 throttle. Sound begins once the continuous dive
 * count reaches the entity's minimum.
 */
package net.lannefen.bookofdragons.client.sound;

import net.lannefen.bookofdragons.entity.custom.dragon.NightfuryEntity;
import net.lannefen.liberanimalium.chassis.component.ranged.OmniAttackHandler;
import net.lannefen.liberanimalium.sound.SoundConfig;
import net.lannefen.liberanimalium.sound.client.SoundClientHelper;
import net.minecraft.util.Mth;

//dragon methods to play sounds
public class DragonSoundClientHelper {

    public static void tickNightfuryDiveSounds(NightfuryEntity entity) {
        float throttle = entity.getThrottleLevel();
        OmniAttackHandler attackHandler = entity.componentRegistry.get(OmniAttackHandler.class);
        boolean isCharging = attackHandler != null && attackHandler.isCharging();

        boolean isInDive = entity.isFlying() && isCharging && throttle > 0.8f;

        int continuousDiveTicks = entity.getContinuousDiveTicks();
        int diveStartSoundTicks = entity.getDiveStartSoundTicks();

        if (isInDive) {
            continuousDiveTicks++;
        } else {
            continuousDiveTicks = 0;
        }

        boolean shouldPlaySounds = continuousDiveTicks >= NightfuryEntity.MIN_DIVE_TICKS_FOR_SOUND;

        // This is captured before this tick's changes, so the stop branch below still fires when a
        // dive ends with the start clip or loop running.
        boolean wasSoundActive = diveStartSoundTicks > 0 || SoundClientHelper.isDiveLoopPlaying(entity);

        if (shouldPlaySounds && diveStartSoundTicks == 0 && !SoundClientHelper.isDiveLoopPlaying(entity)) {
            SoundConfig s = SoundClientHelper.diveVoice(entity, "dive_start");
            if (s != null) SoundClientHelper.playDiveStartSound(entity, s.sound(), s.volume());
            diveStartSoundTicks = 1;
        }

        if (shouldPlaySounds && diveStartSoundTicks > 0) {
            diveStartSoundTicks++;

            if (diveStartSoundTicks >= NightfuryEntity.DIVE_START_DURATION_TICKS && !SoundClientHelper.isDiveLoopPlaying(entity)) {
                SoundConfig s = SoundClientHelper.diveVoice(entity, "dive_loop");
                // The pitch supplier reads the entity's counter live, so it rises 0.01 per tick
                // past the start duration. For example, 30 ticks past gives 1.3, and the pitch is
                // capped at 1.8.
                if (s != null) SoundClientHelper.startDiveLoopSound(entity, s.sound(), s.volume(),
                        () -> Mth.clamp(1.0f + (entity.getDiveStartSoundTicks() - NightfuryEntity.DIVE_START_DURATION_TICKS) * 0.01f, 1.0f, 1.8f));
            }
        }

        if (!isInDive && wasSoundActive) {
            SoundClientHelper.stopDiveLoopSound(entity);
            SoundClientHelper.stopDiveStartSound(entity);
            SoundConfig end = SoundClientHelper.diveVoice(entity, "dive_end");
            if (end != null) SoundClientHelper.playOneShotSound(entity, end.sound(), end.volume());
            // Resetting the start counter lets a later dive play the start clip again.
            diveStartSoundTicks = 0;
        }

        entity.setContinuousDiveTicks(continuousDiveTicks);
        entity.setDiveStartSoundTicks(diveStartSoundTicks);
    }
}
