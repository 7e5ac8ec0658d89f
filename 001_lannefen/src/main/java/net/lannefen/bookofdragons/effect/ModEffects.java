/*
 * Creates the mod's mob-effect registrar under the bookofdragons namespace and registers
 * paralysis, built by the ParalysisEffect constructor, as a static entry.
 */
package net.lannefen.bookofdragons.effect;

import net.lannefen.liberanimalium.platform.Services;
import net.lannefen.liberanimalium.platform.registry.RegEntry;
import net.lannefen.liberanimalium.platform.registry.Registrar;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;

/** The dragons' status effects. */
public final class ModEffects {
    private ModEffects() {}

    public static final Registrar<MobEffect> MOB_EFFECTS =
        Services.registries().create(Registries.MOB_EFFECT, "bookofdragons");

    public static final RegEntry<MobEffect> PARALYSIS =
        MOB_EFFECTS.register("paralysis", ParalysisEffect::new);

    /**
     * Calling this empty method loads the class, which runs both static initialisers above.
     */
    public static void register() {}
}
