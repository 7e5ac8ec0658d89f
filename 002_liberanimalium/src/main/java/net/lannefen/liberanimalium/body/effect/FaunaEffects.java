/*
 * Builds the MobEffect registrar for the liberanimalium namespace and adds the Injury effect to it
 * when the class initialises.
 */
package net.lannefen.liberanimalium.body.effect;

import net.lannefen.liberanimalium.platform.Services;
import net.lannefen.liberanimalium.platform.registry.RegEntry;
import net.lannefen.liberanimalium.platform.registry.Registrar;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;

/** The {@code MobEffect} registry. */
public final class FaunaEffects {
    /**
     * Must be declared above INJURY: static fields initialise in text order, so INJURY would
     * otherwise call register on null.
     */
    public static final Registrar<MobEffect> MOB_EFFECTS =
            Services.registries().create(Registries.MOB_EFFECT, "liberanimalium");

    /** The Injury effect — see {@link InjuryEffect}. */
    public static final RegEntry<MobEffect> INJURY = MOB_EFFECTS.register("injury", InjuryEffect::new);

    private FaunaEffects() {}

    /**
     * Empty on purpose: calling it forces class initialisation, which runs the registrations
     * above.
     */
    public static void register() {}
}
