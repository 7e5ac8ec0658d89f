package net.lannefen.liberanimalium.body.effect;

import net.lannefen.liberanimalium.platform.Services;
import net.lannefen.liberanimalium.platform.registry.RegEntry;
import net.lannefen.liberanimalium.platform.registry.Registrar;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;

/**
 * The registry of <b>fauna-owned</b> status effects.
 */
public final class FaunaEffects {

    /** The {@code faunaengine} namespace. */
    public static final Registrar<MobEffect> MOB_EFFECTS =
            Services.registries().create(Registries.MOB_EFFECT, "faunaengine");

    /** A dressed wound. */
    public static final RegEntry<MobEffect> INJURY = MOB_EFFECTS.register("injury", InjuryEffect::new);

    /** Binds the registry onto the active loader. */
    public static void register() {
        // The registrar's static initializer is the binding; calling this
        // forces the class to load.
    }

    /**
     * Only statics live here. The registrar and INJURY are created when the class first loads,
     * which calling register() triggers, so no instance is ever needed.
     */
    private FaunaEffects() {
    }
}
