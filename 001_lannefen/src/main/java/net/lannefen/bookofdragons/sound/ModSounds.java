/*
 * Declares the mod's custom sound events as static registry entries. Each public field passes a
 * path to registerSoundEvent, which gives the registrar a supplier that builds a fixed-range
 * SoundEvent under the bookofdragons namespace, with its radius taken from SoundRanges.of for the
 * same path. Static fields initialize in textual order when the class is first used, so
 * SOUND_EVENTS must be assigned before any entry field runs. Calling the empty register() is
 * enough to start that initialization and so create every entry.
 */
package net.lannefen.bookofdragons.sound;

import net.lannefen.liberanimalium.platform.Services;
import net.lannefen.liberanimalium.platform.registry.RegEntry;
import net.lannefen.liberanimalium.platform.registry.Registrar;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

/**
 * Custom sound events for The Book of Dragons.
 *
 * <p>Registered through {@link Registrar}/{@link RegEntry} against {@code Registries.SOUND_EVENT}.
 *
 * <p>Each event carries a fixed attenuation radius chosen by {@link SoundRanges} from its name.
 */
public class ModSounds {

    /** The deferred register for all Book of Dragons sound events. */
    public static final Registrar<SoundEvent> SOUND_EVENTS = Services.registries()
            .create(Registries.SOUND_EVENT, "bookofdragons");

    /**
     * Because static fields initialize top to bottom, this first call already reads SOUND_EVENTS;
     * if the registrar were declared below the entries it would still be null here. animal_squeak
     * matches none of the SoundRanges keywords or exact names, so it gets the default voice radius
     * of 20 blocks (16 * 5 / 4).
     */
    public static final RegEntry<SoundEvent> ANIMAL_SQUEAK = registerSoundEvent("animal_squeak");
    public static final RegEntry<SoundEvent> BALL_SQUEAK = registerSoundEvent("ball_squeak");
    /**
     * The Deadly Nadder's curious, growl, hurt and idle paths all fall through to the 20-block
     * voice radius; only its roar contains a range keyword.
     */
    public static final RegEntry<SoundEvent> DEADLYNADDER_CURIOUS = registerSoundEvent("deadlynadder_curious");
    public static final RegEntry<SoundEvent> DEADLYNADDER_GROWL = registerSoundEvent("deadlynadder_growl");
    public static final RegEntry<SoundEvent> DEADLYNADDER_HURT = registerSoundEvent("deadlynadder_hurt");
    public static final RegEntry<SoundEvent> DEADLYNADDER_IDLE = registerSoundEvent("deadlynadder_idle");
    /**
     * The substring roar moves this path to the warning radius: halfFarther(32) = 32 * 3 / 2 = 48
     * blocks, more than twice the default voice.
     */
    public static final RegEntry<SoundEvent> DEADLYNADDER_ROAR = registerSoundEvent("deadlynadder_roar");
    /**
     * dragon_whistle is matched by exact name and gets 64 blocks, the widest radius after the
     * Night Fury dive sounds.
     */
    public static final RegEntry<SoundEvent> DRAGON_WHISTLE = registerSoundEvent("dragon_whistle");
    public static final RegEntry<SoundEvent> GRONCKLE_FIRE = registerSoundEvent("gronckle_fire");
    public static final RegEntry<SoundEvent> GRONCKLE_IDLE = registerSoundEvent("gronckle_idle");
    public static final RegEntry<SoundEvent> HEAVY_BITE = registerSoundEvent("heavy_bite");
    /**
     * The breath end, loop and start paths contain none of roar, call or dive_, so all three share
     * the 20-block voice radius and fade out over the same distance.
     */
    public static final RegEntry<SoundEvent> HIDEOUSZIPPLEBACK_BREATH_END = registerSoundEvent("hideouszippleback_breath_end");
    public static final RegEntry<SoundEvent> HIDEOUSZIPPLEBACK_BREATH_LOOP = registerSoundEvent("hideouszippleback_breath_loop");
    public static final RegEntry<SoundEvent> HIDEOUSZIPPLEBACK_BREATH_START = registerSoundEvent("hideouszippleback_breath_start");
    public static final RegEntry<SoundEvent> HIDEOUSZIPPLEBACK_DEATH = registerSoundEvent("hideouszippleback_death");
    public static final RegEntry<SoundEvent> HIDEOUSZIPPLEBACK_HURT = registerSoundEvent("hideouszippleback_hurt");
    public static final RegEntry<SoundEvent> HIDEOUSZIPPLEBACK_IDLE = registerSoundEvent("hideouszippleback_idle");
    public static final RegEntry<SoundEvent> HIDEOUSZIPPLEBACK_IGNITION = registerSoundEvent("hideouszippleback_ignition");
    public static final RegEntry<SoundEvent> HIDEOUSZIPPLEBACK_ROAR = registerSoundEvent("hideouszippleback_roar");
    public static final RegEntry<SoundEvent> HIDEOUSZIPPLEBACK_SLEEP = registerSoundEvent("hideouszippleback_sleep");
    public static final RegEntry<SoundEvent> HIDEOUSZIPPLEBACK_APPROACHABLE = registerSoundEvent("hideouszippleback_approachable");
    public static final RegEntry<SoundEvent> HIDEOUSZIPPLEBACK_PET = registerSoundEvent("hideouszippleback_pet");
    public static final RegEntry<SoundEvent> HIDEOUSZIPPLEBACK_WARY_FIGHT = registerSoundEvent("hideouszippleback_wary_fight");
    public static final RegEntry<SoundEvent> HIDEOUSZIPPLEBACK_WARY_FLEE = registerSoundEvent("hideouszippleback_wary_flee");
    public static final RegEntry<SoundEvent> HOBGOBBLER_CURIOUS = registerSoundEvent("hobgobbler_curious");
    public static final RegEntry<SoundEvent> HOBGOBBLER_DEATH = registerSoundEvent("hobgobbler_death");
    public static final RegEntry<SoundEvent> HOBGOBBLER_FIGHT = registerSoundEvent("hobgobbler_fight");
    public static final RegEntry<SoundEvent> HOBGOBBLER_GROWL = registerSoundEvent("hobgobbler_growl");
    public static final RegEntry<SoundEvent> HOBGOBBLER_HURT = registerSoundEvent("hobgobbler_hurt");
    public static final RegEntry<SoundEvent> HOBGOBBLER_IDLE = registerSoundEvent("hobgobbler_idle");
    public static final RegEntry<SoundEvent> HOBGOBBLER_INTIMIDATION = registerSoundEvent("hobgobbler_intimidation");
    public static final RegEntry<SoundEvent> HOBGOBBLER_ROAR = registerSoundEvent("hobgobbler_roar");
    public static final RegEntry<SoundEvent> HOBGOBBLER_SLEEP = registerSoundEvent("hobgobbler_sleep");
    public static final RegEntry<SoundEvent> HOBGOBBLER_WARY = registerSoundEvent("hobgobbler_wary");
    /**
     * large_flap is matched by exact name: halfFarther(16) = 24, then halfFarther(24) = 36 blocks.
     */
    public static final RegEntry<SoundEvent> LARGE_FLAP = registerSoundEvent("large_flap");
    public static final RegEntry<SoundEvent> LIGHT_BITE = registerSoundEvent("light_bite");
    /**
     * medium_flap is also matched exactly: quarterFarther(16) = 20, then halfFarther(20) = 30
     * blocks, which falls between the small (24) and large (36) flaps.
     */
    public static final RegEntry<SoundEvent> MEDIUM_FLAP = registerSoundEvent("medium_flap");
    /**
     * The ability start, loop and end paths have no range keyword, so each gets 20 blocks, the
     * same as the Monstrous Nightmare's other non-roar sounds.
     */
    public static final RegEntry<SoundEvent> MONSTROUSNIGHTMARE_ABILITY_END = registerSoundEvent("monstrousnightmare_ability_end");
    public static final RegEntry<SoundEvent> MONSTROUSNIGHTMARE_ABILITY_LOOP = registerSoundEvent("monstrousnightmare_ability_loop");
    public static final RegEntry<SoundEvent> MONSTROUSNIGHTMARE_ABILITY_START = registerSoundEvent("monstrousnightmare_ability_start");
    public static final RegEntry<SoundEvent> MONSTROUSNIGHTMARE_BREATH_END = registerSoundEvent("monstrousnightmare_breath_end");
    public static final RegEntry<SoundEvent> MONSTROUSNIGHTMARE_BREATH_LOOP = registerSoundEvent("monstrousnightmare_breath_loop");
    public static final RegEntry<SoundEvent> MONSTROUSNIGHTMARE_BREATH_START = registerSoundEvent("monstrousnightmare_breath_start");
    public static final RegEntry<SoundEvent> MONSTROUSNIGHTMARE_BUCK = registerSoundEvent("monstrousnightmare_buck");
    public static final RegEntry<SoundEvent> MONSTROUSNIGHTMARE_CURIOUS = registerSoundEvent("monstrousnightmare_curious");
    public static final RegEntry<SoundEvent> MONSTROUSNIGHTMARE_DEATH = registerSoundEvent("monstrousnightmare_death");
    public static final RegEntry<SoundEvent> MONSTROUSNIGHTMARE_FRIENDLY = registerSoundEvent("monstrousnightmare_friendly");
    public static final RegEntry<SoundEvent> MONSTROUSNIGHTMARE_GROWL = registerSoundEvent("monstrousnightmare_growl");
    public static final RegEntry<SoundEvent> MONSTROUSNIGHTMARE_HURT = registerSoundEvent("monstrousnightmare_hurt");
    public static final RegEntry<SoundEvent> MONSTROUSNIGHTMARE_IDLE = registerSoundEvent("monstrousnightmare_idle");
    public static final RegEntry<SoundEvent> MONSTROUSNIGHTMARE_PASSIVE = registerSoundEvent("monstrousnightmare_passive");
    public static final RegEntry<SoundEvent> MONSTROUSNIGHTMARE_PET = registerSoundEvent("monstrousnightmare_pet");
    /**
     * The roar substring gives this path 48 blocks. Everything else in the Monstrous Nightmare
     * set, including buck, pet and both wary variants, stays at 20.
     */
    public static final RegEntry<SoundEvent> MONSTROUSNIGHTMARE_ROAR = registerSoundEvent("monstrousnightmare_roar");
    public static final RegEntry<SoundEvent> MONSTROUSNIGHTMARE_SLEEP = registerSoundEvent("monstrousnightmare_sleep");
    public static final RegEntry<SoundEvent> MONSTROUSNIGHTMARE_WARY_FIGHT = registerSoundEvent("monstrousnightmare_wary_fight");
    public static final RegEntry<SoundEvent> MONSTROUSNIGHTMARE_WARY_FLEE = registerSoundEvent("monstrousnightmare_wary_flee");
    public static final RegEntry<SoundEvent> NIGHTFURY_DEATH = registerSoundEvent("nightfury_death");
    /**
     * The three dive paths hit the nightfury_dive_ prefix test, which SoundRanges.of checks before
     * the broader dive_ substring, so they get 80 blocks rather than 48. If those two checks were
     * swapped, the dive_ test would match first and cut these to 48.
     */
    public static final RegEntry<SoundEvent> NIGHTFURY_DIVE_END = registerSoundEvent("nightfury_dive_end");
    public static final RegEntry<SoundEvent> NIGHTFURY_DIVE_LOOP = registerSoundEvent("nightfury_dive_loop");
    public static final RegEntry<SoundEvent> NIGHTFURY_DIVE_START = registerSoundEvent("nightfury_dive_start");
    public static final RegEntry<SoundEvent> NIGHTFURY_FIRE = registerSoundEvent("nightfury_fire");
    public static final RegEntry<SoundEvent> NIGHTFURY_GROWL = registerSoundEvent("nightfury_growl");
    public static final RegEntry<SoundEvent> NIGHTFURY_HURT = registerSoundEvent("nightfury_hurt");
    public static final RegEntry<SoundEvent> NIGHTFURY_IDLE = registerSoundEvent("nightfury_idle");
    public static final RegEntry<SoundEvent> NIGHTFURY_PET = registerSoundEvent("nightfury_pet");
    /**
     * The prefix here is nightfury_ but not nightfury_dive_, so this path skips the 80-block case
     * and reaches 48 through the roar substring.
     */
    public static final RegEntry<SoundEvent> NIGHTFURY_ROAR = registerSoundEvent("nightfury_roar");
    public static final RegEntry<SoundEvent> NIGHTFURY_SLEEP = registerSoundEvent("nightfury_sleep");
    public static final RegEntry<SoundEvent> PLUSH_LOW_SQUEAK = registerSoundEvent("plush_low_squeak");
    public static final RegEntry<SoundEvent> PLUSH_SQUEAK = registerSoundEvent("plush_squeak");
    public static final RegEntry<SoundEvent> RATTLESTAFF_USE = registerSoundEvent("rattlestaff_use");
    public static final RegEntry<SoundEvent> SKRILL_FIRE = registerSoundEvent("skrill_fire");
    /**
     * speedstinger_call gets 48 blocks through the call substring. The check is contains, not an
     * exact or suffix match, so any later path with call, roar or dive_ anywhere in it would be
     * widened the same way.
     */
    public static final RegEntry<SoundEvent> SPEEDSTINGER_CALL = registerSoundEvent("speedstinger_call");
    public static final RegEntry<SoundEvent> SPEEDSTINGER_DEATH = registerSoundEvent("speedstinger_death");
    public static final RegEntry<SoundEvent> SPEEDSTINGER_ROAR = registerSoundEvent("speedstinger_roar");
    public static final RegEntry<SoundEvent> SPEEDSTINGER_APPROACHABLE = registerSoundEvent("speedstinger_approachable");
    public static final RegEntry<SoundEvent> SPEEDSTINGER_GROWL = registerSoundEvent("speedstinger_growl");
    public static final RegEntry<SoundEvent> SPEEDSTINGER_HURT = registerSoundEvent("speedstinger_hurt");
    public static final RegEntry<SoundEvent> SPEEDSTINGER_IDLE = registerSoundEvent("speedstinger_idle");
    public static final RegEntry<SoundEvent> SPEEDSTINGER_PET = registerSoundEvent("speedstinger_pet");
    public static final RegEntry<SoundEvent> SPEEDSTINGER_STING = registerSoundEvent("speedstinger_sting");
    public static final RegEntry<SoundEvent> SPEEDSTINGER_WARY_FLEE = registerSoundEvent("speedstinger_wary_flee");
    /**
     * small_flap is matched by exact name: halfFarther(16) = 16 * 3 / 2 = 24 blocks. Only the
     * three flap names and the whistle use exact matching, so a differently spelled flap path
     * would get 20.
     */
    public static final RegEntry<SoundEvent> SMALL_FLAP = registerSoundEvent("small_flap");
    public static final RegEntry<SoundEvent> TERRIBLETERROR_HURT = registerSoundEvent("terribleterror_hurt");
    public static final RegEntry<SoundEvent> TERRIBLETERROR_IDLE = registerSoundEvent("terribleterror_idle");
    public static final RegEntry<SoundEvent> TERRIBLETERROR_SLEEP = registerSoundEvent("terribleterror_sleep");
    public static final RegEntry<SoundEvent> TERRIBLETERROR_WARY_FIGHT = registerSoundEvent("terribleterror_wary_fight");
    public static final RegEntry<SoundEvent> TERRIBLETERROR_WARY_FLEE = registerSoundEvent("terribleterror_wary_flee");
    public static final RegEntry<SoundEvent> WHISPERINGDEATH_DEATH = registerSoundEvent("whisperingdeath_death");
    public static final RegEntry<SoundEvent> WHISPERINGDEATH_GROWL = registerSoundEvent("whisperingdeath_growl");
    public static final RegEntry<SoundEvent> WHISPERINGDEATH_HURT = registerSoundEvent("whisperingdeath_hurt");
    public static final RegEntry<SoundEvent> WHISPERINGDEATH_ROAR = registerSoundEvent("whisperingdeath_roar");
    public static final RegEntry<SoundEvent> WHISPERINGDEATH_SLEEP = registerSoundEvent("whisperingdeath_sleep");
    public static final RegEntry<SoundEvent> WHISPERINGDEATH_IDLE = registerSoundEvent("whisperingdeath_idle");
    public static final RegEntry<SoundEvent> WHISPERINGDEATH_APPROACHABLE = registerSoundEvent("whisperingdeath_approachable");
    public static final RegEntry<SoundEvent> WHISPERINGDEATH_PET = registerSoundEvent("whisperingdeath_pet");
    /**
     * Adding a sound takes only another field like this one. The path becomes both the registry
     * key and the SoundRanges key, so it must match the sound's id under bookofdragons, and it
     * gets a radius with no further edits.
     */
    public static final RegEntry<SoundEvent> WHISPERINGDEATH_WARY_FLEE = registerSoundEvent("whisperingdeath_wary_flee");

    /**
     * Registers a sound event with a fixed attenuation radius ({@link SoundRanges#of(String)}) via
     * {@link SoundEvent#createFixedRangeEvent}.
     *
     * @param name The identifier path of the sound (e.g. {@code "animal_squeak"}).
     * @return A registry holder for the registered sound event.
     */
    public static RegEntry<SoundEvent> registerSoundEvent(String name) {
        // The returned RegEntry is whatever SOUND_EVENTS.register yields for this path. The
        // SoundEvent itself is built inside the supplier, so creating the ResourceLocation and
        // looking up SoundRanges.of run only when the registrar invokes it, not when the field
        // initializes. The id reuses the registrar's namespace string with the path unchanged, so
        // the field's key, the event id and its range category all derive from one string.
        // createFixedRangeEvent fixes the attenuation distance on the event instead of using the
        // variable-range form.
        return SOUND_EVENTS.register(name,
                () -> SoundEvent.createFixedRangeEvent(ResourceLocation.fromNamespaceAndPath("bookofdragons", name),
                        SoundRanges.of(name)));
    }

    /**
     * Triggers the static initialization of this class so that all sound events are
     * registered.
     */
    public static void register() {
    }
}
