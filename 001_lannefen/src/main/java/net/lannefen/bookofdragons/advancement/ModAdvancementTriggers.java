/*
 * Registers the mod's criterion triggers through a registrar for the trigger type registry. DRAGON
 * is registered under the name "dragon" when this class initializes, and register() subscribes the
 * DragonMilestones listeners that fire it.
 */
package net.lannefen.bookofdragons.advancement;

import net.lannefen.bookofdragons.BookOfDragons;
import net.lannefen.liberanimalium.platform.Services;
import net.lannefen.liberanimalium.platform.registry.Registrar;
import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.core.registries.Registries;

public class ModAdvancementTriggers {
    private static final Registrar<CriterionTrigger<?>> TRIGGERS =
            Services.registries().create(Registries.TRIGGER_TYPE, BookOfDragons.MOD_ID);

    public static final DragonTrigger DRAGON = trigger("dragon", new DragonTrigger());

    /**
     * Returns the same instance it registers, so callers fire exactly the registered trigger
     * object.
     */
    private static <T extends CriterionTrigger<?>> T trigger(String name, T trigger) {
        TRIGGERS.register(name, () -> trigger);
        return trigger;
    }

    public static void bind() {
    }

    public static void register() {
        DragonMilestones.init();
    }
}
