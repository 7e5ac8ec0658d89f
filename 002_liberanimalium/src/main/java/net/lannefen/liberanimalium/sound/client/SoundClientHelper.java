package net.lannefen.liberanimalium.sound.client;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.lannefen.liberanimalium.body.physics.PhysicsSheet;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.ranged.OmniAttackHandler;
import net.lannefen.liberanimalium.ride.client.CameraShakeUtil;
import net.lannefen.liberanimalium.sound.FaunaSoundHelper;
import net.lannefen.liberanimalium.sound.SoundConfig;
import net.lannefen.liberanimalium.sound.SoundEventKey;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.EntityBoundSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;

public class SoundClientHelper {
    /**
     * Plays at the body's current position and does not follow it afterwards. Pitch is fixed at 1.
     */
    public static void playOneShotSound(FaunaBase entity, SoundEvent sound, float volume) {
        entity.level().playLocalSound(
                entity.getX(), entity.getY(), entity.getZ(),
                sound,
                entity.getSoundSource(),
                volume,
                1.0F,
                false
        );
    }

    /**
     * Plays a sound bound to the body, so it follows it as it moves.
     */
    public static void playFollowing(FaunaBase entity, SoundEvent sound, float volume, float pitch) {
        Minecraft.getInstance().getSoundManager().play(new EntityBoundSoundInstance(
                sound, entity.getSoundSource(), volume, pitch, entity, entity.getRandom().nextLong()));
    }

    // ========== DIVE SOUNDS ==========

    /** The voice when it carries a sound; null → no such voice is registered for
     * this body, or it is data without a sound to play. */
    public static SoundConfig diveVoice(FaunaBase entity, String name) {
        // A voice registered without a sound counts as absent.
        SoundConfig config = FaunaSoundHelper.voice(entity, name);
        return config != null && config.sound() != null ? config : null;
    }

    /**
     * Keyed by entity id, with at most one instance per body. Entries leave only through the stop
     * methods.
     */
    private static final Map<Integer, SoundInstance> activeDiveLoops = new HashMap<>();
    private static final Map<Integer, SoundInstance> activeDiveStarts = new HashMap<>();

    /**
     * Play dive start sound (plays once, can be stopped).
     */
    public static void playDiveStartSound(FaunaBase entity, SoundEvent sound, float volume) {
        // Restarting replaces any previous starter instead of layering it.
        stopDiveStartSound(entity);

        EntityBoundSoundInstance instance = new EntityBoundSoundInstance(
                sound,
                SoundSource.HOSTILE,
                volume,
                1.0F,
                entity,
                entity.getRandom().nextLong()
        );

        Minecraft.getInstance().getSoundManager().play(instance);
        activeDiveStarts.put(entity.getId(), instance);
    }

    /**
     * Start dive loop sound with optional pitch ramping from the supplier.
     * Returns immediately if already playing.
     */
    public static void startDiveLoopSound(FaunaBase entity, SoundEvent sound, float volume, Supplier<Float> pitchRamp) {
        // A loop that ended but is still in the map is no longer active, so it gets replaced here.
        if (isDiveLoopPlaying(entity)) return;

        EntityBoundSoundInstance instance = new EntityBoundSoundInstance(
                sound,
                SoundSource.HOSTILE,
                volume,
                1.0F,
                entity,
                entity.getRandom().nextLong()
        ) {
            @Override
            public void tick() {
                super.tick();
                // The pitch is re-read from the supplier every tick. A null supplier keeps pitch
                // 1.
                if (pitchRamp != null) {
                    this.pitch = pitchRamp.get();
                }
            }

            @Override
            public boolean isLooping() {
                return true;
            }
        };

        Minecraft.getInstance().getSoundManager().play(instance);
        activeDiveLoops.put(entity.getId(), instance);
    }

    /**
     * Stop dive loop sound.
     */
    public static void stopDiveLoopSound(FaunaBase entity) {
        SoundInstance instance = activeDiveLoops.remove(entity.getId());
        if (instance != null) {
            Minecraft.getInstance().getSoundManager().stop(instance);
        }
    }

    /**
     * Stop dive start sound.
     */
    public static void stopDiveStartSound(FaunaBase entity) {
        SoundInstance instance = activeDiveStarts.remove(entity.getId());
        if (instance != null) {
            Minecraft.getInstance().getSoundManager().stop(instance);
        }
    }

    /**
     * Check if dive loop sound is currently playing.
     */
    public static boolean isDiveLoopPlaying(FaunaBase entity) {
        SoundInstance instance = activeDiveLoops.get(entity.getId());
        return instance != null && Minecraft.getInstance().getSoundManager().isActive(instance);
    }

    // ========== SUSTAINED ACTIONS ==========

    private static final ChannelVoice ABILITY = new ChannelVoice();
    /**
     * Separate channels let a body's ability and breath sound at the same time.
     */
    private static final ChannelVoice BREATH = new ChannelVoice();

    /**
     * SOUND — {@code ability_start → ability_loop → ability_end} while the
     * body's ability loop is active.
     */
    public static void tickAbilityLoopSound(FaunaBase entity) {
        ABILITY.tick(entity, entity.abilityLoopActive(),
                "ability_start", "ability_loop", true, "ability_end");
    }

    /**
     * SOUND — the omni-directional attack's breath: {@code breath_start →
     * breath_loop → breath_end} when the body voices a {@code breath_loop},
     * otherwise the shoot voice, replayed whenever it ends while breathing.
     */
    public static void tickBreathSound(FaunaBase entity) {
        OmniAttackHandler breath = entity.componentRegistry.get(OmniAttackHandler.class);
        boolean on = breath != null && breath.isBreathing();
        // This checks only that a breath_loop voice is registered. If that voice has no sound, the
        // loop take comes out null and the channel retries every tick.
        if (FaunaSoundHelper.voice(entity, "breath_loop") != null) {
            BREATH.tick(entity, on, "breath_start", "breath_loop", true, "breath_end");
        } else {
            // The shoot voice is not looping, so the channel starts it again each time it ends
            // while breathing.
            BREATH.tick(entity, on, null, SoundEventKey.SHOOT.voiceName(), false, null);
        }
    }

    /**
     * Without this, held takes keep playing and their entries stay for ids that are gone.
     */
    public static void onBodyRemoved(FaunaBase entity) {
        ABILITY.remove(entity);
        BREATH.remove(entity);
    }

    /**
     * Start camera shake for a roar using config-derived intensity plus distance attenuation.
     */
    public static void handleRoarCameraShake(FaunaBase body) {
        Player player = Minecraft.getInstance().player;
        if (player == null) return;

        // Distance check - cap at 16 blocks
        double distanceToPlayer = body.distanceTo(player);
        double maxDistance = 16.0;

        // Beyond 16 blocks there is no shake at all.
        if (distanceToPlayer <= maxDistance) {
            // Base intensity comes from the physics sheet for the body's weight class.
            if (!PhysicsSheet.loaded()) return;
            float baseIntensity = PhysicsSheet.of(body)
                    .weight(body.getWeightClass()).cameraShake();

            // Linear attenuation with distance
            float attenuation = 1F - (float)(distanceToPlayer / maxDistance);
            float shakeIntensity = baseIntensity * attenuation;

            if (shakeIntensity > 0) {
                CameraShakeUtil.startShake(shakeIntensity);
            }
        }
    }

}
