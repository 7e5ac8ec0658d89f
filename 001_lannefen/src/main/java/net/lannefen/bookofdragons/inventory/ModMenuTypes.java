/*
 * Creates the menu-type registrar for the "bookofdragons" namespace and registers the dragon
 * inventory menu type under "dragon_inventory", built through the platform menu service.
 */
package net.lannefen.bookofdragons.inventory;

import net.lannefen.liberanimalium.platform.Services;
import net.lannefen.liberanimalium.platform.registry.RegEntry;
import net.lannefen.liberanimalium.platform.registry.Registrar;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;

public class ModMenuTypes {
    public static final Registrar<MenuType<?>> MENU_TYPES =
            Services.registries().create(Registries.MENU, "bookofdragons");

    public static final RegEntry<MenuType<DragonInventoryMenu>> DRAGON_INVENTORY_MENU =
            MENU_TYPES.register("dragon_inventory", () -> Services.menus()
                    .type(DragonInventoryMenu::new));

    /**
     * Empty on purpose: calling it loads the class, which runs the static registrations above.
     */
    public static void register() { }
}
