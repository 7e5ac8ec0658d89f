// Stand-in for NeoForge's net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.world.item.Item;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/**
 * Writes into the shared item table; a duplicate item throws, keeping items registered earlier.
 */
public class RegisterClientExtensionsEvent extends Event implements IModBusEvent {
    public RegisterClientExtensionsEvent() {
    }

    public void registerItem(IClientItemExtensions extensions, Item... items) {
        for (Item item : items) {
            if (ClientExtensionsManager.ITEMS.putIfAbsent(item, extensions) != null) {
                throw new IllegalStateException("Duplicate client item extensions registration for " + item);
            }
        }
    }

    public boolean isItemRegistered(Item item) {
        return ClientExtensionsManager.ITEMS.containsKey(item);
    }
}
